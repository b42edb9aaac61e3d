/*
 * Runs the certificate store's smart-card path against a SoftHSM2 token made once per class. token
 * sets up the token, writes a key and its certificate onto it, and saves preferences so that
 * refreshStore reads that token. The tests then list the token's certificate, sign a digest,
 * decrypt a CMS message addressed to it, count refused PINs, and change the PIN directly on a
 * slot. Where the program asks for the PIN, Gui.answer or a helper thread fills Password_Dialog,
 * set up before the call that raises it. All tests share the token and its PIN, so
 * pinChangeTakesEffect ends with the PIN it started with.
 */
package au.gov.briravik.clapi.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.hapi.CertificateValidator;
import au.gov.briravik.hapi.Csi;
import au.gov.briravik.hapi.PackageFormat;
import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Pki;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The smart-card store against a SoftHSM2 token made at test time: an RSA key and its certificate
 * on token "CSI Test" (user PIN 123456), reached through the PKCS#11 natives of the CSINative library.
 */
class Pkcs11TokenTest
{
	/**
	 * The PKCS#11 module both the program and pkcs11-tool load.
	 */
	static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
	static final String PIN = "123456";
	static File dir;
	/**
	 * The token's certificate as parsed by the JDK: the expected bytes and the key used for
	 * verification.
	 */
	static X509Certificate cert;

	@BeforeAll
	static void token() throws Exception
	{
		Pki.cleanHome();
		// SoftHSM2 reads its token folder from the file SOFTHSM2_CONF names (Surefire sets it to target/softhsm2.conf)
		String conf = System.getenv("SOFTHSM2_CONF");
		assertNotNull(conf, "SOFTHSM2_CONF is not set");
		dir = Pki.dir("softhsm");
		File tokens = new File(dir, "tokens");
		tokens.mkdirs();
		// Creates the config file's folder, since Files.writeString fails when the parent is
		// missing.
		new File(conf).getAbsoluteFile().getParentFile().mkdirs();
		Files.writeString(new File(conf).toPath(), "directories.tokendir = " + tokens.getAbsolutePath()
			+ "\nobjectstore.backend = file\nlog.level = ERROR\n");
		// --free initialises a token in a free slot with the test label, a security-officer PIN
		// and the user PIN PIN.
		Pki.run(dir, "softhsm2-util", "--init-token", "--free", "--label", "CSI Test", "--so-pin", "87654321", "--pin", PIN);
		// a user certificate (the store lists no CA certificates)
		Pki.identity(dir, "card", "pw", "basicConstraints=critical,CA:FALSE");
		// Key and certificate share --id 01, the CKA_ID by which PKCS#11 pairs a private key with
		// its certificate.
		Pki.run(dir, "pkcs11-tool", "--module", MODULE, "--login", "--pin", PIN, "--token-label", "CSI Test",
			"--write-object", "card.key", "--type", "privkey", "--id", "01", "--label", "card");
		Pki.run(dir, "pkcs11-tool", "--module", MODULE, "--login", "--pin", PIN, "--token-label", "CSI Test",
			"--write-object", "card.cer", "--type", "cert", "--id", "01", "--label", "card");
		cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
			new java.io.ByteArrayInputStream(Pki.read(new File(dir, "card.cer"))));

