/*
 * Asks the user for a password in a modal window and hands it back as a char array.
 * requestPassword builds the dialog for a purpose and an optional certificate, shows it, and after
 * setVisible returns reads the result through hasModalDialogOpen. OK, Enter in the password field
 * and Cancel go through handleCommand, which records whether the entry was cancelled and hides the
 * window. Details and Help open further windows and leave the dialog showing.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.CertDetailsGui;
import au.gov.briravik.common.utils.HelpViewer;
import au.gov.briravik.common.utils.AppIcon;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.ModalWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog asking for the password of a certificate.
 */
final class PasswordDialog extends ModalWindow
{
	private JPasswordField passwordField = null;
	/**
	 * Starts true, so a window closed by any means other than OK yields a null password.
	 */
	private boolean cancelled = true;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JButton detailsButton = null;
	private JButton helpButton = null;
	private CsiCertificate certificate;
	private JLabel statusLabel = new JLabel(" ");
	private boolean busy = false;

	private PasswordDialog(String msg, CsiCertificate certificate)
	{
		// The superclass gets the purpose message; msg is then replaced by a prompt naming the
		// certificate's subject when there is one.
		super(msg);
		this.certificate = certificate;
		if (certificate != null)
			msg = "Please enter the password for " + certificate.getSubjectCommonName() + ".";

		JPanel innerPanel;
		JPanel outerPanel;
		Component label;
		Component authButton;
		outerPanel = new JPanel(new FlowLayout());
		innerPanel = new JPanel(new FlowLayout());
		label = new JLabel(msg);
		((JLabel) label).setBorder(new EmptyBorder(10, 10, 10, 0));
		this.passwordField = new JPasswordField();
		this.passwordField.setColumns(35);
		// Enter in the password field acts as OK on every platform, whatever the default button.
		this.passwordField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				handleCommand("OK_PRESSED");
			}
		});
		((JLabel) label).setLabelFor(this.passwordField);
		this.okButton = new JButton("OK");
		this.okButton.setToolTipText("Enter password");
		this.cancelButton = new JButton("Cancel");
		this.cancelButton.setToolTipText("Cancel current operation");
		this.detailsButton = new JButton("Details...");
		this.detailsButton.setToolTipText("Show certificate details");
		this.helpButton = new JButton("Help");
		this.helpButton.setToolTipText("Show help information");
		AppIcon ai = AppIcon.PADLOCK_ICON;
		authButton = new JLabel(ai, SwingConstants.CENTER);

		ActionListener listener;
		// One listener for all four buttons; the action commands set below choose the branch in
		// handleCommand.
		listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String command = e.getActionCommand();
				handleCommand(command);
			}
		};

		this.passwordField.setName("txtPassword");
		this.okButton.setName("btnOk");
		this.cancelButton.setName("btnCancel");
		this.detailsButton.setName("btnCertDetails");
		this.helpButton.setName("btnPasswordDialogHelp");
		this.okButton.setActionCommand("OK_PRESSED");
		this.okButton.setMnemonic(KeyEvent.VK_O);
		this.cancelButton.setActionCommand("CANCEL_PRESSED");
		this.cancelButton.setMnemonic(KeyEvent.VK_C);
		this.detailsButton.setActionCommand("DETAILS_PRESSED");
		this.detailsButton.setMnemonic(KeyEvent.VK_D);
		this.helpButton.setActionCommand("HELP_PRESSED");
		this.helpButton.setMnemonic(KeyEvent.VK_H);
		this.okButton.addActionListener(listener);
		this.cancelButton.addActionListener(listener);
		this.detailsButton.addActionListener(listener);
		this.helpButton.addActionListener(listener);
		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new BoxLayout(middlePanel, BoxLayout.Y_AXIS));
		middlePanel.add(this.passwordField);
		middlePanel.add(this.statusLabel);
		innerPanel.add(this.okButton);
		innerPanel.add(this.cancelButton);
		//Only add the details button if there is a certificate to show.
		if (this.certificate != null)
			innerPanel.add(this.detailsButton);
		// Help is left out when server mode is enabled.
		if (!CsiPreferences.getInstance().isServerModeEnabled())
			innerPanel.add(this.helpButton);
		outerPanel.add(authButton);
		outerPanel.add(middlePanel);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(label, BorderLayout.NORTH);
		this.getContentPane().add(outerPanel, BorderLayout.CENTER);
		this.getContentPane().add(innerPanel, BorderLayout.SOUTH);
		// The default button is set only off Windows; on Windows, Enter still works from the
		// password field through its own listener.
		if (!CsiPreferences.isWindows())
			this.getRootPane2().setDefaultButton(this.okButton);
		this.setName("Password_Dialog");
	}

	private void handleCommand(String cmdName)
	{
		// OK and Cancel fall through to hide the dialog, which lets requestPassword continue;
		// Details and Help return early and the dialog stays up.
		if (cmdName.equals("OK_PRESSED"))
		{
			this.cancelled = false;
		}
		else
		{
			if (cmdName.equals("CANCEL_PRESSED"))
			{
				this.cancelled = true;
			}
			else
			{
				if (cmdName.equals("DETAILS_PRESSED"))
				{
					if (this.certificate == null)
						return;
					// Predefined cursor 3 is the wait cursor and 0 the default one, shown while
					// the details window is built.
					this.setCursor(Cursor.getPredefinedCursor(3));
					ModalWindow dialog = new CertDetailsGui(ModalWindow.findDefaultFrame(), certificate, true);

					this.setCursor(Cursor.getPredefinedCursor(0));
					dialog.setVisible(true);
					return;
				}
				else if (cmdName.equals("HELP_PRESSED"))
				{
					this.setCursor(Cursor.getPredefinedCursor(3));
					HelpViewer hv = HelpViewer.getInstance(this.window);
					this.setCursor(Cursor.getPredefinedCursor(0));
					hv.showPage(PasswordDialog.class.getResource("/au/gov/briravik/helppages/PasswordEntry.htm"));
					return;
				}
				else
				{
					String errMsg = "The command name can only be OK_PRESSED "
									+ "or CANCEL_PRESSED or DETAILS_PRESSED. The command named passed was " + cmdName;
					Logs.log(CsiLogCategory.USER_INTERFACE, errMsg);
					throw new IllegalArgumentException(errMsg);
				}
			}
		}
		this.setVisible(false);
	}

	private char[] hasModalDialogOpen()
	{
		// The typed characters are returned only when OK was pressed, else null; the field
		// reference is then dropped so the dialog no longer holds it.
		char[] passwordChars = null;
		if (!this.cancelled)
			passwordChars = this.passwordField.getPassword();
		this.passwordField = null;
		return passwordChars;
	}

	/**
	 * Request a password from the user.
	 *
	 * @return the entered password, or null if the dialog was cancelled
	 */
	static char[] requestPassword(PasswordPurpose purpose, CsiCertificate certificate)
	{
		PasswordDialog pd = new PasswordDialog(purpose.message, certificate);
		pd.pack();
		pd.setResizable(false);
		pd.center();
		// The password is read once setVisible returns; the dialog is then disposed whatever the
		// outcome, and the caller owns the returned array.
		pd.setVisible(true);
		char[] pwd = pd.hasModalDialogOpen();
		pd.setVisible(false);
		pd.dispose();
		return pwd;
	}
}
