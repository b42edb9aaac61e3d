package au.gov.briravik.testutil;

import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import au.gov.briravik.clapi.crypto.CsiManager;
import au.gov.briravik.clapi.crypto.InsertIdentity;
import au.gov.briravik.clapi.pkcs12.Pkcs12Importer;
import au.gov.briravik.common.CertSelectTable;
import au.gov.briravik.common.utils.UiSmokeTest;

/**
 * Drives the certificate manager (clapi.crypto.CsiManager) the way a user does: its window, its table, the file
 * choosers and the message boxes it opens.
 */
public final class Manager
{
	/** The thread the manager's (modal) show() runs on; it ends when the window closes. */
	public static Thread shown;

	private Manager()
	{
	}

	/**
	 * A legacy PKCS#12 file (Pki.identity) of a user certificate: the manager lists only user certificates, and
	 * openssl's default certificate is a CA one.
	 */
	public static File user(File dir, String name, String password)
	{
		return Pki.identity(dir, name, password, "basicConstraints=CA:FALSE");
	}

	/** Puts the identities of a PKCS#12 file into the CSI store (~/.csi/csistore), protected by the same password. */
	public static void insert(File p12, String password) throws Exception
	{
		InsertIdentity.insert(new Pkcs12Importer(p12.getPath(), password).getIdentities(), password);
	}

	/** Starts the manager as its main does, on a thread of its own (show() is modal); returns it once its table shows. */
	public static Window open()
	{
		shown = new Thread(() -> {
			UiSmokeTest.applySystemLookAndFeel();
			new CsiManager().show();
		}, "manager");
		shown.setDaemon(true);
		shown.start();
		Window w = Gui.window("Management_Utility");
		table(w);
		return w;
	}

	/** The certificate table of the manager window, once it is showing. */
	public static JTable table(Window w)
	{
		for (int i = 0; i < 400; i++)
		{
			JTable t = Gui.first(w, CertSelectTable.class);
			if (t != null && t.isShowing())
			{
				return t;
			}
			Gui.pause(50);
		}
		throw new AssertionError("the manager shows no certificate table");
	}

	/** The table's rows as the user sees them: the cell texts of each row, joined by " | ". */
	public static String[] rows(Window w)
	{
		JTable t = table(w);
		String[][] rows = new String[1][];
		Gui.onEdt(() -> {
			rows[0] = new String[t.getRowCount()];
			for (int r = 0; r < rows[0].length; r++)
			{
				StringBuilder b = new StringBuilder();
				for (int c = 0; c < t.getColumnCount(); c++)
				{
					Object v = t.getValueAt(r, c);
					String text = v instanceof JLabel ? ((JLabel) v).getText()
						: v instanceof AbstractButton ? ((AbstractButton) v).getText() : String.valueOf(v);
					b.append(c > 0 ? " | " : "").append(text == null ? "" : text);
				}
				rows[0][r] = b.toString();
			}
		});
		return rows[0];
	}

	/** Selects the row whose text contains <code>text</code>, as a click on it does. */
	public static void select(Window w, String text)
	{
		String[] rows = rows(w);
		for (int r = 0; r < rows.length; r++)
		{
			if (rows[r].contains(text))
			{
				int row = r;
				JTable t = table(w);
				Gui.onEdt(() -> t.setRowSelectionInterval(row, row));
				return;
			}
		}
		throw new AssertionError("no row with " + text + " among " + String.join("\n", rows));
	}

	/** Waits for a file chooser, types the path of <code>file</code> into its name field and presses its approve button. */
	public static void choose(File file)
	{
		Window w = Gui.window(x -> Gui.first(x, JFileChooser.class) != null);
		JFileChooser chooser = Gui.first(w, JFileChooser.class);
		JTextComponent name = Gui.first(chooser, JTextComponent.class);
		Gui.onEdt(() -> name.setText(file.getAbsolutePath()));
		Gui.click(w, chooser.getUI().getApproveButtonText(chooser));
	}

	/** Waits for a message box titled <code>title</code>, presses <code>button</code> and returns its message text. */
	public static String message(String title, String button)
	{
		Window w = Gui.window(title);
		Object m = Gui.first(w, JOptionPane.class).getMessage();
		Gui.click(w, button);
		return m instanceof JLabel ? ((JLabel) m).getText() : String.valueOf(m);
	}
}
