/*
 * Tests this library's PKCS#12 import and export against openssl. The @BeforeAll builds an RSA
 * root, a leaf signed by it, and a legacy-format file holding the leaf key and both certificates
 * under "secret". It also writes DER copies of the certificates and an unencrypted PKCS#8 key for
 * comparison. identity checks an import result against those copies. The tests import, export,
 * re-open the export with openssl and import again. They check refusal of a wrong password or
 * changed bytes, and a SHA-256 MAC with a long password.
 */
package au.gov.briravik.clapi.pkcs12;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.testutil.Pki;

/** PKCS#12 import of openssl's legacy files and export that openssl opens, called as ui.P12FileImporter/Pkcs12FileExporter do. */
class Pkcs12Test
{
	static File dir;
	/**
	 * DER bytes of the leaf and CA certificates, compared with getEncoded of the imported chain.
	 */
	static byte[] leaf;
	static byte[] ca;

	@BeforeAll
	static void makeLegacyPkcs12WithChain()
	{
		Pki.cleanHome();
		dir = Pki.dir("p12");
		// A self-signed root, which later signs the leaf's request.
		Pki.run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", "ca.key", "-out",
			"ca.pem", "-subj", "/C=AU/O=Test CA/CN=Root");
		Pki.run(dir, "openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf.key", "-out", "leaf.csr",
			"-subj", "/C=AU/O=Test/CN=Leaf");
		Pki.run(dir, "openssl", "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "7",
			"-days", "30", "-out", "leaf.pem");
		// -legacy selects openssl's older encryption algorithms, and -certfile adds the CA
		// certificate next to the leaf.
		Pki.run(dir, "openssl", "pkcs12", "-export", "-legacy", "-in", "leaf.pem", "-inkey", "leaf.key", "-certfile", "ca.pem",
			"-name", "leaf", "-out", "in.p12", "-passout", "pass:secret");
		Pki.run(dir, "openssl", "x509", "-in", "leaf.pem", "-outform", "DER", "-out", "leaf.cer");
		Pki.run(dir, "openssl", "x509", "-in", "ca.pem", "-outform", "DER", "-out", "ca.cer");
		// An unencrypted DER PKCS#8 form of the leaf key, which KeyFactory reads in identity.
		Pki.run(dir, "openssl", "pkcs8", "-topk8", "-nocrypt", "-in", "leaf.key", "-outform", "DER", "-out", "leaf.p8");
		leaf = Pki.read(new File(dir, "leaf.cer"));
		ca = Pki.read(new File(dir, "ca.cer"));
	}

	static String path(String name)
	{
		return new File(dir, name).getPath();
	}

	/** The one identity of the file: its key equals openssl's key, its chain is the leaf then the CA. */
	static CertificateChain identity(Collection ids) throws Exception
	{
		assertEquals(1, ids.size());
		CertificateChain chain = (CertificateChain) ids.iterator().next();
		CsiCertificate[] certs = chain.getCertificates();
		assertEquals(2, certs.length);
		assertArrayEquals(leaf, certs[0].getEncoded());
		assertArrayEquals(ca, certs[1].getEncoded());
		// The key's numbers are compared, not its encoding, because the imported object is checked
		// only as an RSAPrivateKey.
		RSAPrivateCrtKey want = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
			.generatePrivate(new PKCS8EncodedKeySpec(Pki.read(new File(dir, "leaf.p8"))));
		RSAPrivateKey got = (RSAPrivateKey) chain.privateKey;
		assertEquals(want.getModulus(), got.getModulus());
		assertEquals(want.getPrivateExponent(), got.getPrivateExponent());
		return chain;
	}

	@Test
	void opensslLegacyFileImportsAndTheExportOpensInOpensslAndReimports() throws Exception
	{
		Collection ids = new Pkcs12Importer(path("in.p12"), "secret").getIdentities();
		identity(ids);

		Pkcs12Exporter.save(new File(dir, "out.p12"), "export-pw", ids);
		// -nokeys writes only the certificates. generateCertificate reads the first one from
		// c.pem, which must be the leaf.
		Pki.run(dir, "openssl", "pkcs12", "-legacy", "-in", "out.p12", "-passin", "pass:export-pw", "-nokeys", "-out", "c.pem");
		// -nocerts -nodes writes the private key unencrypted, so pkey can derive its public key.
		Pki.run(dir, "openssl", "pkcs12", "-legacy", "-in", "out.p12", "-passin", "pass:export-pw", "-nocerts", "-nodes",
			"-out", "k.pem");
		// The derived public key must equal the public key in the exported certificate, which
		// shows the key and the certificate still belong together.
		Pki.run(dir, "openssl", "pkey", "-in", "k.pem", "-pubout", "-outform", "DER", "-out", "k.der");
		X509Certificate exported = (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(Pki.read(new File(dir, "c.pem"))));
		assertArrayEquals(leaf, exported.getEncoded());
		assertArrayEquals(exported.getPublicKey().getEncoded(), Pki.read(new File(dir, "k.der")));

		// Importing our own export must give the same identity as openssl's file.
		identity(new Pkcs12Importer(path("out.p12"), "export-pw").getIdentities());
	}

	@Test
	void macRefusesAWrongPasswordAndAChangedFile() throws Exception
	{
		// A wrong password and a changed file are both expected to give this same message.
		String refused = "The supplied password is incorrect.";
		assertEquals(refused, assertThrows(Pkcs12Exception.class, () -> new Pkcs12Importer(path("in.p12"), "wrong")).getMessage());
		byte[] p12 = Pki.read(new File(dir, "in.p12"));
		// Flips the lowest bit of the middle byte. For example, a 2500-byte file changes at index
		// 1250.
		p12[p12.length / 2] ^= 1;
		Files.write(new File(dir, "changed.p12").toPath(), p12);
		assertEquals(refused,
			assertThrows(Pkcs12Exception.class, () -> new Pkcs12Importer(path("changed.p12"), "secret")).getMessage());
		// A missing file is also refused with Pkcs12Exception, but its message is not checked.
		assertThrows(Pkcs12Exception.class, () -> new Pkcs12Importer(path("missing.p12"), "secret"));
	}

	/** A SHA-256 MAC and a password of over 63 characters, whose BMPString has a long DER length, both ways. */
	@Test
	void aSha256MacAndALongPasswordOpenBothWays() throws Exception
	{
		// 74 characters, so the BMPString with its two-byte terminator is (74+1)*2 = 150 bytes.
		// That is over 127, so its DER length takes the long form.
		String pw = "a long passphrase of seventy characters or so, as a password manager makes";
		Pki.run(dir, "openssl", "pkcs12", "-export", "-legacy", "-macalg", "sha256", "-in", "leaf.pem", "-inkey", "leaf.key",
			"-certfile", "ca.pem", "-name", "leaf", "-out", "long.p12", "-passout", "pass:" + pw);
		Collection ids = new Pkcs12Importer(path("long.p12"), pw).getIdentities();
		identity(ids);
		Pkcs12Exporter.save(new File(dir, "long-out.p12"), pw, ids);
		// The test passes only if openssl can open our export with the same long password and a
		// non-zero exit does not raise an AssertionError.
		Pki.run(dir, "openssl", "pkcs12", "-legacy", "-in", "long-out.p12", "-passin", "pass:" + pw, "-nodes", "-out", "long.pem");
	}
}
