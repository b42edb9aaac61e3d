/*
 * Drives the certificate manager window through its Change password, Set default, Delete, Search,
 * Show all, Refresh and Help actions, and checks each effect in the dialogs it raises, in the
 * ~/.csi/config settings and in the CSI store itself. Each test uses open to insert its identities
 * into the store and then show the window, which it keeps in w. After every test, exit presses
 * Exit and waits up to ten seconds for Manager.shown to end, so the next test starts with a fresh
 * window. Pki.cleanHome runs once before all the tests, so the store and the settings carry over
 * from one test to the next.
 */
package au.gov.briravik.clapi.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Manager;
import au.gov.briravik.testutil.Pki;

/**
 * The manager's buttons and its Help, pressed in the real window on identities of the CSI store.
 */
class CsiManagerActionsTest
{
	/**
	 * Password of every identity the tests insert; the change-password test ends by setting
	 * Alice's key back to it.
	 */
	private static final String PASSWORD = "Passw0rd!";
	/**
	 * Folder the identity files are made in; home sets it once and every test shares it.
	 */
	private static File dir;
	/**
	 * Window of the running test, closed by exit through its Exit button.
	 */
	private Window w;

	@BeforeAll
	static void home()
	{
		Pki.cleanHome();
		dir = Pki.dir("actions");
	}

	@AfterEach
	void exit() throws Exception
	{
		Gui.click(w, "Exit");
		Manager.shown.join(10000);
	}

	/**
	 * Inserts one identity per name before the window opens, so the list shows them at start; with
	 * no names the window opens over whatever the store already holds.
	 */
	private Window open(String... names) throws Exception
	{
		for (String name : names)
		{
			Manager.insert(Manager.user(dir, name, PASSWORD), PASSWORD);
		}
		return w = Manager.open();
	}

	/** Opens Change password on <code>name</code>, fills its three fields and presses OK. */
	private void changePassword(String name, String current, String next, String confirm)
	{
		Manager.select(w, name);
		Gui.click(w, "Change password...");
		Window d = Gui.window("DialogChangePassword");
		Gui.type(d, "existPW", current);
		Gui.type(d, "newPW", next);
		Gui.type(d, "confirmPW", confirm);
		Gui.click(d, "btnOk");
	}

	private static boolean listed(Window w, String name)
	{
		// True when any row's text contains the name anywhere, so "Bob" would also match a row of
		// "Bobby".
		return Arrays.stream(Manager.rows(w)).anyMatch(r -> r.contains(name));
	}

