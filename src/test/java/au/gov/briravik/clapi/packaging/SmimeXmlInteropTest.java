/*
 * S/MIME messages made here are opened by the openssl command line, and openssl's are opened here,
 * in both signed and enveloped form, while XML signatures made here are checked both here and by
 * the JDK's javax.xml.crypto.dsig. The identity, text, working directory and CMS helpers are
 * shared with CmsInteropTest, whose setup runs once before any test. Each test writes its files
 * into that directory and runs openssl there through Pki.run. A changed byte must make every
 * verifier fail, and the tests check that both ways.
 */
package au.gov.briravik.clapi.packaging;

import static au.gov.briravik.clapi.packaging.CmsInteropTest.TEXT;
import static au.gov.briravik.clapi.packaging.CmsInteropTest.alice;
import static au.gov.briravik.clapi.packaging.CmsInteropTest.dir;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.xml.SignedXMLInputStream;
import au.gov.briravik.clapi.packaging.xml.XMLSerializer;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignature;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.hapi.PackageFormat;
import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Pki;

/** S/MIME signed (opaque and multipart/signed) and enveloped messages against openssl smime; XML signatures against the JDK. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SmimeXmlInteropTest
{
	/**
	 * The XML-DSig namespace, used to find Signature, Object and SignatureProperty elements.
	 */
	private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

	@BeforeAll
	static void identity() throws Exception
	{
		// The tests here use CmsInteropTest's dir and alice, so its setup must run before any of
		// them.
		CmsInteropTest.identity();
	}

	/** An opaque S/MIME package with its content changed: the base64 body decoded, changed, encoded again. */
	private static byte[] changedOpaque(byte[] pkg)
	{
		// ISO-8859-1 maps each byte to one char and back, so the non-text parts of the package
		// survive the round trip through a String.
		String s = new String(pkg, StandardCharsets.ISO_8859_1);
		// The body starts after the first blank line, CRLF CRLF, that ends the MIME headers.
		int body = s.indexOf("\r\n\r\n") + 4;
		// The MIME decoder skips the line breaks in the body; the DER is changed and re-encoded
		// with the MIME encoder's line length.
		byte[] der = CmsInteropTest.changed(Base64.getMimeDecoder().decode(s.substring(body)));
		return (s.substring(0, body) + Base64.getMimeEncoder().encodeToString(der)).getBytes(StandardCharsets.ISO_8859_1);
	}

	/** The content openssl smime -verify writes out (it fails unless the signature verifies). */
	private static byte[] opensslVerify(String file)
	{
		// A failing openssl run shows up as AssertionError from Pki.run, which the changed-message
		// check expects.
		Pki.run(dir, "openssl", "smime", "-verify", "-in", file, "-CAfile", "alice.pem", "-out", "verified.txt");
		return Pki.read(new File(dir, "verified.txt"));
	}

	private static File write(String name, byte[] data) throws Exception
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	@Test
	void signedMessagesVerifyBothWaysAndAChangedByteFails() throws Exception
	{
		for (boolean multipart : new boolean[] { false, true })
		{
			byte[] signed = CmsInteropTest.sign(PackageFormat.SMIME, multipart);
			// Opaque packages carry the signed data inside a pkcs7-mime body; multipart/signed
			// packages carry the text in clear next to a detached signature.
			String type = multipart ? "multipart/signed" : "application/pkcs7-mime; smime-type=signed-data";
			String smime = new String(signed, StandardCharsets.ISO_8859_1);
			assertTrue(smime.startsWith("Content-Type: " + type), smime);
			String name = multipart ? "multipart.txt" : "opaque.txt";
			write(name, signed);
			assertEquals(new String(TEXT, StandardCharsets.UTF_8), new String(opensslVerify(name), StandardCharsets.UTF_8), type);
			// Multipart text is in clear and can be changed directly, but the opaque body is
			// base64 DER and needs changedOpaque.
			byte[] changed = multipart ? CmsInteropTest.changed(signed) : changedOpaque(signed);
			write("changed.txt", changed);
			assertThrows(AssertionError.class, () -> opensslVerify("changed.txt"));
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// verify returns the signer's certificate on success, and null for the changed
			// package.
			assertEquals(alice, CmsInteropTest.verify(PackageFormat.SMIME, signed, content), type);
			assertArrayEquals(TEXT, content.toByteArray(), type);
			assertEquals(null, CmsInteropTest.verify(PackageFormat.SMIME, changed, new ByteArrayOutputStream()), type);
		}
		// made by openssl: opaque, and multipart/signed with the micalg values sha1 and sha-256
		for (String how : new String[] { "-nodetach", "sha1", "sha256" })
		{
			boolean opaque = how.equals("-nodetach");
			// -binary and -crlfeol keep the text bytes as they are with CRLF line ends; -nodetach
			// gives opaque output, and -md picks the digest a multipart/signed message names in
			// micalg.
			List<String> command = new ArrayList<>(List.of("openssl", "smime", "-sign", "-binary", "-crlfeol", "-in", "msg.txt",
				"-signer", "alice.pem", "-inkey", "alice.key", "-out", "theirs.txt"));
			command.addAll(opaque ? List.of(how) : List.of("-md", how));
			Pki.run(dir, command.toArray(new String[0]));
			byte[] theirs = Pki.read(new File(dir, "theirs.txt"));
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			assertEquals(alice, CmsInteropTest.verify(PackageFormat.SMIME, theirs, content), how);
			assertArrayEquals(TEXT, content.toByteArray(), how);
			byte[] changed = opaque ? changedOpaque(theirs) : CmsInteropTest.changed(theirs);
			assertEquals(null, CmsInteropTest.verify(PackageFormat.SMIME, changed, new ByteArrayOutputStream()), how);
		}
	}

	/**
	 * openssl's multipart/signed messages of a 10, 50 and 51-byte text: the first part ends at the end of the reader's buffer,
	 * and the boundary after it starts at the first and the second byte of a refilled buffer.
	 */
	@Test
	void aPartEndingWhereTheReadBufferEndsVerifies() throws Exception
	{
		for (int length : new int[] { 10, 50, 51 })
		{
			// The text is always length bytes long: 4 for "Pay ", length - 8 ones and 4 for "
			// AUD", so 10 gives "Pay 11 AUD".
			byte[] text = ("Pay " + "1".repeat(length - 8) + " AUD").getBytes(StandardCharsets.UTF_8);
			write("part.txt", text);
			Pki.run(dir, "openssl", "smime", "-sign", "-binary", "-crlfeol", "-md", "sha256", "-in", "part.txt", "-signer", "alice.pem",
				"-inkey", "alice.key", "-out", "part-signed.txt");
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			assertEquals(alice, CmsInteropTest.verify(PackageFormat.SMIME, Pki.read(new File(dir, "part-signed.txt")), content));
			assertArrayEquals(text, content.toByteArray(), "" + length);
		}
	}

	@Test
	void envelopedMessagesOpenBothWays() throws Exception
	{
		for (String cipher : new String[] { "des3", "aes128" })
		{
			// The flag picks AES when true and Triple DES otherwise, matching the cipher openssl
			// is given below.
			write("mine.txt", CmsInteropTest.envelope(PackageFormat.SMIME, cipher.startsWith("aes")));
			Pki.run(dir, "openssl", "smime", "-decrypt", "-in", "mine.txt", "-recip", "alice.pem", "-inkey", "alice.key",
				"-out", "plain.txt");
			assertArrayEquals(TEXT, Pki.read(new File(dir, "plain.txt")), cipher);

			// openssl encrypts to alice.pem with the cipher option named after the loop value,
			// -des3 or -aes128.
			Pki.run(dir, "openssl", "smime", "-encrypt", "-binary", "-crlfeol", "-" + cipher, "-in", "msg.txt", "-out", "theirs.txt",
				"alice.pem");
			assertArrayEquals(TEXT, CmsInteropTest.open(PackageFormat.SMIME, Pki.read(new File(dir, "theirs.txt"))), cipher);
		}
	}

	/** Validates with the JDK's javax.xml.crypto.dsig (its secure validation refuses rsa-sha1, so it is switched off). */
	private static boolean jdkValidates(byte[] xml) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS to find the DSIG elements.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		// A DOM parsed without a schema has no ID attributes, so each Id on these elements is
		// marked as one for same-document references to resolve.
		for (String tag : new String[] { "Object", "SignatureProperty" })
		{
			NodeList ids = doc.getElementsByTagNameNS(DSIG, tag);
			for (int i = 0; i < ids.getLength(); i++)
			{
				((Element) ids.item(i)).setIdAttribute("Id", true);
			}
		}
		// Validation starts at the first Signature element, with alice's public key.
		DOMValidateContext context = new DOMValidateContext(alice.getPublicKey(), doc.getElementsByTagNameNS(DSIG, "Signature").item(0));
		context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
	}

	private static boolean validatesHere(byte[] xml) throws Exception
	{
		return XMLSignature.getInstance(new ByteArrayInputStream(xml)).verify(alice.getPublicKey(), null).isValid();
	}

	@Test
	void xmlEnvelopedSignatureVerifiesHereAndWithTheJdk() throws Exception
	{
		// Set up before signing so the dialog named Password_Dialog gets alice's password and its
		// OK button.
		Gui.answer("Password_Dialog", "txtPassword", "alice-pw", "btnOk");
		XMLSignature signature = XMLSignature.buildEnveloped(new ByteArray(TEXT), alice, false, "CSISignature");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLSerializer.serialize(signature.getOwnerDocument(), out);
		byte[] xml = out.toByteArray();

		assertTrue(validatesHere(xml));
		// Reference 0, after its transforms, must give back the signed text.
		assertArrayEquals(TEXT, XMLSignature.getInstance(new ByteArrayInputStream(xml)).getTransformedReferenceStream(0).readAllBytes());
		assertTrue(jdkValidates(xml));
		// A second self-signed certificate, so that verify must pick alice's certificate out of a
		// collection of two.
		Pki.run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "other.key", "-out", "other.pem",
			"-subj", "/CN=Other");
		CsiCertificate other = new CsiCertificate((X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new ByteArrayInputStream(Pki.read(new File(dir, "other.pem")))));
		SignedXMLInputStream in = new SignedXMLInputStream(new ByteArrayInputStream(xml));
		assertArrayEquals(TEXT, in.readAllBytes());
		assertEquals(alice, in.verify(new CertificateCollection(new CsiCertificate[] { other, alice })));

		String b64 = Base64.getEncoder().encodeToString(TEXT);
		String s = new String(xml, StandardCharsets.UTF_8);
		// The enveloped text is held in the XML as base64, so replacing it with the base64 of the
		// changed text changes the signed content and nothing else.
		assertTrue(s.contains(b64));
		byte[] changed = s.replace(b64, Base64.getEncoder().encodeToString(CmsInteropTest.changed(TEXT))).getBytes(StandardCharsets.UTF_8);
		assertFalse(validatesHere(changed));
		assertFalse(jdkValidates(changed));
	}
}
