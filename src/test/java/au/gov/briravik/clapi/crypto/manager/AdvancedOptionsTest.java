/*
 * Drives the management utility's Advanced options window through the Gui and Manager helpers,
 * rereading ~/.csi/config after each save. Each test opens the main window, and advanced() presses
 * Advanced, confirms any expected error messages in order, and finds the options window and its
 * tabs. After each test, the options window is cancelled if still open and the utility is exited.
 * The smart-card test prepares a SoftHSM2 token with softhsm2-util and pkcs11-tool. It then drives
 * the configuration dialogs, each shown on a thread of its own.
 */
package au.gov.briravik.clapi.crypto.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.ModalWindow;
import au.gov.briravik.testutil.Gui;
import au.gov.briravik.testutil.Manager;
import au.gov.briravik.testutil.Pki;

/**
 * The manager's Advanced options: each tab shows the settings of ~/.csi/config, refuses what its code refuses,
 * and OK saves; the smart-card configuration dialogs against a SoftHSM2 token.
 */
class AdvancedOptionsTest
{
	/**
	 * Title of the options window, used to find it after Advanced is pressed.
	 */
	private static final String OPTIONS = "CSI Management_Utility - Advanced Options";
	/**
	 * The main window, opened afresh for each test.
	 */
	private Window w;
	/**
	 * Set by advanced() and left in place, so exit() can cancel it if a test left it open.
	 */
	private Window options;
	private JTabbedPane tabs;

	/**
	 * Runs once for the class, so this file is shared by all tests, and an OK in one test rewrites
	 * it for the next.
	 */
	@BeforeAll
	static void home() throws Exception
	{
		Pki.cleanHome();
		File config = new File(System.getProperty("user.home"), ".csi/config");
		config.getParentFile().mkdirs();
		// server mode asked for with a value that is not the enabling one: it stays off
		Files.writeString(config.toPath(), "ENABLE_SERVER_MODE=true\nPASSWORD_TIMEOUT=7\n");
	}

	@BeforeEach
	void open()
	{
		w = Manager.open();
	}

	/**
	 * Each string is an error text expected, in this order, before the options window appears;
	 * each one is compared and confirmed with OK.
	 */
	private void advanced(String... message)
	{
		Gui.click(w, "Advanced");
		for (String m : message)
		{
			assertEquals(m, Manager.message("CSI - Error", "OK"));
		}
		options = Gui.window(OPTIONS);
		tabs = Gui.first(options, JTabbedPane.class);
	}

	@AfterEach
	void exit() throws Exception
	{
		// Cancel is pressed only when the window is still up; after a successful OK it is already
		// gone.
		if (options != null && options.isShowing())
		{
			Gui.click(options, "Cancel");
		}
		Gui.click(w, "Exit");
		// Waits up to 10 seconds for the thread showing the utility to end, so that the next
		// test's open() starts a new one.
		Manager.shown.join(10000);
	}