	private static Properties config() throws Exception
	{
		// Reads the saved settings again on every call, so a test sees what the last action wrote
		// to ~/.csi/config.
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".csi/config")))
		{
			p.load(in);
		}
		return p;
	}

	/** The text field a label of the window names (the label's labelFor), or the one with the tool tip. */
	private static JTextField field(Window w, String labelOrTip)
	{
		// The one-element array carries the result out of the lambda, which cannot assign a local;
		// the search runs on the Swing event thread, and found[0] is read after Gui.onEdt returns.
		JTextField[] found = new JTextField[1];
		Gui.onEdt(() -> found[0] = search(w, labelOrTip));
		return found[0];
	}

	private static JTextField search(java.awt.Container c, String text)
	{
		// Depth-first and in component order, so the first match wins: a label whose text equals
		// exactly and whose labelFor is a JTextField, or else a field with that exact tool tip;
		// the trailing space in "Subject: " must therefore match; null when nothing matches.
		for (java.awt.Component k : c.getComponents())
		{
			if (k instanceof JLabel && text.equals(((JLabel) k).getText()) && ((JLabel) k).getLabelFor() instanceof JTextField)
			{
				return (JTextField) ((JLabel) k).getLabelFor();
			}
			if (k instanceof JTextField && text.equals(((JTextField) k).getToolTipText()))
			{
				return (JTextField) k;
			}
			JTextField f = k instanceof java.awt.Container ? search((java.awt.Container) k, text) : null;
			if (f != null)
			{
				return f;
			}
		}
		return null;
	}

	@Test
	void changePasswordRefusesPolicyViolationsAndTheNewPasswordOpensTheKey() throws Exception
	{
		// A wrong current password is refused first; the dialog stays open after each error, so
		// the rest of the test types into that same window d.
		open("Alice");
		changePassword("Alice", "Wr0ngPassword", "NewPassw0rd!", "NewPassw0rd!");
		assertTrue(Manager.message("CSI - Error", "OK").contains("Incorrect password supplied."));
		Window d = Gui.window("DialogChangePassword");
		// Each row holds the new password, its confirmation and the expected error: a weak
		// password, a mismatch, and empty fields; the error text also serves as the assertion's
		// failure message.
		for (String[] bad : new String[][] {{"weakpass", "weakpass", "The new password is not suitable."},
			{"NewPassw0rd!", "NewPassw0rd?", "Passwords do not match."}, {"", "", "A new password has not been entered."}})
		{
			Gui.type(d, "existPW", PASSWORD);
			Gui.type(d, "newPW", bad[0]);
			Gui.type(d, "confirmPW", bad[1]);
			Gui.click(d, "btnOk");
			assertTrue(Manager.message("CSI - Error", "OK").contains(bad[2]), bad[2]);
		}
		Gui.type(d, "existPW", PASSWORD);
		Gui.type(d, "newPW", "NewPassw0rd!");
		Gui.type(d, "confirmPW", "NewPassw0rd!");
		Gui.click(d, "btnOk");
		assertEquals("Password successfully changed.", Manager.message("CSI - Information", "OK"));

		// the old password no longer opens the key, the new one does (changing it back)
		changePassword("Alice", PASSWORD, "Th1rdPassword", "Th1rdPassword");
		// PASSWORD is refused now, which shows the first change reached the stored key.
		assertTrue(Manager.message("CSI - Error", "OK").contains("Incorrect password supplied."));
		// The refused dialog is still open and must be cancelled before changePassword can open a
		// new one.
		Gui.click(Gui.window("DialogChangePassword"), "btnCancel");
		// Restores PASSWORD, which also proves the new password unlocks the key.
		changePassword("Alice", "NewPassw0rd!", PASSWORD, PASSWORD);
		assertEquals("Password successfully changed.", Manager.message("CSI - Information", "OK"));
	}

	@Test
	void deleteRemovesTheRowTheStoreEntryAndTheDefault() throws Exception
	{
		open("Bob");
		// Making Bob the default first means the delete must also clear the saved default; a value
		// starting with "null" is what an unset default looks like.
		Manager.select(w, "Bob");
		Gui.click(w, "Set default");
		Gui.pause(500);
		assertFalse(config().getProperty("AUTHENTICATION_CERTIFICATE").startsWith("null"));

		// Answering No must leave the row in place; each pause gives the window time to update
		// before the list is read.
		Gui.click(w, "Delete");
		Manager.message("CSI - Confirmation", "No");
		Gui.pause(500);
		assertTrue(listed(w, "Bob"));
		Gui.click(w, "Delete");
		Manager.message("CSI - Confirmation", "Yes");
		Gui.pause(500);
		assertFalse(listed(w, "Bob"));
		// Checks the store directly, not only the window's list.
		CertificateCollection all = CertificateStore.getInstance().getCertificates();
		for (int i = 0; i < all.size(); i++)
		{
			assertFalse(all.getCertificate(i).getSubjectCommonName().equals("Bob"), "Bob is still in the store");
		}
		// Deleting the default identity resets the setting to "null,null" and empties the Subject
		// field.
		assertEquals("null,null", config().getProperty("AUTHENTICATION_CERTIFICATE"));
		assertEquals("", field(w, "Subject: ").getText());
	}

	@Test
	void setDefaultSearchShowAllAndRefresh() throws Exception
	{
		// Two identities, so a search can be seen to leave one of them out.
		open("Carol", "Dave");
		Manager.select(w, "Carol");
		Gui.click(w, "Set default");
		Gui.pause(500);
		// the setting names the certificate by the SHA-1 of its to-be-signed part
		X509Certificate carol = (X509Certificate) CertificateFactory.getInstance("X.509")
			.generateCertificate(new FileInputStream(new File(dir, "Carol.cer")));
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(carol.getTBSCertificate());
		String saved = config().getProperty("AUTHENTICATION_CERTIFICATE");
		// Only the part after the comma, the Base64 of that digest, is checked.
		assertTrue(saved.endsWith("," + Base64.getEncoder().encodeToString(sha1)), saved);
		assertTrue(field(w, "Subject: ").getText().contains("Carol"));

		JTextField search = field(w, "Search term to filter certificates by");
		// The text is set on the event thread; the lower-case term must still find Carol, so the
		// test expects the search to ignore case.
		Gui.onEdt(() -> search.setText("carol"));
		Gui.click(w, "Search");
		Gui.pause(500);
		assertTrue(listed(w, "Carol"));
		assertFalse(listed(w, "Dave"));
		Gui.onEdt(() -> search.setText("nobody"));
		Gui.click(w, "Search");
		// A search with no match raises an information message.
		assertEquals("No matching digital certificates found.", Manager.message("CSI - Information", "OK"));
		Gui.click(w, "Show all");
		Gui.pause(500);
		assertTrue(listed(w, "Carol") && listed(w, "Dave"));
		// Show all also clears the search term.
		assertEquals("", search.getText());

		// an identity put into the store while the window is open shows after Refresh
		Manager.insert(Manager.user(dir, "Erin", PASSWORD), PASSWORD);
		// Erin was inserted while the window was open, so it is not listed until Refresh reloads
		// the store.
		assertFalse(listed(w, "Erin"));
		Gui.click(w, "Refresh");
		Gui.pause(500);
		assertTrue(listed(w, "Erin"));
	}

	@Test
	void helpOpensTheManagerPage() throws Exception
	{
		// Help needs neither a selection nor any identity in the store.
		open();
		Gui.click(w, "Help");
		Window help = Gui.window("CSI help");
		// The page text is taken from the first JTextPane in the help window.
		String text = Gui.first(help, JTextPane.class).getText();
		assertTrue(text.contains("The management utility lists the certificates"), text);
		Gui.click(help, "Close");
	}
}
