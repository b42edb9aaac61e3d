/*
 * Creates an identity certificate that carries an ABN, stores its PKCS#12 in the CSI, and drives
 * one shared HapiWrapper the way the applet page does. The first test signs, encrypts or does
 * both, then checks that each package verifies or decrypts back to the same text and signer
 * details. The second checks the result codes for bad arguments, a cancelled terms dialog and
 * altered packages. cert, fingerprint and hapi are set once in the BeforeAll method and used by
 * both tests, and the operations that need alice's key run inside a Signing scope.
 */
package au.gov.briravik.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Manager;
import au.gov.briravik.testutil.Pki;
import au.gov.briravik.testutil.Signing;

/** The HAPI wrapper as the applet page calls it, with an identity (with an ABN) in the CSI store. */
@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HapiWrapperTest
{
	/**
	 * "March" is the word changedText swaps, and "activity" is the word an encrypted package must
	 * not show in plain text.
	 */
	private static final String TEXT = "Lodge the activity statement for March.";
	/**
	 * Written into the certificate as an IA5 string under extension 1.2.36.1.333.1; assertReadBack
	 * expects getSigningCertificateAbn to return it.
	 */
	private static final String ABN = "51824753556";
	private static String cert;
	private static String fingerprint;
	private static HapiWrapper hapi;

	@BeforeAll
	static void identity() throws Exception
	{
		Pki.cleanHome();
		File dir = Pki.dir("hapi");
		File p12 = Pki.identity(dir, "alice", "alice-pw", "basicConstraints=CA:FALSE", "1.2.36.1.333.1=ASN1:IA5STRING:" + ABN);
		Manager.insert(p12, "alice-pw");
		byte[] der = Pki.read(new File(dir, "alice.cer"));
		// Plain Base64 with no line breaks; this is the recipient certificate form the encrypt
		// calls take.
		cert = Base64.getEncoder().encodeToString(der);
		// the CSI fingerprint is the SHA-1 hash of the to-be-signed part
		X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(x509.getTBSCertificate()));
		hapi = new HapiWrapper();
	}

	/**
	 * The signing time comes back as a millisecond string and must be within 120000 ms, two
	 * minutes, of now in either direction; nonRep is compared as the text "true" or "false".
	 */
	private static void assertReadBack(int code, boolean nonRep)
	{
		assertEquals(HapiWrapper.SUCCESS, code, hapi.getLastErrorMessage());
		assertEquals(TEXT, hapi.getMessage());
		assertTrue(fingerprint.equalsIgnoreCase(hapi.getSigningCertificateFingerprint()), hapi.getSigningCertificateFingerprint());
		assertEquals(ABN, hapi.getSigningCertificateAbn());
		assertEquals(String.valueOf(nonRep), hapi.getIsSignedForNonRepudiation());
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(hapi.getSigningTime())) < 120000, hapi.getSigningTime());
		assertEquals("0", hapi.getLastErrorCode());
	}

	@Test
	void eachOperationGivesAPackageThatReadsBackToTheSameText() throws Exception
	{
		try (Signing user = new Signing("alice", "alice-pw"))
		{
			assertEquals(HapiWrapper.SUCCESS, hapi.signForAuthentication(TEXT, "I agree."));
			assertReadBack(hapi.verify(hapi.getPackage()), false);

			assertEquals(HapiWrapper.SUCCESS, hapi.signForNonRepudiation(TEXT, "I agree."));
			assertReadBack(hapi.verify(hapi.getPackage()), true);

			assertEquals(HapiWrapper.SUCCESS, hapi.signForAuthenticationAndEncrypt(TEXT, "I agree.", cert));
			// If the package held the plain text, this word would appear in it.
			assertFalse(hapi.getPackage().contains("activity"));
			assertReadBack(hapi.decryptAndVerify(hapi.getPackage()), false);

			assertEquals(HapiWrapper.SUCCESS, hapi.signForNonRepudiationAndEncrypt(TEXT, "I agree.", cert));
			assertReadBack(hapi.decryptAndVerify(hapi.getPackage()), true);

			assertEquals(HapiWrapper.SUCCESS, hapi.encrypt(TEXT, cert));
			assertEquals(HapiWrapper.SUCCESS, hapi.decrypt(hapi.getPackage()));
			assertEquals(TEXT, hapi.getMessage());
			// seen holds the window names the scope met, so the WYSIWYS dialog must have been
			// shown at least once.
			assertTrue(user.seen.contains("Wysiwys_Dialog"), user.seen.toString());
		}
	}

	/** The package with its signed text changed: the base64 body decoded, "March" made "April", encoded again. */
	private static String changedText(String pkg)
	{
		// The body begins after the first blank line; +4 skips the CR LF CR LF, so headers ending
		// at index 100 give a body at 104.
		int body = pkg.indexOf("\r\n\r\n") + 4;
		// ISO-8859-1 maps each byte to one char and back, and "April" is as long as "March", so
		// only those five bytes change and the DER lengths stay valid.
		String der = new String(Base64.getMimeDecoder().decode(pkg.substring(body)), StandardCharsets.ISO_8859_1);
		assertTrue(der.contains("March"));
		byte[] changed = der.replace("March", "April").getBytes(StandardCharsets.ISO_8859_1);
		return pkg.substring(0, body) + Base64.getMimeEncoder().encodeToString(changed);
	}

	@Test
	void resultCodesForBadInputCancellingAndChangedPackages() throws Exception
	{
		assertEquals(HapiWrapper.ILLEGAL_ARGUMENT, hapi.signForAuthentication(null, "I agree."));
		assertEquals(HapiWrapper.ILLEGAL_ARGUMENT, hapi.signForAuthentication("", "I agree."));
		assertEquals(HapiWrapper.ILLEGAL_ARGUMENT, hapi.verify(null));
		assertEquals(HapiWrapper.ILLEGAL_ARGUMENT, hapi.encrypt("", cert));
		assertEquals(HapiWrapper.INVALID_CERT, hapi.encrypt(TEXT, Base64.getEncoder().encodeToString("no certificate".getBytes())));

		// signForAuthentication blocks on the terms window, so a second thread clicks Cancel on
		// it.
		Thread cancel = new Thread(() -> Gui.click(Gui.window("Signing_Terms_and_Conditions"), "btnCancel"));
		cancel.start();
		// (new terms: the same terms and certificate again within the suppression time skip the confirmation)
		assertEquals(HapiWrapper.CANCELLED_OPERATION, hapi.signForAuthentication(TEXT, "I do not agree."));
		assertEquals("1", hapi.getLastErrorCodeFromHapi());

		String pkg;
		try (Signing user = new Signing("alice", "alice-pw"))
		{
			assertEquals(HapiWrapper.SUCCESS, hapi.signForAuthentication(TEXT, "I agree."));
			pkg = hapi.getPackage();
		}
		// the signed text changed: no signature verifies, and there is no signer or signing time to show
		assertEquals(HapiWrapper.NO_CERT_FOR_SIGNATURE, hapi.verify(changedText(pkg)));
		assertEquals("", hapi.getMessage());
		assertEquals("", hapi.getSigningTime());
		// the first byte of the body changed: not a CMS package at all
		int at = pkg.indexOf("\r\n\r\n") + 4;
		// 'A' decodes to 0, which sets the top six bits of the first byte to zero, so the byte can
		// no longer be 0x30, the SEQUENCE tag that opens the CMS structure.
		assertEquals(HapiWrapper.INVALID_PACKAGE, hapi.verify(pkg.substring(0, at) + "A" + pkg.substring(at + 1)));
		assertEquals("3", hapi.getLastErrorCode());
	}
}