	/**
	 * Reads the file anew on each call, so it shows whatever the last OK wrote.
	 */
	private static Properties config() throws Exception
	{
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".csi/config")))
		{
			p.load(in);
		}
		return p;
	}

	private Container tab(String title)
	{
		int i = tabs.indexOfTab(title);
		// Selecting the tab changes Swing state, so it is done on the event thread.
		Gui.onEdt(() -> tabs.setSelectedIndex(i));
		return (Container) tabs.getComponentAt(i);
	}

	/**
	 * Collects depth-first in component order; the fixed indices used below, such as
	 * radios.get(3), depend on this order.
	 */
	private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k))
			{
				found.add(type.cast(k));
			}
			if (k instanceof Container)
			{
				all((Container) k, type, found);
			}
		}
		return found;
	}

	private void ok()
	{
		Gui.click(options, "OK");
		// Waits at most 100 × 50 ms = 5 seconds for the window to close. When a check refuses a
		// value, the window stays up and the caller then reads the error.
		for (int i = 0; i < 100 && options.isShowing(); i++)
		{
			Gui.pause(50);
		}
	}

	@Test
	void onlyTheLocalTabsShowWhileServerModeStaysLocked()
	{
		advanced();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
		{
			titles.add(tabs.getTitleAt(i));
		}
		// No server-mode tab appears, because the config's ENABLE_SERVER_MODE value did not enable
		// it.
		assertEquals(List.of("Certificate Stores", "Logging", "Timeouts", "About"), titles);
		Gui.click(options, "Help");
		Window help = Gui.window("CSI help");
		// Help shows the text for the selected tab, here the first one.
		assertTrue(Gui.first(help, JTextPane.class).getText().contains("This tab chooses the certificate stores"));
		Gui.click(help, "Close");
	}

	@Test
	void storesTabRefusesTheSmartCardStoreOffWindows() throws Exception
	{
		// a smart-card store switched on in the settings is refused here, as off Windows its check refuses it
		CsiPreferences.getInstance().setUsePkcs11Store(true);
		// The refusal is raised while the window opens, before the options window can be found.
		advanced("PKCS#11 store can only be used with Windows operating systems.");
		Container stores = tab("Certificate Stores");
		List<JRadioButton> radios = all(stores, JRadioButton.class, new ArrayList<>());
		// The fourth radio button is the one selected once the smart-card store is refused, and
		// the first is disabled.
		assertTrue(radios.get(3).isSelected());
		assertFalse(radios.get(0).isEnabled());
		// The click is queued, not waited for, because it opens a modal error message that must be
		// answered first.
		SwingUtilities.invokeLater(radios.get(2)::doClick);
		assertEquals("PKCS#11 store can only be used with Windows operating systems.", Manager.message("CSI - Error", "OK"));
		Gui.pause(300);
		// After the refusal, the selection returns to the fourth button.
		assertTrue(radios.get(3).isSelected());
		assertFalse(Gui.find(stores, "Choose...", JButton.class).isEnabled());
		ok();
		assertFalse(options.isShowing());
		// The refused store is saved as switched off.
		assertEquals("false", config().getProperty("USE_PKCS11_STORE"));
	}

	@Test
	void loggingTabRefusesAMissingFolderAndSavesLevelAndFolder() throws Exception
	{
		advanced();
		Container logging = tab("Logging");
		JComboBox<?> level = Gui.first(logging, JComboBox.class);
		JTextField location = Gui.first(logging, JTextField.class);
		// The level starts at index 1; the test later selects index 4 and reads back "5" in
		// LOG_LEVEL.
		assertEquals(1, level.getSelectedIndex());
		assertEquals(new File(System.getProperty("user.home"), ".csi/logs").getAbsolutePath(), location.getText());

		// A child of a test folder that is never created, so the logging-folder check refuses it.
		File missing = new File(Pki.dir("logs"), "missing");
		Gui.click(options, "Browse...");
		Manager.choose(missing);
		// The pause gives the chosen folder time to reach the location field before OK is pressed.
		Gui.pause(300);
		ok();
		assertEquals("The selected logging directory is not valid.", Manager.message("CSI - Error", "OK"));
		// After a refusal, the window stays open for another choice.
		assertTrue(options.isShowing());

		File folder = Pki.dir("logs");
		Gui.click(options, "Browse...");
		Manager.choose(folder);
		Gui.onEdt(() -> level.setSelectedIndex(4));
		Gui.pause(300);
		ok();
		assertFalse(options.isShowing());
		assertEquals("5", config().getProperty("LOG_LEVEL"));
		assertEquals(folder.getAbsolutePath(), config().getProperty("LOG_LOCATION"));
	}

	@Test
	void timeoutsTabReplacesAnUnlistedValueAndSaves() throws Exception
	{
		advanced();
		// The first combo holds the password timeout and the second holds
		// AUTH_SIGN_CONFIRM_SUPRESSION_TIMEOUT, matched by the values saved below.
		List<JComboBox> combos = all(tab("Timeouts"), JComboBox.class, new ArrayList<>());
		// PASSWORD_TIMEOUT=7 is not one of the choices: the default (5 minutes) shows instead
		assertEquals("  5 minutes", combos.get(0).getSelectedItem());
		assertEquals("  1 hour", combos.get(1).getSelectedItem());
		Gui.onEdt(() -> {
			// Items carry two leading spaces and must match exactly, or setSelectedItem leaves the
			// selection unchanged.
			combos.get(0).setSelectedItem("  2 hours");
			combos.get(1).setSelectedItem("  Do not hide");
		});
		ok();
		// "  2 hours" is saved as 120 and "  Do not hide" as 0.
		assertEquals("120", config().getProperty("PASSWORD_TIMEOUT"));
		assertEquals("0", config().getProperty("AUTH_SIGN_CONFIRM_SUPRESSION_TIMEOUT"));
	}

	@Test
	void aboutTabShowsTheVersionAndCancelDropsWhatOkSaves() throws Exception
	{
		advanced();
		Container about = tab("About");
		List<String> shown = new ArrayList<>();
		all(about, JLabel.class, new ArrayList<>()).forEach(l -> shown.add(l.getText()));
		// Compares against the running JVM's java.version, so the label must show it.
		assertTrue(shown.containsAll(List.of("Version 3.1.17", "(using Java " + System.getProperty("java.version") + ")")),
			shown.toString());
		JCheckBox startup = Gui.first(about, JCheckBox.class);
		assertTrue(startup.isSelected());
		Gui.onEdt(startup::doClick);
		Gui.click(options, "Cancel");
		Gui.pause(300);
		// Cancel wrote nothing, so the key is still absent from the file.
		assertEquals(null, config().getProperty("SHOW_MANAGEMENT_UTILITY_WARNING"));

		// Reopening shows the box selected again, which proves Cancel dropped the click.
		advanced();
		startup = Gui.first(tab("About"), JCheckBox.class);
		assertTrue(startup.isSelected());
		Gui.onEdt(startup::doClick);
		ok();
		// OK stores the cleared box as "false".
		assertEquals("false", config().getProperty("SHOW_MANAGEMENT_UTILITY_WARNING"));
	}

	/** The dialog titled <code>title</code> that holds a button <code>button</code>. */
	private static Window dialog(String title, String button)
	{
		// The button is matched as well as the title because two different dialogs here share the
		// title "Smart card configuration".
		return Gui.window(x -> x instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) x).getTitle())
			&& Gui.find(x, button, JButton.class) != null);
	}

	/** Shows a (modal) dialog on a thread of its own, which ends when the dialog closes. */
	private static Thread show(Supplier<ModalWindow> dialog)
	{
		// setVisible blocks on a modal dialog, so joining this thread waits until the dialog
		// closes.
		Thread t = new Thread(() -> dialog.get().setVisible(true));
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void smartCardConfigurationFindsATokenThroughAnAddedLibraryFile() throws Exception
	{
		// a SoftHSM2 token holding an RSA key and its certificate (Surefire points SOFTHSM2_CONF at target/)
		String module = "/usr/lib/softhsm/libsofthsm2.so";
		String pin = "123456";
		File dir = Pki.dir("card");
		File tokens = new File(dir, "tokens");
		tokens.mkdirs();
		// Points SoftHSM2 at a new token folder, so the token created below is the only one.
		Files.writeString(new File(System.getenv("SOFTHSM2_CONF")).toPath(),
			"directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n");
		// --free puts the token in the first free slot; the test later finds it by the label "CSI
		// Card".
		Pki.run(dir, "softhsm2-util", "--init-token", "--free", "--label", "CSI Card", "--so-pin", "87654321", "--pin", pin);
		Manager.user(dir, "card", "pw");
		// The key and certificate are stored under the same ID 01, so the token pairs them.
		for (String[] o : new String[][] {{"card.key", "privkey"}, {"card.cer", "cert"}})
		{
			Pki.run(dir, "pkcs11-tool", "--module", module, "--login", "--pin", pin, "--token-label", "CSI Card",
				"--write-object", o[0], "--type", o[1], "--id", "01");
		}

		// the store tab's Choose... opens these on Windows only (see above), so they are opened here as it does
		SmartCardConfigDialog[] card = new SmartCardConfigDialog[1];
		Thread shown = show(() -> card[0] = new SmartCardConfigDialog());
		// The first dialog is the one with Advanced...; the chooser that follows is the one with
		// Library files.
		Gui.click(dialog("Smart card configuration", "Advanced..."), "Advanced...");
		Window chooser = dialog("Smart card configuration", "Library files");
		// Before a library file is added, the chooser shows only its notice that there are no
		// valid configurations.
		assertTrue(all(chooser, JLabel.class, new ArrayList<>()).stream()
			.anyMatch(l -> l.isShowing() && l.getText().startsWith("(No valid smart card configurations")));
		Gui.click(chooser, "Library files");
		Window files = Gui.window("PKCS#11 library file management");
		Gui.click(files, "Add");
		Window add = Gui.window("Add new interface file");
		// Text is set on the event thread because the field belongs to a showing dialog.
		Gui.onEdt(() -> Gui.first(add, JTextField.class).setText(module));
		Gui.click(add, "OK");
		Gui.pause(300);
		// The added path is the first entry in the library list.
		assertEquals(module, Gui.first(files, JList.class).getModel().getElementAt(0));
		Gui.click(files, "OK");

		JTable table = null;
		int row = -1;
		// Polls up to 100 times at 50 ms for the token table to show. Column 3 of a row must read
		// "CSI Card", and the last matching row is kept.
		for (int i = 0; i < 100 && row < 0; i++, Gui.pause(50))
		{
			table = Gui.first(chooser, JTable.class);
			for (int r = 0; table != null && table.isShowing() && r < table.getRowCount(); r++)
			{
				row = "CSI Card".equals(table.getValueAt(r, 3)) ? r : row;
			}
		}
		assertTrue(row >= 0, "the token is not listed");
		// These are final copies of the loop variables, which the lambda on the next line needs.
		int selected = row;
		JTable tokensTable = table;
		Gui.onEdt(() -> tokensTable.setRowSelectionInterval(selected, selected));
		Gui.click(chooser, "OK");
		shown.join(10000);
		// Closing the chooser with OK saved the added library path.
		assertEquals(module, config().getProperty("PKCS11_POSSIBLE_DLLS"));
		assertTrue(card[0].configured);
		// The entry is the module path followed by two more colon-separated fields, here "SoftHSM
		// project" and "SoftHSM v2".
		assertEquals(module + ":SoftHSM project:SoftHSM v2", card[0].pkcs11Modules[0]);

		// automatic configuration with the token's PIN: a wrong PIN is reported, the right one configures it
		shown = show(() -> card[0] = new SmartCardConfigDialog());
		// Once a configuration exists, the new dialog offers a PIN field and OK for automatic
		// configuration.
		Window auto = dialog("Smart card configuration", "Advanced...");
		Gui.onEdt(() -> Gui.first(auto, JPasswordField.class).setText("000000"));
		Gui.click(auto, "OK");
		// A wrong PIN gives a warning and leaves the dialog open for another try.
		assertTrue(Manager.message("CSI - Warning", "OK").contains("Please check your password and try again."));
		Gui.onEdt(() -> Gui.first(auto, JPasswordField.class).setText(pin));
		Gui.click(auto, "OK");
		assertTrue(Manager.message("CSI - Information", "OK").startsWith("Automatic configuration successful for SoftHSM project SoftHSM v2."));
		// The dialog's thread ends only after the success message is confirmed.
		shown.join(10000);
		assertTrue(card[0].configured);
		assertEquals(module + ":SoftHSM project:SoftHSM v2", card[0].pkcs11Modules[0]);
	}
}