		// as the manager's store tab saves a chosen configuration (CertStoreSelectionPanel.saveSettings)
		String id = PKCS11Module.getInstance(MODULE).getPKCS11Slot(0).getTokenInfo().getPkcs11Identifier(MODULE);
		// The identifier is read from slot 0, the slot the new token is taken to occupy; saving it
		// and refreshing makes the store load the token's objects before any test runs.
		CsiPreferences settings = CsiPreferences.getInstance();
		settings.setUsePkcs11Store(true);
		settings.setPkcs11LibraryNames(new String[] {id});
		CertificateStore.getInstance().refreshStore();
	}

	/** The token's certificate as the certificate store lists it. */
	static CsiCertificate tokenCertificate() throws Exception
	{
		// Returns the first certificate of PKCS#11 store type, or null when the store has none,
		// which storeListsTheTokenCertificate asserts against.
		CertificateCollection all = CertificateStore.getInstance().getCertificates();
		for (int i = 0; i < all.size(); i++)
		{
			CsiCertificate c = all.getCertificate(i);
			if (c.getStoreType() == CertificateStoreType.PKCS11_STORE)
			{
				return c;
			}
		}
		return null;
	}

	@Test
	void storeListsTheTokenCertificate() throws Exception
	{
		CsiCertificate c = tokenCertificate();
		assertNotNull(c, "no PKCS#11 certificate in the store");
		// The store must hand back exactly the DER bytes written to the token.
		assertArrayEquals(cert.getEncoded(), c.getEncoded());
	}

	@Test
	void signDigestWithThePinFromTheDialogVerifies() throws Exception
	{
		byte[] data = "signed on the card".getBytes(StandardCharsets.UTF_8);
		// SHA256withRSA hashes the data itself, so the verification passes only if the card signed
		// this same SHA-256 digest as a PKCS#1 v1.5 signature.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		// Set up before signDigest, which blocks while it shows the PIN dialog.
		Gui.answer("Password_Dialog", "txtPassword", PIN, "btnOk");
		ByteArray sig = AllTokens.getInstance().signDigest(tokenCertificate(), DigestOid.SHA256, new ByteArray(digest), false);

		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(cert.getPublicKey());
		v.update(data);
		assertTrue(v.verify(sig.getBytes()));
	}

	@Test
	void cmsEnvelopedForTheCardOpens() throws Exception
	{
		Files.writeString(new File(dir, "plain.txt").toPath(), "for the card holder only");
		// Encrypts with AES-256-CBC for the certificate in card.pem, so only the token's private
		// key can open the message.
		Pki.run(dir, "openssl", "cms", "-encrypt", "-binary", "-aes-256-cbc", "-in", "plain.txt", "-outform", "DER",
			"-out", "msg.p7m", "card.pem");
		Gui.answer("Password_Dialog", "txtPassword", PIN, "btnOk");
		byte[] plain = new Csi(new CertificateValidator(), PackageFormat.CMS).decryptMessage(Pki.read(new File(dir, "msg.p7m")));
		assertEquals("for the card holder only", new String(plain, StandardCharsets.UTF_8));
	}

	@Test
	void wrongPinIsReportedAndRefusedAfterThreeTries() throws Exception
	{
		AtomicReference<String> warning = new AtomicReference<>();
		// Stands in for the user: three rounds of a wrong PIN, each keeping the warning text and
		// waiting until the warning has closed before looking for the next dialog.
		Thread user = new Thread(() -> {
			for (int i = 0; i < 3; i++)
			{
				Window p = Gui.window("Password_Dialog");
				Gui.type(p, "txtPassword", "000000");
				Gui.click(p, "btnOk");
				Window w = Gui.window("CSI - Warning");
				warning.set(message(w));
				Gui.click(w, "OK");
				while (w.isShowing())
				{
					Gui.pause(50);
				}
			}
		});
		// A daemon thread, so a round stuck waiting for a window cannot keep the JVM alive.
		user.setDaemon(true);
		user.start();
		// Thirty-two zero bytes have the length of a SHA-256 digest; their content does not
		// matter, since no signature is made.
		UserCancelledSignatureException e = assertThrows(UserCancelledSignatureException.class, () -> AllTokens.getInstance()
			.signDigest(tokenCertificate(), DigestOid.SHA256, new ByteArray(new byte[32]), false));
		assertEquals("The supplied password is incorrect.", warning.get());
		// The exception carries the number of wrong PINs entered, which is three here.
		assertEquals(3, e.getInvalidPasswordAttempts());
	}

	@Test
	void pinChangeTakesEffect() throws Exception
	{
		// no dialog of the program reaches C_SetPIN; PKCS11Slot.setPIN is the Java path to it
		PKCS11Slot slot = PKCS11Module.getInstance(MODULE).getPKCS11Slot(0);
		// The slot may already hold an open session, so one is opened only when there is none.
		if (!slot.getSessionOpened())
		{
			slot.openSession();
		}
		slot.login(PIN);
		// A wrong old PIN is refused with CKR_PIN_INCORRECT and leaves the PIN unchanged.
		PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> slot.setPIN("000000", "246810"));
		assertTrue(e.getMessage().contains("CKR_PIN_INCORRECT"), e.getMessage());
		slot.setPIN(PIN, "246810");
		slot.logout();
		// After the change, the old PIN no longer logs in.
		e = assertThrows(PKCS11Exception.class, () -> slot.login(PIN));
		assertTrue(e.getMessage().contains("CKR_PIN_INCORRECT"), e.getMessage());
		slot.login("246810");
		// Puts PIN back so the other tests still log in with it, and the login after it confirms
		// the restore.
		slot.setPIN("246810", PIN);
		slot.logout();
		slot.login(PIN);
		slot.logout();
	}

	static String message(Window w)
	{
		JOptionPane p = Gui.first(w, JOptionPane.class);
		// Text of the window's first JOptionPane, or null when the window has none.
		return p == null ? null : String.valueOf(p.getMessage());
	}
}
