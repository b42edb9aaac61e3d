/*
 * Exercises the certificate manager window against the CSI store: the row it lists for an
 * identity, Import of PKCS#12 and CSI store files (including wrong passwords and conflicts),
 * Export as a DER certificate, as PKCS#12 and as a CSI store file, and the View details dialog.
 * Each test builds its identities under the class folder, opens the window into w, and drives it
 * through importFile and export, which answer the file chooser through Manager.choose. Results are
 * checked on screen through listed and labels, and in the store through opens, which asks
 * CertificateTokenManager whether a password unlocks a key. After each test, exit presses Exit and
 * asserts that the window's thread has ended within ten seconds.
 */
package au.gov.briravik.clapi.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import au.gov.briravik.clapi.pkcs12.Pkcs12Exporter;
import au.gov.briravik.clapi.pkcs12.Pkcs12Importer;
import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Manager;
import au.gov.briravik.testutil.Pki;

/**
 * The certificate manager window: its list of the CSI store, Import, Export and View details.
 */
class CsiManagerTest
{
	private static final String PASSWORD = "Passw0rd!";
	/**
	 * Message every successful import here is expected to show; each import brings in exactly one
	 * identity, including the two-identity file where one is kept old.
	 */
	private static final String DONE = "Import complete: 1 certificate imported.";
	private static File dir;
	/**
	 * Window of the running test; exit presses its Exit button.
	 */
	private Window w;

	@BeforeAll
	static void home()
	{
		Pki.cleanHome();
		dir = Pki.dir("manager");
	}

	/** Exit closes the window and so ends show(), after which main exits. */
	@AfterEach
	void exit() throws Exception
	{
		Gui.click(w, "Exit");
		Manager.shown.join(10000);
		assertFalse(Manager.shown.isAlive());
	}

