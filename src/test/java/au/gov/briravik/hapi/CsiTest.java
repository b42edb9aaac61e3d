/*
 * Exercises hapi.Csi end to end in the CMS, S/MIME and XML package formats against alice and bob,
 * who are put into the store once before all tests. Each signing block runs inside a Signing
 * helper that answers the certificate, terms, Wysiwys and password dialogs as one user, whose
 * password is the name plus -pw. Both byte-array and stream calls are checked, with results read
 * back through MessageInfo. Tampered packages, a validator that rejects everything, an unsuitable
 * encryption certificate and empty or null arguments check the failures reported.
 */
package au.gov.briravik.hapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;

import au.gov.briravik.common.MimeType;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.testutil.Manager;
import au.gov.briravik.testutil.Pki;
import au.gov.briravik.testutil.Signing;

/** hapi.Csi in each package format, with two identities in the CSI store and the dialogs answered on screen. */
@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CsiTest
{
	/**
	 * It holds a CRLF, so a round trip must keep line endings byte for byte; at 38 bytes it is
	 * split by write at byte 10.
	 */
	private static final byte[] TEXT = "Pay 100 dollars to Bob.\r\nSigned, Alice".getBytes(StandardCharsets.UTF_8);
	/**
	 * Signing covers all three formats; the encryption tests use only CMS and SMIME, as XML
	 * encryption is refused.
	 */
	private static final PackageFormat[] FORMATS = { PackageFormat.CMS, PackageFormat.SMIME, PackageFormat.XML };
	/**
	 * Read from the files that Manager.user wrote, and shared by all tests.
	 */
	private static X509Certificate alice;
	private static X509Certificate bob;

	@BeforeAll
	static void identities() throws Exception
	{
		Pki.cleanHome();
		File dir = Pki.dir("csi");
		// Each identity's store password is the one Signing types for that user, the name plus
		// -pw.
		Manager.insert(Manager.user(dir, "alice", "alice-pw"), "alice-pw");
		Manager.insert(Manager.user(dir, "bob", "bob-pw"), "bob-pw");
		alice = cert(new File(dir, "alice.cer"));
		bob = cert(new File(dir, "bob.cer"));
	}

	private static X509Certificate cert(File f) throws Exception
	{
		// Pki.read gives the file bytes, which CertificateFactory parses as one X.509 certificate.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Pki.read(f)));
	}

	/** The user answering the dialogs as <code>name</code>; no default certificate is set, so the selection shows again. */
	private static Signing user(String name)
	{
		CsiPreferences.getInstance().setAuthenticationCertificate(null);
		CsiPreferences.getInstance().setNonRepudiationCertificate(null);
		return new Signing(name, name + "-pw");
	}

	private static void assertVerified(MessageInfo info, X509Certificate signer, boolean nonRep)
	{
		assertArrayEquals(TEXT, info.getMessage());
		assertEquals(MessageInfo.SIGNATURE_VERIFIES, info.getSignatureValidationResults());
		assertTrue(info.isSignatureValid());
		assertEquals(signer.getSubjectX500Principal(), info.getCertificate().getSubjectX500Principal());
		// The flag tells the two signing calls apart: signForNonRepudiation sets it and
		// signForAuthentication does not.
		assertEquals(nonRep, info.isNonRepudiationSigned());
		// The signing time must lie within two minutes of now, on either side.
		assertTrue(Math.abs(System.currentTimeMillis() - info.getSigningTime().getTime()) < 120000, "signing time");
	}

	private static MessageInfo verify(Csi csi, InputStream in, boolean decrypt) throws Exception
	{
		SignedMessageInputStream s = decrypt ? csi.createDecryptAndVerifySignedMessageStream(in, null)
			: csi.createVerifySignedMessageStream(in, null);
		byte[] text = s.readAllBytes();
		s.close();
		// The validation results are read only after the content has been read to the end and the
		// stream closed.
		return new MessageInfo(text, s.getSigningCertificate(), s.getSignatureValidationResults(), s.isNonRepudiationSigned(),
			s.getSigningTime());
	}

	private static byte[] write(OutputStream signing, ByteArrayOutputStream out) throws Exception
	{
		// Writing in two pieces, 10 then 28 bytes, checks that the stream joins content split
		// mid-word; close finishes the package before out is read.
		signing.write(TEXT, 0, 10);
		signing.write(TEXT, 10, TEXT.length - 10);
		signing.close();
		return out.toByteArray();
	}

	@Test
	void signsAndVerifiesInEachFormatWithTheChosenCertificate() throws Exception
	{
		for (PackageFormat format : FORMATS)
		{
			// A new Csi per format with the default validator; the format decides which package is
			// written and read.
			Csi csi = new Csi(new CertificateValidator(), format);
			try (Signing user = user("bob"))
			{
				byte[] signed = csi.signForAuthentication(TEXT, "I agree.");
				assertVerified(csi.verifySignedMessage(signed), bob, false);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The stream variant gets the same text and must verify the same as the byte-array
				// call.
				byte[] streamed = write(csi.createSignForAuthenticationStream(out, "I agree.", null), out);
				assertVerified(verify(csi, new ByteArrayInputStream(streamed), false), bob, false);

				signed = csi.signForNonRepudiation(TEXT, MimeType.PLAIN_TEXT, "I really agree.");
				assertVerified(csi.verifySignedMessage(signed), bob, true);
				// seen gathers the dialogs from all three operations of this format; each name
				// must appear at least once, but order and count are unchecked.
				List<String> seen = user.seen;
				assertTrue(seen.contains("Digital certificate selection"), format + " " + seen);
				assertTrue(seen.contains("Signing_Terms_and_Conditions"), format + " " + seen);
				assertTrue(seen.contains("Wysiwys_Dialog"), format + " " + seen);
				assertTrue(seen.contains("Password_Dialog"), format + " " + seen);
			}
		}
	}

	@Test
	void encryptsSignsAndEncryptsAndDecryptsInCmsAndSmime() throws Exception
	{
		List<X509Certificate> toAlice = List.of(alice);
		for (PackageFormat format : new PackageFormat[] { PackageFormat.CMS, PackageFormat.SMIME })
		{
			Csi csi = new Csi(new CertificateValidator(), format);
			try (Signing user = user("alice"))
			{
				byte[] enveloped = csi.encryptMessage(TEXT, toAlice);
				// ISO-8859-1 maps each byte to one character, so the plain text would be found if
				// it were stored unenveloped.
				assertFalse(new String(enveloped, StandardCharsets.ISO_8859_1).contains("Pay 100"));
				assertArrayEquals(TEXT, csi.decryptMessage(enveloped));

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				enveloped = write(csi.createEncryptMessageStream(out, toAlice, null), out);
				InputStream in = csi.createDecryptMessageStream(new ByteArrayInputStream(enveloped), null);
				assertArrayEquals(TEXT, in.readAllBytes());

				byte[] both = csi.signForAuthenticationAndEncrypt(TEXT, "I agree.", toAlice);
				assertVerified(csi.decryptAndVerifySignedMessage(both), alice, false);

				out = new ByteArrayOutputStream();
				both = write(csi.createSignForAuthenticationAndEncryptStream(out, "I agree.", toAlice, null), out);
				assertVerified(verify(csi, new ByteArrayInputStream(both), true), alice, false);

				both = csi.signForNonRepudiationAndEncrypt(TEXT, MimeType.PLAIN_TEXT, "I really agree.", toAlice);
				assertVerified(csi.decryptAndVerifySignedMessage(both), alice, true);
			}
		}
		Csi xml = new Csi(new CertificateValidator(), PackageFormat.XML);
		assertEquals(ErrorCode.CLAPI_RUNTIME_EXCEPTION.getErrorCode(),
			assertThrows(CsiGeneralException.class, () -> xml.encryptMessage(TEXT, toAlice)).getErrorCode());
	}

	private static String pay900(String s)
	{
		assertTrue(s.contains("Pay 100"));
		// The assert makes sure the edit really happens; without it, a package lacking the text
		// would pass through unchanged.
		return s.replace("Pay 100", "Pay 900");
	}

	/** The package with "Pay 100" in its signed text made "Pay 900" (in the base64 body of S/MIME and XML). */
	private static byte[] changed(PackageFormat format, byte[] pkg)
	{
		// ISO-8859-1 keeps every byte through the String round trip, and Pay 900 is the same
		// length as Pay 100, so DER length fields stay right after the edit.
		String s = new String(pkg, StandardCharsets.ISO_8859_1);
		Base64.Encoder b64 = Base64.getEncoder();
		if (format == PackageFormat.XML)
		{
			String text = new String(TEXT, StandardCharsets.ISO_8859_1);
			assertTrue(s.contains(b64.encodeToString(TEXT)));
			// In XML the signed text is stored as one base64 string, so its encoded form is what
			// gets replaced.
			s = s.replace(b64.encodeToString(TEXT), b64.encodeToString(pay900(text).getBytes(StandardCharsets.ISO_8859_1)));
		}
		else if (format == PackageFormat.SMIME)
		{
			// The S/MIME body starts after the blank line that ends the headers, and +4 skips that
			// CRLF CRLF; the body is MIME-decoded to DER, edited and re-encoded.
			int body = s.indexOf("\r\n\r\n") + 4;
			String der = new String(Base64.getMimeDecoder().decode(s.substring(body)), StandardCharsets.ISO_8859_1);
			s = s.substring(0, body) + Base64.getMimeEncoder().encodeToString(pay900(der).getBytes(StandardCharsets.ISO_8859_1));
		}
		else
		{
			// A CMS package is binary DER with the text in it, so it is edited directly.
			s = pay900(s);
		}
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void tamperedPackagesAndUntrustedCertificatesAreReported() throws Exception
	{
		// Rejects every certificate and every chain, so any signer or recipient is reported
		// invalid.
		CertificateValidator untrusting = new CertificateValidator()
		{
			@Override
			public boolean isCertificateValid(X509Certificate certificate)
			{
				return false;
			}

			@Override
			public boolean isCertificateChainValid(X509Certificate[] chain)
			{
				return false;
			}
		};
		for (PackageFormat format : FORMATS)
		{
			Csi csi = new Csi(new CertificateValidator(), format);
			byte[] signed;
			try (Signing user = user("alice"))
			{
				signed = csi.signForAuthentication(TEXT, "I agree.");
			}
			MessageInfo info = csi.verifySignedMessage(changed(format, signed));
			assertEquals(MessageInfo.NO_CERT_FOR_SIGNATURE, info.getSignatureValidationResults(), format.toString());
			assertFalse(info.isSignatureValid());

			// Using the unchanged package with the rejecting validator separates the certificate
			// check from the signature check.
			info = new Csi(untrusting, format).verifySignedMessage(signed);
			assertEquals(MessageInfo.SIGNING_CERT_INVALID, info.getSignatureValidationResults(), format.toString());
			assertFalse(info.isSignatureValid());
		}

		Csi csi = new Csi(untrusting, PackageFormat.SMIME);
		assertEquals(ErrorCode.ENCRYPTION_CERT_NOT_VALID.getErrorCode(),
			assertThrows(CsiCertificateException.class, () -> csi.encryptMessage(TEXT, List.of(alice))).getErrorCode());
		File dir = Pki.dir("signer");
		// A self-signed certificate whose only key usage is digitalSignature; even the default
		// validator refuses it as an encryption recipient.
		Pki.run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "s.key", "-out", "s.pem",
			"-subj", "/CN=signer", "-addext", "keyUsage=critical,digitalSignature");
		X509Certificate signingOnly = cert(new File(dir, "s.pem"));
		assertEquals(ErrorCode.ENCRYPTION_CERT_NOT_APPROPRIATE.getErrorCode(), assertThrows(CsiCertificateException.class,
			() -> new Csi(new CertificateValidator(), PackageFormat.SMIME).encryptMessage(TEXT, List.of(signingOnly))).getErrorCode());
	}

	@Test
	void emptyOrNullInputIsRefused()
	{
		Csi csi = new Csi(new CertificateValidator(), PackageFormat.SMIME);
		List<X509Certificate> none = List.of();
		// Each call gets one empty or null argument; as Executables they run separately inside
		// assertThrows, so one refusal cannot hide another.
		List<Executable> calls = List.of(
			() -> new Csi(null, PackageFormat.CMS),
			() -> csi.signForAuthentication(new byte[0], "I agree."),
			() -> csi.signForAuthentication(null, "I agree."),
			() -> csi.signForNonRepudiation(new byte[0], MimeType.PLAIN_TEXT, "I agree."),
			() -> csi.signForNonRepudiation(TEXT, null, "I agree."),
			() -> csi.signForAuthenticationAndEncrypt(new byte[0], "I agree.", List.of(alice)),
			() -> csi.signForNonRepudiationAndEncrypt(null, MimeType.PLAIN_TEXT, "I agree.", List.of(alice)),
			() -> csi.encryptMessage(new byte[0], List.of(alice)),
			() -> csi.encryptMessage(TEXT, none),
			() -> csi.verifySignedMessage(null),
			() -> csi.decryptMessage(null),
			() -> csi.decryptAndVerifySignedMessage(null),
			() -> csi.createSignForAuthenticationStream(null, "I agree."),
			() -> csi.createSignForAuthenticationStream(new ByteArrayOutputStream(), null),
			() -> csi.createSignForAuthenticationAndEncryptStream(new ByteArrayOutputStream(), "I agree.", none),
			() -> csi.createEncryptMessageStream(new ByteArrayOutputStream(), none),
			() -> csi.createVerifySignedMessageStream(null),
			() -> csi.createDecryptMessageStream(null),
			() -> csi.createDecryptAndVerifySignedMessageStream(null));
		for (Executable call : calls)
		{
			assertThrows(IllegalArgumentException.class, call);
		}
	}
}
