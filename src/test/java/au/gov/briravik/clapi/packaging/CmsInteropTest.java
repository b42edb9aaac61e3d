/*
 * Checks that CMS SignedData and EnvelopedData made by the packaging streams and by openssl cms
 * are each accepted by the other side. The @BeforeAll puts a user alice into the store, writes
 * TEXT to msg.txt and loads her certificate. The static helpers sign, envelope, verify, open and
 * changed are shared with SmimeXmlInteropTest, which also uses dir, alice and TEXT. Each test
 * makes a package here for openssl to check, then the reverse. A copy with one byte changed must
 * fail on both sides. Each password dialog is answered through Gui.answer before the call that
 * shows it.
 */
package au.gov.briravik.clapi.packaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.hapi.EnvelopingOptions;
import au.gov.briravik.hapi.PackageFormat;
import au.gov.briravik.hapi.SigningParameters2;
import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Manager;
import au.gov.briravik.testutil.Pki;

/** CMS SignedData and EnvelopedData through the packaging streams as hapi joins them, against openssl cms. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CmsInteropTest
{
	/** Canonical (CRLF) text, as S/MIME signs it. */
	static final byte[] TEXT = "CMS content\r\nover two lines".getBytes(StandardCharsets.UTF_8);
	/**
	 * Every file the tests exchange with openssl is written here, and the openssl commands name
	 * those files relative to it.
	 */
	static File dir;
	/**
	 * Set once in identity. It is the certificate that verify must return as the signer.
	 */
	static CsiCertificate alice;

	@BeforeAll
	static void identity() throws Exception
	{
		Pki.cleanHome();
		dir = Pki.dir("cms");
		// The alice.cer, alice.pem and alice.key files read later are expected in dir after this
		// call, and "alice-pw" is the password typed into every Password_Dialog below.
		Manager.insert(Manager.user(dir, "alice", "alice-pw"), "alice-pw");
		// openssl signs and encrypts msg.txt, so its bytes must be exactly TEXT for the byte
		// comparisons to hold.
		Files.write(new File(dir, "msg.txt").toPath(), TEXT);
		// Wrapped as a CsiCertificate so that assertEquals compares it with the type verify
		// returns.
		alice = new CsiCertificate((X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(Pki.read(new File(dir, "alice.cer")))));
	}

	private static File write(String name, byte[] data) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** The first occurrence of "content" made "Content". */
	static byte[] changed(byte[] pkg)
	{
		// ISO-8859-1 maps each byte to one char and back, so DER bytes survive the round trip
		// unchanged except for the replaced one.
		String s = new String(pkg, StandardCharsets.ISO_8859_1);
		// Without this check, a package that lacks the word would come back unchanged, and the
		// expected failure would go untested.
		assertTrue(s.contains("content"));
		// Exactly one byte changes, 0x63 to 0x43; for example "CMS content" becomes "CMS Content".
		return s.replaceFirst("content", "Content").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Verifies a signed package here: the content and the signer, or null if no signature verifies. */
	static CsiCertificate verify(PackageFormat format, byte[] pkg, ByteArrayOutputStream content) throws Exception
	{
		// The whole content is drained and the stream closed before verify is called. verify is
		// checked against the certificates the package itself carries.
		SignedInputStream in = format.getSignedInputStream(new ByteArrayInputStream(pkg));
		content.write(in.readAllBytes());
		in.close();
		return in.verify(in.getCertificates());
	}

	/** Opens an enveloped package here with the keys of the CSI store, the password typed into its dialog. */
	static byte[] open(PackageFormat format, byte[] pkg) throws Exception
	{
		// Every confidentiality certificate in the store is offered as a possible recipient.
		CertificateCollection mine = CertificateStore.getInstance().getAllConfidentialityCertificates();
		// The answer is set up before the stream is opened, because the dialog appears while this
		// thread is inside the call.
		Gui.answer("Password_Dialog", "txtPassword", "alice-pw", "btnOk");
		try (CipherInfoInputStream in = format.getEnvelopedInputStream(new ByteArrayInputStream(pkg), mine))
		{
			return in.readAllBytes();
		}
	}

	/**
	 * Signs TEXT with alice's key. With detached set, S/MIME gives multipart/signed and otherwise
	 * an opaque signed-data message, as the S/MIME test asserts.
	 */
	static byte[] sign(PackageFormat format, boolean detached) throws Exception
	{
		SigningParameters2 params = new SigningParameters2(alice);
		params.detachedSignature = detached;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream signing = format.getSignedOutputStream(out, params);
		// The answer is queued before the writes and the close that lead to the password prompt.
		Gui.answer("Password_Dialog", "txtPassword", "alice-pw", "btnOk");
		signing.write(TEXT);
		// The package is complete only after close, so out is read after it.
		signing.close();
		return out.toByteArray();
	}

	/**
	 * Without setCipherOid the default cipher is used, which the CMS test expects to be
	 * des-ede3-cbc.
	 */
	static byte[] envelope(PackageFormat format, boolean aes) throws Exception
	{
		EnvelopingOptions options = new EnvelopingOptions(new CertificateCollection(alice));
		if (aes)
		{
			options.setCipherOid(Oids.aes128CBC);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream enveloping = format.getEnvelopedOutputStream(out, options);
		enveloping.write(TEXT);
		enveloping.close();
		return out.toByteArray();
	}

	@Test
	void signedDataVerifiesBothWaysAndAChangedByteFails() throws Exception
	{
		// false keeps the content inside the SignedData, which openssl -verify needs when no
		// separate content file is given.
		byte[] signed = sign(PackageFormat.CMS, false);
		File f = write("signed.der", signed);
		// openssl writes out.txt only after a successful verify, and its bytes must equal TEXT.
		Pki.run(dir, "openssl", "cms", "-verify", "-inform", "DER", "-in", f.getName(), "-CAfile", "alice.pem", "-out", "out.txt");
		assertArrayEquals(TEXT, Pki.read(new File(dir, "out.txt")));
		write("changed.der", changed(signed));
		// A failed openssl run comes out of Pki.run as an AssertionError, and that is what a
		// rejected signature is expected to give.
		assertThrows(AssertionError.class, () -> Pki.run(dir, "openssl", "cms", "-verify", "-inform", "DER", "-in", "changed.der",
			"-CAfile", "alice.pem"));

		// -binary keeps the CRLF bytes of msg.txt as they are, and -nodetach embeds the content,
		// so the digest covers TEXT exactly.
		Pki.run(dir, "openssl", "cms", "-sign", "-binary", "-nodetach", "-in", "msg.txt", "-signer", "alice.pem", "-inkey", "alice.key",
			"-outform", "DER", "-out", "openssl.der");
		byte[] theirs = Pki.read(new File(dir, "openssl.der"));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		assertEquals(alice, verify(PackageFormat.CMS, theirs, content));
		assertArrayEquals(TEXT, content.toByteArray());
		// Both openssl's package and ours, once changed, must give no verifying signature here.
		assertEquals(null, verify(PackageFormat.CMS, changed(theirs), new ByteArrayOutputStream()));
		assertEquals(null, verify(PackageFormat.CMS, changed(signed), new ByteArrayOutputStream()));
	}

	@Test
	void envelopedDataOpensBothWaysWith3desAndAes() throws Exception
	{
		// Each name is used both as the openssl option (-des3, -aes128) and as the file prefix.
		for (String cipher : new String[] { "des3", "aes128" })
		{
			File f = write(cipher + ".der", envelope(PackageFormat.CMS, cipher.startsWith("aes")));
			// -cmsout -print dumps the structure, and the content-encryption algorithm must appear
			// in it. For example, "aes128" expects "aes-128-cbc".
			String info = Pki.run(dir, "openssl", "cms", "-cmsout", "-print", "-inform", "DER", "-in", f.getName());
			assertTrue(info.contains(cipher.equals("des3") ? "des-ede3-cbc" : "aes-128-cbc"), info);
			// Decrypting with alice's key must give back TEXT exactly.
			Pki.run(dir, "openssl", "cms", "-decrypt", "-inform", "DER", "-in", f.getName(), "-recip", "alice.pem", "-inkey", "alice.key",
				"-out", cipher + ".txt");
			assertArrayEquals(TEXT, Pki.read(new File(dir, cipher + ".txt")), cipher);

			Pki.run(dir, "openssl", "cms", "-encrypt", "-binary", "-" + cipher, "-in", "msg.txt", "-outform", "DER",
				"-out", "openssl-" + cipher + ".der", "alice.pem");
			// open answers alice's password dialog and decrypts with the key from the store.
			assertArrayEquals(TEXT, open(PackageFormat.CMS, Pki.read(new File(dir, "openssl-" + cipher + ".der"))), cipher);
		}
	}

	/** A recipient whose RSA certificate an ECDSA authority signed: the key is wrapped for the recipient's own key. */
	@Test
	void aRecipientCertifiedByAnEcdsaAuthorityOpensTheEnvelope() throws Exception
	{
		// A self-signed P-256 authority, so carl's RSA certificate carries an ECDSA signature.
		Pki.run(dir, "openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes", "-days", "30",
			"-keyout", "ec-ca.key", "-out", "ec-ca.pem", "-subj", "/CN=EC CA");
		Pki.run(dir, "openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", "carl.key", "-out", "carl.csr", "-subj",
			"/CN=Carl");
		// DER output so that CertificateFactory reads it directly. Carl is never inserted into the
		// store; only his certificate is needed to envelope.
		Pki.run(dir, "openssl", "x509", "-req", "-in", "carl.csr", "-CA", "ec-ca.pem", "-CAkey", "ec-ca.key", "-set_serial", "9",
			"-days", "30", "-outform", "DER", "-out", "carl.cer");
		CsiCertificate carl = new CsiCertificate((X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(Pki.read(new File(dir, "carl.cer")))));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The only recipient is carl, so his RSA key is the only one that can unwrap the content
		// key.
		OutputStream enveloping = PackageFormat.CMS.getEnvelopedOutputStream(out, new EnvelopingOptions(new CertificateCollection(carl)));
		enveloping.write(TEXT);
		enveloping.close();
		write("carl.der", out.toByteArray());
		// Only the key is given, with no -recip, so openssl has to find the recipient info by
		// trying that key.
		Pki.run(dir, "openssl", "cms", "-decrypt", "-inform", "DER", "-in", "carl.der", "-inkey", "carl.key", "-out", "carl.txt");
		assertArrayEquals(TEXT, Pki.read(new File(dir, "carl.txt")));
	}
}