	private static X509Certificate jdk(String name) throws Exception
	{
		// Parses the .cer file with the JDK rather than the program's classes, so the expected
		// values do not depend on the code under test.
		try (FileInputStream in = new FileInputStream(new File(dir, name + ".cer")))
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	private long listed(String name)
	{
		// Counts instead of testing for presence, so a duplicate row after a re-import gives 2;
		// the name must fill a whole cell between " | " separators, so "Bob" does not count a row
		// of "Bobby".
		return Arrays.stream(Manager.rows(w)).filter(r -> r.contains(" | " + name + " | ")).count();
	}

	/** Whether the CSI store holds the key of <code>name</code> and <code>password</code> opens it. */
	private static boolean opens(String name, String password)
	{
		// Only the first identity whose subject common name equals name is checked; it returns
		// false when the store has no such identity, which the tests use to show an identity is
		// absent.
		CertificateTokenManager store = CertificateTokenManager.getInstance();
		for (Iterator i = store.getCertificates().iterator(); i.hasNext();)
		{
			CsiCertificate c = (CsiCertificate) i.next();
			if (name.equals(c.getSubjectCommonName()))
			{
				return store.checkPassword(c, password.toCharArray());
			}
		}
		return false;
	}

	private static List<String> labels(Container c, List<String> texts)
	{
		// Collects every JLabel text depth-first in component order, appending to the list it is
		// given and returning that same list.
		for (java.awt.Component child : c.getComponents())
		{
			if (child instanceof JLabel)
			{
				texts.add(((JLabel) child).getText());
			}
			if (child instanceof Container)
			{
				labels((Container) child, texts);
			}
		}
		return texts;
	}

	/** Import..., the file chosen in the file chooser; for a .p12, <code>password</code> typed into its dialog. */
	private void importFile(File file, String password)
	{
		Gui.click(w, "Import...");
		Manager.choose(file);
		// A null password means no password dialog is expected, as for a CSI store file.
		if (password != null)
		{
			Window d = Gui.window("DialogImportP12Password");
			Gui.type(d, "existPW", password);
			Gui.click(d, "btnOk");
		}
	}

	/** Export... of <code>name</code> in the format whose radio button is <code>format</code> (null: OK, the CSI store format). */
	private void export(String name, String format, File file)
	{
		Manager.select(w, name);
		Gui.click(w, "Export...");
		Window d = Gui.window("Export certificate");
		// With no format, OK exports in the default CSI store format; otherwise Advanced... opens
		// the format dialog, where the radio button labelled format is chosen.
		if (format == null)
		{
			Gui.click(d, "OK");
		}
		else
		{
			Gui.click(d, "Advanced...");
			Window a = Gui.window("DialogExportFormat");
			Gui.click(a, format);
			Gui.click(a, "btnOk");
		}
		Manager.choose(file);
	}

	@Test
	void listsTheIdentitiesOfTheCsiStore() throws Exception
	{
		Manager.insert(Manager.user(dir, "Alice", PASSWORD), PASSWORD);
		w = Manager.open();
		// Expiry is the certificate's notAfter as dd/MM/yyyy in the default time zone; the whole
		// run of cells must appear, including an empty one, and on failure every row is printed.
		String expires = new SimpleDateFormat("dd/MM/yyyy").format(jdk("Alice").getNotAfter());
		assertTrue(Arrays.stream(Manager.rows(w)).anyMatch(r -> r.contains(" | Alice | Test |  | " + expires + " | Alice | ")),
			String.join("\n", Manager.rows(w)));
	}

	@Test
	void importTakesALegacyP12WithItsPasswordRefusesAWrongOneAndOffersTheConflictAgain() throws Exception
	{
		File p12 = Manager.user(dir, "Bob", PASSWORD);
		w = Manager.open();
		// A wrong password brings an error and leaves Bob out of the store; the password dialog
		// stays open, so the right password is typed into it again.
		importFile(p12, "Wrong-passw0rd");
		assertTrue(Manager.message("CSI - Error", "btnOk").contains("Incorrect password supplied."));
		assertFalse(opens("Bob", PASSWORD));
		Window d = Gui.window("DialogImportP12Password");
		Gui.type(d, "existPW", PASSWORD);
		Gui.click(d, "btnOk");
		assertEquals(DONE, Manager.message("CSI - Information", "btnOk"));
		assertEquals(1, listed("Bob"));
		assertTrue(opens("Bob", PASSWORD));

		// Importing the same file again raises the conflict dialog, which names Bob; OK with its
		// default choice still reports one identity imported, yet listed("Bob") stays 1, so no
		// second row appears.
		importFile(p12, PASSWORD);
		Window conflicts = Gui.window("Resolve certificate conflicts");
		assertTrue(labels(conflicts, new ArrayList<>()).contains("Bob"));
		Gui.click(conflicts, "btnOk");
		assertEquals(DONE, Manager.message("CSI - Information", "btnOk"));
		assertEquals(1, listed("Bob"));
	}

	/** A file of two identities, one already in the store: "Keep old" leaves that one as it was and imports the other. */
	@Test
	void importKeepsTheIdentityTheUserChoseToKeep() throws Exception
	{
		// Frank is stored under PASSWORD, while both.p12 holds Frank's and Grace's identities
		// under other, so the password that opens each key shows which copy ended up in the store.
		String other = "Other-passw0rd!";
		Manager.insert(Manager.user(dir, "Frank", PASSWORD), PASSWORD);
		List both = new ArrayList(new Pkcs12Importer(new File(dir, "Frank.p12").getPath(), PASSWORD).getIdentities());
		both.addAll(new Pkcs12Importer(Manager.user(dir, "Grace", PASSWORD).getPath(), PASSWORD).getIdentities());
		File p12 = new File(dir, "both.p12");
		Pkcs12Exporter.save(p12, other, both);
		w = Manager.open();
		importFile(p12, other);
		Window conflicts = Gui.window("Resolve certificate conflicts");
		Gui.click(conflicts, "Keep old");
		Gui.click(conflicts, "btnOk");
		assertEquals(DONE, Manager.message("CSI - Information", "btnOk"));
		assertEquals(1, listed("Grace"));
		// Frank still opens with PASSWORD, so the old copy was kept; Grace opens with other, the
		// password of the imported file.
		assertTrue(opens("Frank", PASSWORD));
		assertTrue(opens("Grace", other));
	}

	@Test
	void exportWritesTheDerCertificateAndAP12ThatOpensslOpens() throws Exception
	{
		Manager.insert(Manager.user(dir, "Carol", PASSWORD), PASSWORD);
		w = Manager.open();
		File cer = new File(dir, "out.cer");
		// "Certificates only" must write bytes identical to Carol.cer.
		export("Carol", "Certificates only", cer);
		assertTrue(Manager.message("CSI - Information", "btnOk").contains("exported successfully"));
		assertArrayEquals(Pki.read(new File(dir, "Carol.cer")), Pki.read(cer));

		File p12 = new File(dir, "out.p12");
		export("Carol", "PKCS#12", p12);
		// A PKCS#12 export asks for a password; the test types PASSWORD, which openssl then uses
		// to read the file.
		Window d = Gui.window("DialogExportP12Password");
		Gui.type(d, "existPW", PASSWORD);
		Gui.click(d, "btnOk");
		assertTrue(Manager.message("CSI - Information", "btnOk").contains("exported successfully"));
		// openssl unpacks the export into PEM with the key unencrypted (-nodes), turns the
		// certificate back into DER to compare with out.cer, and compares the public key derived
		// from Carol.key with the one derived from the exported key.
		Pki.run(dir, "openssl", "pkcs12", "-in", "out.p12", "-passin", "pass:" + PASSWORD, "-nodes", "-out", "out.pem");
		Pki.run(dir, "openssl", "x509", "-in", "out.pem", "-outform", "DER", "-out", "back.cer");
		assertArrayEquals(Pki.read(cer), Pki.read(new File(dir, "back.cer")));
		assertEquals(Pki.run(dir, "openssl", "pkey", "-in", "Carol.key", "-pubout"), Pki.run(dir, "openssl", "pkey", "-in", "out.pem", "-pubout"));
	}

	@Test
	void exportToACsiStoreFileImportsBackAfterADelete() throws Exception
	{
		Manager.insert(Manager.user(dir, "Dave", PASSWORD), PASSWORD);
		w = Manager.open();
		File store = new File(dir, "Dave.csistore");
		export("Dave", null, store);
		assertTrue(Manager.message("CSI - Information", "btnOk").contains("exported successfully"));

		// No select comes before Delete, so it acts on Dave, still selected from the export.
		Gui.click(w, "Delete");
		Gui.click(Gui.window("CSI - Confirmation"), "btnYes");
		assertEquals(0, listed("Dave"));
		assertFalse(opens("Dave", PASSWORD));

		// No password is asked for; Dave then opens with PASSWORD, so the store file kept the
		// key's own password.
		importFile(store, null);
		assertEquals(DONE, Manager.message("CSI - Information", "btnOk"));
		assertEquals(1, listed("Dave"));
		assertTrue(opens("Dave", PASSWORD));
	}

	@Test
	void viewDetailsShowsTheCertificatesFields() throws Exception
	{
		Manager.insert(Manager.user(dir, "Erin", PASSWORD), PASSWORD);
		w = Manager.open();
		Manager.select(w, "Erin");
		Gui.click(w, "View details");
		Window d = Gui.window("Certificate details");
		List<String> shown = labels(d, new ArrayList<>());
		X509Certificate c = jdk("Erin");
		// 12-hour clock with an AM/PM marker and a literal comma, so a time of 14:05 is expected
		// as "02:05 PM, " followed by the date.
		SimpleDateFormat time = new SimpleDateFormat("hh:mm aa',' dd/MM/yyyy");
		// The serial is expected as upper-case hex, and every value must equal a whole label text.
		for (String field : new String[] { "Erin", "Test", c.getSerialNumber().toString(16).toUpperCase(),
			time.format(c.getNotBefore()), time.format(c.getNotAfter()), "Valid" })
		{
			assertTrue(shown.contains(field), field + " not in " + shown);
		}
		Gui.click(d, "OK");
	}
}
