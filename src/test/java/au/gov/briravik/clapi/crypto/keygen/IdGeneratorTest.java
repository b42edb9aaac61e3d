/*
 * Checks key-pair generation end to end. The request from generateRequests is written as DER and
 * checked by openssl. Then persistIdentities is called while a daemon thread fills in its password
 * dialog. The PKCS#12 file whose name it returns is opened to check the certificate and key.
 */
package au.gov.briravik.clapi.crypto.keygen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import au.gov.briravik.clapi.certs.Name;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Pki;

/**
 * IdGenerator makes a key pair with a PKCS#10 request that openssl accepts, and keeps the self-signed identity in a
 * PKCS#12 file under ~/.csi/cachedCertRequests, protected by the password typed into its dialog.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class IdGeneratorTest
{
	@Test
	void theRequestVerifiesAndTheSelfSignedIdentityIsSignedByItsOwnKey() throws Exception
	{
		Pki.cleanHome();
		File dir = Pki.dir("idgen");
		// There is one signing profile of 1024 bits, so exactly one request is expected back.
		IdGenerator gen = new IdGenerator(new KeyProfile[] { KeyProfile.getDefaultSigningProfile(1024) },
			new Name("CN=Ann Smith, O=Test Org, C=AU"), "ann@example.com");
		ByteArray[] requests = gen.generateRequests();
		assertEquals(1, requests.length);
		Files.write(new File(dir, "req.der").toPath(), requests[0].getBytes());
		// -verify checks the request's own signature, and -subject and -pubkey print the name and
		// key that are compared below.
		String req = Pki.run(dir, "openssl", "req", "-inform", "DER", "-in", "req.der", "-verify", "-noout", "-subject", "-pubkey");
		assertTrue(req.contains("verify OK"), req);
		// openssl prints the subject starting from C, the reverse of the order in which the Name
		// was written.
		assertTrue(req.contains("subject=C = AU, O = Test Org, CN = Ann Smith"), req);

		// persistIdentities blocks on its dialog, so the thread that answers it must be started
		// first.
		Thread user = new Thread(() -> {
			Window w = Gui.window("KeyGen_Password_Dialog");
			Gui.type(w, "txtPassword", "Secret-123");
			Gui.type(w, "txtConfirmPassword", "Secret-123");
			Gui.click(w, "btnOk");
		});
		user.setDaemon(true);
		user.start();
		// The returned name is a file name relative to ~/.csi/cachedCertRequests.
		String name = gen.persistIdentities("Secret-123");

		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(new FileInputStream(new File(System.getProperty("user.home"), ".csi/cachedCertRequests/" + name)),
			"Secret-123".toCharArray());
		String alias = p12.aliases().nextElement();
		X509Certificate cert = (X509Certificate) p12.getCertificate(alias);
		// Verifying with its own public key shows the certificate is self-signed.
		cert.verify(cert.getPublicKey());
		assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		// getName gives the RFC 2253 form, with no spaces after commas, unlike the openssl output
		// above.
		assertEquals("CN=Ann Smith,O=Test Org,C=AU", cert.getSubjectX500Principal().getName());
		// the request carries the same public key, and the private key kept with the certificate is its pair
		String pem = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getPublicKey().getEncoded());
		assertTrue(req.contains(pem), req);
		// Signing three bytes with the stored private key and verifying them with the certificate
		// proves that the two keys pair.
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign((PrivateKey) p12.getKey(alias, "Secret-123".toCharArray()));
		sig.update(new byte[] { 1, 2, 3 });
		byte[] value = sig.sign();
		sig.initVerify(cert);
		sig.update(new byte[] { 1, 2, 3 });
		assertTrue(sig.verify(value));
	}
}
