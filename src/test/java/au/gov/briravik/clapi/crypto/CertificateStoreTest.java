/*
 * Runs the certificate store against real keys. A test CA made with openssl issues user
 * certificates, packed in legacy PKCS#12 files. These files are either imported into the CSI store
 * or placed in a folder read as a PKCS#12 store. Certificates are found through CertificateStore
 * by the SHA-1 digest of their TBS part, and private-key operations go through AllTokens, whose
 * password dialog the tests answer through Gui. Results are checked with the JDK: signatures with
 * Signature, unwrapped keys against the originals, and the store file through a JKS KeyStore.
 */
package au.gov.briravik.clapi.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.pkcs12.Pkcs12Exception;
import au.gov.briravik.clapi.pkcs12.Pkcs12Importer;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Pki;

/** The CSI store and the PKCS#12-directory store, joined through CertificateStore and AllTokens as the program does. */
@Timeout(value = 600, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CertificateStoreTest
{
	/**
	 * The content every signature covers; verifies checks against this same array.
	 */
	private static final byte[] DATA = "the signed content".getBytes(StandardCharsets.UTF_8);
	private static File dir;

	@BeforeAll
	static void ca()
	{
		Pki.cleanHome();
		dir = Pki.dir("store");
		// Made once for all tests; each user certificate is issued from it with -CAcreateserial,
		// so openssl keeps a serial file next to ca.pem.
		Pki.run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", "ca.key", "-out", "ca.pem",
			"-subj", "/C=AU/O=Test/CN=Test CA", "-addext", "keyUsage=critical,keyCertSign,cRLSign");
	}

	/** A legacy PKCS#12 of a user certificate issued by the test CA (chain included); certpbeNone leaves the certificates unencrypted. */
	private static File user(File out, String name, String password, boolean certpbeNone) throws Exception
	{
		// CA:FALSE with digitalSignature and keyEncipherment; the first test expects such a
		// certificate among the authentication and confidentiality certificates but not among the
		// non-repudiation ones.
		Files.writeString(new File(dir, name + ".ext").toPath(),
			"basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\n");
		Pki.run(dir, "openssl", "req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-out", name + ".csr",
			"-subj", "/C=AU/O=Test/CN=" + name);
		Pki.run(dir, "openssl", "x509", "-req", "-in", name + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial",
			"-days", "30", "-sha256", "-extfile", name + ".ext", "-out", name + ".pem");
		File p12 = new File(out, name + ".p12");
		// -legacy selects the older PKCS#12 ciphers. With certpbe NONE the certificate bags stay
		// unencrypted; otherwise they use PBE-SHA1-RC2-40. -certfile adds the CA, so the stored
		// chain has two certificates.
		Pki.run(dir, "openssl", "pkcs12", "-export", "-legacy", "-certpbe", certpbeNone ? "NONE" : "PBE-SHA1-RC2-40",
			"-in", name + ".pem", "-inkey", name + ".key", "-certfile", "ca.pem", "-out", p12.getAbsolutePath(),
			"-passout", "pass:" + password);
		return p12;
	}

	private static X509Certificate jdk(String name) throws Exception
	{
		try (FileInputStream in = new FileInputStream(new File(dir, name + ".pem")))
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private static byte[] digest(String alg, byte[] data) throws Exception
	{
		return MessageDigest.getInstance(alg).digest(data);
	}

	/** Imports like ui/P12FileImporter (identities of the file, then InsertIdentity) and finds the certificate by fingerprint. */
	private static CsiCertificate imported(String name, String password) throws Exception
	{
		File p12 = user(dir, name, password, false);
		InsertIdentity.insert(new Pkcs12Importer(p12.getPath(), password).getIdentities(), password);
		CertificateStore.getInstance().refreshStore();
		// refreshStore runs first so the new entry is seen; the lookup key is the SHA-1 digest of
		// the TBS part from the JDK's parse of the same PEM.
		return CertificateStore.getInstance().getCertificate(digest("SHA-1", jdk(name).getTBSCertificate()), Oids.sha1);
	}

	/** Signs through AllTokens with the password typed into the real password dialog. */
	private static byte[] sign(CsiCertificate c, String password, DigestOid oid, String alg, boolean nonRep) throws Exception
	{
		// The digest of DATA is signed, not DATA itself, and the raw signature comes back;
		// verifies then checks it over DATA with the JDK.
		CertificateStore.getInstance().secureStore();
		Gui.answer("Password_Dialog", "txtPassword", password, "btnOk");
		return AllTokens.getInstance().signDigest(c, oid, new ByteArray(digest(alg, DATA)), nonRep).getBytes();
	}

	private static boolean verifies(X509Certificate cert, String alg, byte[] signature) throws Exception
	{
		Signature s = Signature.getInstance(alg);
		s.initVerify(cert.getPublicKey());
		s.update(DATA);
		return s.verify(signature);
	}

	@Test
	void csiStoreListsFindsSignsAndUnwrapsAnImportedIdentity() throws Exception
	{
		File p12 = user(dir, "alice", "alice-pw", false);
		new Pkcs12Importer(p12.getPath(), "alice-pw").insertIdentities("alice-pw");
		X509Certificate alice = jdk("alice");
		CertificateStore cs = CertificateStore.getInstance();

		// This overload takes the fingerprint as Base64 text.
		CsiCertificate c = cs.getCertificate(Base64.getEncoder().encodeToString(digest("SHA-1", alice.getTBSCertificate())), Oids.sha1);
		assertNotNull(c);
		assertEquals(CertificateStoreType.CSI_STORE, c.getStoreType());
		// The same certificate must also be found by its Base64 signature value within the CSI
		// store.
		assertEquals(c, cs.getCertificateForSignature(Base64.getEncoder().encodeToString(alice.getSignature()),
			CertificateStoreType.CSI_STORE));
		assertTrue(cs.getAllAuthenticationCertificates().contains(c));
		assertTrue(cs.getAllValidConfidentialityCertificates().contains(c));
		assertFalse(cs.getAllNonRepudiationCertificates().contains(c));
		CertificateSet2 group = new CertificateSet2();
		group.setConfidentialityCertificate(c);
		// A group holding only a confidentiality certificate is kept for the encryption slot and
		// dropped for the authentication slot.
		assertEquals(List.of(group), CertificateGrouper.getInstance().filterBySlot(List.of(group), CertificateGrouper.SLOT_ENCRYPTION));
		assertEquals(List.of(), CertificateGrouper.getInstance().filterBySlot(List.of(group), CertificateGrouper.SLOT_AUTHENTICATION));
		CertificateCollection chain = cs.getCertificateChain(c);
		// The chain is the user certificate followed by the CA from the PKCS#12 file, so index 1
		// is the CA.
		assertEquals(2, chain.size());
		assertEquals(jdk("ca").getSubjectX500Principal(), chain.getCertificate(1).getSubjectX500Principal());

		assertTrue(verifies(alice, "SHA256withRSA", sign(c, "alice-pw", Oids.sha256, "SHA-256", false)));

		// A fresh AES key is wrapped with the public key by the JDK; the store must unwrap it with
		// the private key and return the same bytes.
		SecretKey aes = KeyGenerator.getInstance("AES").generateKey();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.WRAP_MODE, alice.getPublicKey());
		cs.secureStore();
		Gui.answer("Password_Dialog", "txtPassword", "alice-pw", "btnOk");
		SecretKey back = AllTokens.getInstance().unwrapSecretKey(c, "AES", new ByteArray(rsa.wrap(aes)));
		assertArrayEquals(aes.getEncoded(), back.getEncoded());
	}

	@Test
	void pkcs12DirectoryTokenListsAndSignsFromItsFolder() throws Exception
	{
		File folder = Pki.dir("eci");
		user(folder, "bob", "bob-pw", true);
		CsiPreferences prefs = CsiPreferences.getInstance();
		// The location is set and enabled before refreshStore, so the refresh reads the folder.
		prefs.setPkcs12StoreLocation(folder.getAbsolutePath());
		prefs.setUsePkcs12Store(true);
		CertificateStore cs = CertificateStore.getInstance();
		cs.refreshStore();

		X509Certificate bob = jdk("bob");
		// The search is limited to the PKCS12_STORE type.
		CsiCertificate c = cs.getCertificate(digest("SHA-1", bob.getTBSCertificate()), Oids.sha1, CertificateStoreType.PKCS12_STORE);
		assertNotNull(c);
		assertTrue(cs.getAllAuthenticationCertificates().contains(c));
		assertEquals(2, cs.getCertificateChain(c).size());
		// The same key signs both a SHA-1 and a SHA-256 digest, and each JDK algorithm name checks
		// the matching one.
		assertTrue(verifies(bob, "SHA1withRSA", sign(c, "bob-pw", Oids.sha1, "SHA-1", false)));
		assertTrue(verifies(bob, "SHA256withRSA", sign(c, "bob-pw", Oids.sha256, "SHA-256", false)));
	}

	@Test
	void anImportedIdentitySignsAndIsRemovedFromTheStoreFile() throws Exception
	{
		CsiCertificate c = imported("carol", "carol-pw");
		assertTrue(verifies(jdk("carol"), "SHA256withRSA", sign(c, "carol-pw", Oids.sha256, "SHA-256", false)));

		// The alias is read before deletion, since the certificate leaves the store afterwards.
		String alias = CsiKeyStore.getInstance().getAlias(c);
		assertTrue(fileAliases().containsAlias(alias));
		CertificateStore.getInstance().deleteCertificateAndPrivateKey(c);
		assertFalse(fileAliases().containsAlias(alias));
		assertFalse(CertificateStore.getInstance().containsCertificate(c));
	}

	/** The csistore has the JKS layout; the JDK reads its entries and checks its integrity digest. */
	private static KeyStore fileAliases() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(CsiPreferences.getInstance().getCsiStoreFile()))
		{
			// The JDK loads the csistore file as JKS with this password and checks its integrity
			// digest, so a wrong password or a changed file throws here.
			ks.load(in, "INTEGRITY_KEY_PLACEHOLDER".toCharArray());
		}
		return ks;
	}

	@Test
	void wrongPasswordsAreRefusedAndReported() throws Exception
	{
		CsiCertificate c = imported("dave", "dave-pw");
		CertificateStore.getInstance().secureStore();
		// A second thread plays the user, entering three wrong passwords and closing the warning
		// after each, while signDigest blocks in the test thread.
		FutureTask<Void> user = background(() -> {
			for (int i = 0; i < 3; i++)
			{
				close(Gui.window("Password_Dialog"), "txtPassword", "wrong" + i, "btnOk");
				close(Gui.window("CSI - Warning"), null, null, "btnOk");
			}
		});
		UserCancelledSignatureException e = assertThrows(UserCancelledSignatureException.class,
			() -> AllTokens.getInstance().signDigest(c, Oids.sha256, new ByteArray(digest("SHA-256", DATA)), false));
		// After three wrong tries the signing ends in UserCancelledSignatureException, which
		// carries the count.
		assertEquals(3, e.getInvalidPasswordAttempts());
		// Waits for the user thread so that any failure in it is raised here.
		user.get(30, TimeUnit.SECONDS);

		// Cancelling the dialog during an unwrap must end in UserCancelledCipherException.
		Gui.answer("Password_Dialog", "txtPassword", "", "btnCancel");
		assertThrows(UserCancelledCipherException.class,
			() -> AllTokens.getInstance().unwrapSecretKey(c, "AES", new ByteArray(new byte[256])));

		// checkPassword with a plain Object as its first argument must throw SecurityException
		// even with the right password.
		assertThrows(SecurityException.class, () -> SoftCertTokenProxy.checkPassword(new Object(), c, "dave-pw".toCharArray()));
		// A wrong PKCS#12 password fails in the importer's constructor.
		assertThrows(Pkcs12Exception.class, () -> new Pkcs12Importer(new File(dir, "dave.p12").getPath(), "bad"));
	}

	@Test
	void aTamperedStoreIsReportedAndRestoredFromItsBackup() throws Exception
	{
		CsiCertificate c = imported("frank", "frank-pw");
		File store = CsiPreferences.getInstance().getCsiStoreFile();
		byte[] b = Pki.read(store);
		// One bit of the last byte of the store file is flipped, and the modification time is
		// moved 5 seconds later, so the file differs in both content and time.
		b[b.length - 1] ^= 1;
		Files.write(store.toPath(), b);
		store.setLastModified(store.lastModified() + 5000);
		// The store reports the damage in an error window, which the background thread closes.
		FutureTask<Void> user = background(() -> close(Gui.window("CSI - Error"), null, null, "btnOk"));
		assertTrue(CertificateStore.getInstance().containsCertificate(c));
		user.get(30, TimeUnit.SECONDS);
		// The damaged bytes are kept under the store name plus .corrupt, and the store file is
		// replaced by the backup's bytes.
		assertArrayEquals(b, Pki.read(new File(store.getPath() + ".corrupt")));
		assertArrayEquals(Pki.read(CsiPreferences.getInstance().getCsiStoreBackupFile()), Pki.read(store));
	}

	private static FutureTask<Void> background(Runnable user)
	{
		// A FutureTask passes any exception from the thread on to get().
		FutureTask<Void> f = new FutureTask<>(user, null);
		new Thread(f).start();
		return f;
	}

	/** Fills the field (if any), presses the button and waits until the window has gone. */
	private static void close(java.awt.Window w, String field, String text, String button)
	{
		if (field != null)
		{
			Gui.type(w, field, text);
		}
		Gui.click(w, button);
		// Polls every 20 ms until the window is gone, so the next window looked up is a new one.
		while (w.isShowing())
		{
			Gui.pause(20);
		}
	}

	@Test
	void csiStoreReadsBackAfterARestart() throws Exception
	{
		assertNotNull(imported("erin", "erin-pw"));
		// Builds the classpath of a new JVM from the code sources of the program, this test and
		// JUnit. The same home and native library path make the child open the same csistore.
		String cp = String.join(File.pathSeparator, where(CertificateStore.class), where(CertificateStoreTest.class), where(Test.class));
		String out = Pki.run(new File("."), System.getProperty("java.home") + "/bin/java", "-cp", cp,
			"-Duser.home=" + System.getProperty("user.home"), "-Djava.library.path=" + System.getProperty("java.library.path"),
			CertificateStoreTest.class.getName(), Base64.getEncoder().encodeToString(digest("SHA-1", jdk("erin").getTBSCertificate())));
		// The child prints SIG, then the Base64 signature; the text after it, up to the first
		// whitespace, is decoded and verified.
		String sig = out.substring(out.indexOf("SIG ") + 4).split("\\s")[0];
		assertTrue(verifies(jdk("erin"), "SHA256withRSA", Base64.getDecoder().decode(sig)), out);
	}

	private static String where(Class<?> c) throws Exception
	{
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** The restarted program: finds the certificate in the csistore by fingerprint and signs with the dialog password. */
	public static void main(String[] args) throws Exception
	{
		// Runs in the child JVM, where a fresh CertificateStore reads the csistore from disk, so a
		// found certificate and a valid signature show the store survives a restart.
		CsiCertificate c = CertificateStore.getInstance().getCertificate(args[0], Oids.sha1);
		System.out.println("SIG " + Base64.getEncoder().encodeToString(sign(c, "erin-pw", Oids.sha256, "SHA-256", false)));
		// exit(0) ends the JVM even if non-daemon threads, such as AWT ones, are still running.
		System.exit(0);
	}
}
