/*
 * Builds a small PKI with the openssl command line in setup. It makes a root with pathlen 1, a
 * leaf with a fixed set of extensions, a second certificate from the same request, a CRL revoking
 * both, and a PKCS#7 bundle of leaf and root. Each test parses these files with both the CSI
 * provider and the JDK's X.509 factory and compares the results field by field, so the JDK's parse
 * serves as the expected value. The directory and both factories are static and shared, and later
 * tests write more files into the same directory.
 */
package au.gov.briravik.clapi.certs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import au.gov.briravik.clapi.certs.extensions.BasicConstraints;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.cms.full.Crls;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.testutil.Pki;

/** The CSI X.509 certificate factory and the extension parsers, against the JDK's parse of openssl's output. */
class CsiX509CertificateFactoryTest
{
	/**
	 * Holds every file openssl writes; file() reads them back by name.
	 */
	static File dir;
	static CertificateFactory csi;
	static CertificateFactory jdk;

	@BeforeAll
	static void makeCaLeafCrlAndBundle() throws Exception
	{
		Pki.cleanHome();
		dir = Pki.dir("x509");
		// The [leaf] section holds the extensions the parsers are tested on. The [ca] and [d]
		// sections let openssl ca revoke certificates and make the CRL. The last [leaf] line adds
		// a non-standard extension with an IA5String value, which getAbn is expected to return.
		Files.writeString(new File(dir, "ca.cnf").toPath(), String.join("\n",
			"[leaf]",
			"basicConstraints = critical,CA:FALSE",
			"keyUsage = critical,digitalSignature,nonRepudiation,keyEncipherment",
			"extendedKeyUsage = clientAuth,emailProtection",
			"subjectAltName = email:leaf@example.com,email:other@example.com",
			"subjectKeyIdentifier = hash",
			"authorityKeyIdentifier = keyid",
			"certificatePolicies = 1.2.840.114021.1.4.1",
			"1.2.36.824753556.10000.1 = ASN1:IA5STRING:51824753556",
			"[ca]", "default_ca = d",
			"[d]", "database = index.txt", "certificate = ca.pem", "private_key = ca.key", "crlnumber = crlnumber",
			"default_md = sha256", "default_crl_days = 30", ""));
		// openssl ca needs an empty index file and a CRL number file before -revoke and -gencrl.
		Files.writeString(new File(dir, "index.txt").toPath(), "");
		Files.writeString(new File(dir, "crlnumber").toPath(), "01\n");
		Pki.run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-sha256", "-days", "30", "-keyout", "ca.key",
			"-out", "ca.pem", "-subj", "/C=AU/O=Test CA/CN=Root", "-addext", "basicConstraints=critical,CA:TRUE,pathlen:1",
			"-addext", "keyUsage=critical,keyCertSign,cRLSign");
		Pki.run(dir, "openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", "leaf.key", "-out", "leaf.csr",
			"-subj", "/C=AU/O=Test/OU=Unit/CN=Leaf");
		// The fixed serial 4660 lets the leaf's CRL entry be found by serial number.
		Pki.run(dir, "openssl", "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "4660",
			"-days", "30", "-sha256", "-extfile", "ca.cnf", "-extensions", "leaf", "-out", "leaf.pem");
		Pki.run(dir, "openssl", "x509", "-in", "leaf.pem", "-outform", "DER", "-out", "leaf.cer");
		// A second certificate from the same request has serial 77 and no extension file, so the
		// CRL ends up with two entries.
		Pki.run(dir, "openssl", "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "77",
			"-days", "30", "-out", "old.pem");
		// The two revocations use different reasons, so the two CRL entries differ in serial and
		// reason.
		Pki.run(dir, "openssl", "ca", "-config", "ca.cnf", "-revoke", "leaf.pem", "-crl_reason", "keyCompromise");
		Pki.run(dir, "openssl", "ca", "-config", "ca.cnf", "-revoke", "old.pem", "-crl_reason", "superseded");
		Pki.run(dir, "openssl", "ca", "-config", "ca.cnf", "-gencrl", "-out", "crl.pem");
		Pki.run(dir, "openssl", "crl", "-in", "crl.pem", "-outform", "DER", "-out", "crl.der");
		// -nocrl makes a certificates-only PKCS#7 holding the leaf, then the root.
		Pki.run(dir, "openssl", "crl2pkcs7", "-nocrl", "-certfile", "leaf.pem", "-certfile", "ca.pem", "-outform", "DER",
			"-out", "bundle.p7b");
		// The CSI factory is reached through its own provider under the name X509, and the JDK one
		// through the standard name X.509.
		csi = CertificateFactory.getInstance("X509", new CsiX509Provider());
		jdk = CertificateFactory.getInstance("X.509");
	}

	static byte[] file(String name)
	{
		return Pki.read(new File(dir, name));
	}

	static X509Certificate csiCert(String name) throws Exception
	{
		return (X509Certificate) csi.generateCertificate(new ByteArrayInputStream(file(name)));
	}

	static X509Certificate jdkCert(String name) throws Exception
	{
		return (X509Certificate) jdk.generateCertificate(new ByteArrayInputStream(file(name)));
	}

	/** The contents of the OCTET STRING the JDK returns from getExtensionValue. */
	static byte[] unwrap(byte[] octetString)
	{
		// Skips the tag byte and the length. Short form uses two header bytes in all; in long form
		// the low seven bits of the second byte count extra length bytes. For example, a second
		// byte of 0x81 gives 2 + 1 = 3 bytes to skip.
		int start = (octetString[1] & 0x80) == 0 ? 2 : 2 + (octetString[1] & 0x7F);
		return Arrays.copyOfRange(octetString, start, octetString.length);
	}

	/**
	 * Compares every public view of a certificate. The CSI getExtensionValue returns the OCTET
	 * STRING contents, while the JDK returns the whole OCTET STRING, so only the JDK side is
	 * unwrapped.
	 */
	static void assertSameCertificate(X509Certificate want, X509Certificate got) throws Exception
	{
		assertArrayEquals(want.getEncoded(), got.getEncoded());
		assertArrayEquals(want.getTBSCertificate(), got.getTBSCertificate());
		assertEquals(want.getVersion(), got.getVersion());
		assertEquals(want.getSerialNumber(), got.getSerialNumber());
		// The CSI side is read through its name string, which is turned into an X500Principal so
		// that equals compares the canonical forms.
		assertEquals(want.getSubjectX500Principal(), new X500Principal(got.getSubjectDN().getName()));
		assertEquals(want.getIssuerX500Principal(), new X500Principal(got.getIssuerDN().getName()));
		assertEquals(want.getNotBefore(), got.getNotBefore());
		assertEquals(want.getNotAfter(), got.getNotAfter());
		assertArrayEquals(want.getPublicKey().getEncoded(), got.getPublicKey().getEncoded());
		assertArrayEquals(want.getKeyUsage(), got.getKeyUsage());
		assertEquals(want.getExtendedKeyUsage(), got.getExtendedKeyUsage());
		assertEquals(want.getBasicConstraints(), got.getBasicConstraints());
		assertEquals(want.getCriticalExtensionOIDs(), got.getCriticalExtensionOIDs());
		assertEquals(want.getNonCriticalExtensionOIDs(), got.getNonCriticalExtensionOIDs());
		for (String oid : want.getNonCriticalExtensionOIDs())
		{
			assertArrayEquals(unwrap(want.getExtensionValue(oid)), got.getExtensionValue(oid), oid);
		}
		for (String oid : want.getCriticalExtensionOIDs())
		{
			assertArrayEquals(unwrap(want.getExtensionValue(oid)), got.getExtensionValue(oid), oid);
		}
		assertEquals(want.getSigAlgOID(), got.getSigAlgOID());
		assertEquals(want.getSigAlgName(), got.getSigAlgName());
		assertArrayEquals(want.getSigAlgParams(), got.getSigAlgParams());
		assertArrayEquals(want.getSignature(), got.getSignature());
		// Both must agree on whether an unsupported critical extension is present, whether one
		// exists or not.
		assertEquals(want.hasUnsupportedCriticalExtension(), got.hasUnsupportedCriticalExtension());
	}

	@Test
	void factoryReadsDerPemPkcs7AndCrlAsTheJdkDoesAndChecksSignatures() throws Exception
	{
		// The DER leaf must come back as the provider's own class, and its PEM form must parse to
		// the same certificate.
		X509Certificate leaf = csiCert("leaf.cer");
		assertTrue(leaf instanceof CsiX509Certificate);
		assertSameCertificate(jdkCert("leaf.cer"), leaf);
		assertSameCertificate(jdkCert("leaf.cer"), csiCert("leaf.pem"));
		X509Certificate ca = csiCert("ca.pem");
		assertSameCertificate(jdkCert("ca.pem"), ca);

		// The PKCS#7 bundle must yield both certificates in the same order as the JDK.
		List<X509Certificate> bundle = new ArrayList(csi.generateCertificates(new ByteArrayInputStream(file("bundle.p7b"))));
		List<X509Certificate> jdkBundle = new ArrayList(jdk.generateCertificates(new ByteArrayInputStream(file("bundle.p7b"))));
		assertEquals(2, bundle.size());
		for (int i = 0; i < 2; i++)
		{
			assertSameCertificate(jdkBundle.get(i), bundle.get(i));
		}
		// Two PEM blocks back to back must be read as two certificates.
		byte[] pems = (new String(file("leaf.pem")) + new String(file("ca.pem"))).getBytes();
		assertEquals(new ArrayList(jdk.generateCertificates(new ByteArrayInputStream(pems))),
			new ArrayList(csi.generateCertificates(new ByteArrayInputStream(pems))));
		// A self-signed certificate with a critical extension under an OID outside the supported
		// list, so hasUnsupportedCriticalExtension must be true.
		Pki.run(dir, "openssl", "req", "-x509", "-key", "ca.key", "-days", "30", "-out", "odd.pem", "-subj", "/CN=Odd",
			"-addext", "1.2.3.4.5=critical,ASN1:NULL");
		assertTrue(csiCert("odd.pem").hasUnsupportedCriticalExtension());
		assertSameCertificate(jdkCert("odd.pem"), csiCert("odd.pem"));

		leaf.verify(ca.getPublicKey());
		ca.verify(ca.getPublicKey());
		byte[] changed = file("leaf.cer");
		// Flipping the low bit of the last byte changes only the signature value, so parsing still
		// succeeds and verify must throw SignatureException.
		changed[changed.length - 1] ^= 1;
		X509Certificate forged = (X509Certificate) csi.generateCertificate(new ByteArrayInputStream(changed));
		assertThrows(SignatureException.class, () -> forged.verify(ca.getPublicKey()));

		X509CRL crl = (X509CRL) csi.generateCRL(new ByteArrayInputStream(file("crl.der")));
		X509CRL want = (X509CRL) jdk.generateCRL(new ByteArrayInputStream(file("crl.der")));
		assertArrayEquals(want.getEncoded(), crl.getEncoded());
		assertArrayEquals(want.getTBSCertList(), crl.getTBSCertList());
		assertEquals(want.getVersion(), crl.getVersion());
		assertEquals(want.getIssuerX500Principal(), new X500Principal(crl.getIssuerDN().getName()));
		assertEquals(want.getThisUpdate(), crl.getThisUpdate());
		assertEquals(want.getNextUpdate(), crl.getNextUpdate());
		assertEquals(want.getSigAlgName(), crl.getSigAlgName());
		assertArrayEquals(want.getSignature(), crl.getSignature());
		assertEquals(want.getNonCriticalExtensionOIDs(), crl.getNonCriticalExtensionOIDs());
		// Looked up by the leaf's serial 4660.
		X509CRLEntry entry = crl.getRevokedCertificate(leaf.getSerialNumber());
		assertEquals(want.getRevokedCertificate(leaf.getSerialNumber()).getRevocationDate(), entry.getRevocationDate());
		assertEquals(2, crl.getRevokedCertificates().size());
		for (X509CRLEntry e : want.getRevokedCertificates())
		{
			assertArrayEquals(e.getEncoded(), crl.getRevokedCertificate(e.getSerialNumber()).getEncoded());
		}
		// The entries for serials 4660 and 77 differ, so they must not compare equal.
		assertNotEquals(entry, crl.getRevokedCertificate(BigInteger.valueOf(77)));
		assertTrue(crl.isRevoked(leaf));
		assertFalse(crl.isRevoked(ca));
		// Wrapping a JDK CRL in Crls and taking it back out must keep its encoding unchanged.
		assertArrayEquals(want.getEncoded(), ((X509CRL) new Crls(want).getCRLs().iterator().next()).getEncoded());
		byte[] der = file("crl.der");
		// Two copies of the DER CRL back to back; both factories must find the same number of
		// CRLs.
		byte[] crls = Arrays.copyOf(der, 2 * der.length);
		System.arraycopy(der, 0, crls, der.length, der.length);
		assertEquals(jdk.generateCRLs(new ByteArrayInputStream(crls)).size(), csi.generateCRLs(new ByteArrayInputStream(crls)).size());
		crl.verify(ca.getPublicKey());
		changed = file("crl.der");
		// The same one-bit change at the end of the CRL must make its signature check fail.
		changed[changed.length - 1] ^= 1;
		X509CRL forgedCrl = (X509CRL) csi.generateCRL(new ByteArrayInputStream(changed));
		assertThrows(SignatureException.class, () -> forgedCrl.verify(ca.getPublicKey()));
	}

	@Test
	void extensionParsersReadOpensslsExtensionsAsTheProgramUsesThem() throws Exception
	{
		X509Certificate jdkLeaf = jdkCert("leaf.cer");
		X509Certificate jdkCa = jdkCert("ca.pem");
		// CsiCertificate wraps a parsed certificate and adds the extension parsers checked below.
		CsiCertificate leaf = new CsiCertificate(csiCert("leaf.cer"));
		CsiCertificate ca = new CsiCertificate(csiCert("ca.pem"));

		assertArrayEquals(new String[] {"leaf@example.com", "other@example.com"}, leaf.getSubjectAltNameEmails());
		assertNull(ca.getSubjectAltNameEmails());
		// The JDK value nests the key identifier in two OCTET STRINGs, the extnValue wrapper and
		// the KeyIdentifier itself, so unwrap is applied twice.
		byte[] caKeyId = unwrap(unwrap(jdkCa.getExtensionValue("2.5.29.14")));
		assertArrayEquals(unwrap(unwrap(jdkLeaf.getExtensionValue("2.5.29.14"))),
			leaf.getSubjectKeyIdentifier().getSubjectKeyIdentifier().getBytes());
		assertArrayEquals(caKeyId, leaf.getAuthorityKeyIdentifier().getKeyIdentifier().getBytes());
		// The root's subject key identifier matches the leaf's authority key identifier; the
		// leaf's own subject key identifier does not.
		assertTrue(ca.getSubjectKeyIdentifier().compare(leaf.getAuthorityKeyIdentifier()));
		assertFalse(leaf.getSubjectKeyIdentifier().compare(leaf.getAuthorityKeyIdentifier()));

		BasicConstraints caConstraints = new BasicConstraints(new ByteArray(ca.getExtensionValue("2.5.29.19")));
		assertTrue(caConstraints.isCA());
		// The pathlen:1 given to the root on the openssl command line.
		assertEquals(1, caConstraints.getPathLengthConstraint());
		assertFalse(new BasicConstraints(new ByteArray(leaf.getExtensionValue("2.5.29.19"))).isCA());
		// The leaf has CA:FALSE and counts as a user certificate; the root with CA:TRUE does not.
		assertTrue(leaf.isUserCertificate());
		assertFalse(ca.isUserCertificate());

		// The leaf's digitalSignature, nonRepudiation and keyEncipherment bits give the three
		// parts of this string. The root has only keyCertSign and cRLSign, so none of the three
		// checks hold for it.
		assertEquals("Authentication/Non-Repudiation/Encryption", leaf.getKeyUsageString());
		assertTrue(leaf.canDoAuthenticationSigning() && leaf.canDoNonRepudiationSigning() && leaf.canDoEncryption());
		assertFalse(ca.canDoAuthenticationSigning() || ca.canDoNonRepudiationSigning() || ca.canDoEncryption());

		// The leaf carries the single certificatePolicies OID from [leaf], while the root has no
		// policies extension.
		assertTrue(leaf.isIdentrusCertificate());
		assertEquals("Identrus certificate", leaf.getCertificateTypeString());
		assertFalse(ca.isIdentrusCertificate());

		// Expected to equal the IA5String value of the non-standard extension added in [leaf].
		assertEquals("51824753556", leaf.getAbn());
	}

	@Test
	void pemAfterTextIsFoundAndMalformedInputIsRefused() throws Exception
	{
		// openssl -text prints a text dump before the PEM block, and the factory must skip the
		// dump to find the block.
		String text = Pki.run(dir, "openssl", "x509", "-in", "leaf.pem", "-text");
		assertArrayEquals(file("leaf.cer"), csi.generateCertificate(new ByteArrayInputStream(text.getBytes())).getEncoded());

		// Bytes that are not a certificate must raise CertificateException, both when one
		// certificate and when several are asked for.
		byte[] notACertificate = {0x30, 0x03, 0x02, 0x01, 0x05};
		assertThrows(CertificateException.class, () -> csi.generateCertificate(new ByteArrayInputStream(notACertificate)));
		assertThrows(CertificateException.class, () -> csi.generateCertificates(new ByteArrayInputStream(notACertificate)));
		// Cut to its first 300 bytes, so the outer length claims more bytes than are present.
		byte[] truncated = Arrays.copyOf(file("leaf.cer"), 300);
		assertThrows(CertificateException.class, () -> csi.generateCertificate(new ByteArrayInputStream(truncated)));
		// A certificate fed to the CRL path must raise CRLException.
		assertThrows(CRLException.class, () -> csi.generateCRL(new ByteArrayInputStream(file("leaf.cer"))));
		assertThrows(CRLException.class, () -> csi.generateCRLs(new ByteArrayInputStream(notACertificate)));
	}

	/** A certificate of over 10 KB (600 subject alternative names), alone and in a PKCS#7 bundle. */
	@Test
	void aCertificateLargerThanTheReadAheadIsRead() throws Exception
	{
		// The 600 DNS names push the DER past 10 KB, which is asserted before comparing.
		StringBuilder names = new StringBuilder("subjectAltName=DNS:host0.example.com");
		for (int i = 1; i < 600; i++)
			names.append(",DNS:host").append(i).append(".example.com");
		Pki.run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", "big.key", "-out",
			"big.pem", "-subj", "/CN=Big", "-addext", names.toString());
		Pki.run(dir, "openssl", "x509", "-in", "big.pem", "-outform", "DER", "-out", "big.cer");
		Pki.run(dir, "openssl", "crl2pkcs7", "-nocrl", "-certfile", "big.pem", "-certfile", "ca.pem", "-outform", "DER",
			"-out", "big.p7b");
		assertTrue(file("big.cer").length > 10 * 1024);
		assertSameCertificate(jdkCert("big.cer"), csiCert("big.cer"));
		List<X509Certificate> bundle = new ArrayList(csi.generateCertificates(new ByteArrayInputStream(file("big.p7b"))));
		assertEquals(2, bundle.size());
		for (X509Certificate c : bundle)
		{
			// Each bundle certificate is matched to its file by subject name, so no order is
			// assumed.
			assertArrayEquals(jdkCert(c.getSubjectDN().getName().contains("Big") ? "big.cer" : "ca.pem").getEncoded(), c.getEncoded());
		}
	}
}
