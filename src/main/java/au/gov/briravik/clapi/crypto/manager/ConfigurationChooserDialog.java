package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.PKCS11Exception;
import au.gov.briravik.clapi.crypto.PKCS11Module;
import au.gov.briravik.clapi.crypto.PKCS11Slot;
import au.gov.briravik.clapi.crypto.PKCS11TokenInfo;
import au.gov.briravik.clapi.crypto.Pkcs11Token;
import au.gov.briravik.clapi.crypto.TokenStoreException;
import au.gov.briravik.clapi.crypto.UserCancelledSignatureException;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.ModalWindow;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for choosing among the smart card configurations detected on the system.  The dialog displays 
 * the PKCS#11 tokens found through the registered library interface files and allows them to be tested.
 */
final class ConfigurationChooserDialog extends ModalWindow implements ActionListener {
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton testButton;
	private JButton libraryButton;
	private JButton refreshButton;
	private JButton cancelButton;
	private ReadOnlyTextArea messageLabel;
	private TokenTableModel tableModel;
	private JPanel emptyPanel;
	private JTable table;
	private JScrollPane tableScrollPane;

	/** If false, a valid selection was made from the dialog.  If true, the cancel button was chosen. */
	public boolean cancelled;

	/**
	 * cancelled starts true, so closing the window any way other than OK reads as a cancellation.
	 * Only confirmSelection clears it.
	 */
	ConfigurationChooserDialog() {
		super("Smart card configuration");
		buttonPanel = new JPanel();
		okButton = new JButton();
		testButton = new JButton();
		libraryButton = new JButton();
		refreshButton = new JButton();
		cancelButton = new JButton();
		cancelled = true;

		// initComponents must run first because refreshTable uses tableModel, table,
		// tableScrollPane and emptyPanel. No row is selected yet, so updateButtons leaves OK and
		// Test disabled.
		this.initComponents();
		this.refreshTable();
		updateButtons(true);
	}

	private void initComponents() {
		okButton.setText("OK");
		okButton.setMnemonic('O');
		okButton.setToolTipText("Update configuration settings");

		testButton.setText("Test configuration");
		testButton.setMnemonic('T');
		testButton.setToolTipText("Run a test on the selected configuration");

		libraryButton.setText("Library files");
		libraryButton.setMnemonic('L');
		libraryButton.setToolTipText("Manage PKCS#11 interface library files");

		refreshButton.setText("Refresh list");
		refreshButton.setMnemonic('R');
		refreshButton.setToolTipText("Refresh the configuration list");

		cancelButton.setText("Cancel");
		cancelButton.setMnemonic('C');
		cancelButton.setToolTipText("Cancel configuration selection");

		messageLabel = new ReadOnlyTextArea("The following smart card configurations have been detected by the CSI.  "
				+ "Please select the entry that best corresponds to your equipment and uses the PKCS#11 library interface file "
				+ "recommended by your smart card supplier.\n\n"
				+ "Note: It is recommended that only one configuration be selected for each type of smart card in use.");

		messageLabel.setBorder(new EmptyBorder(15, 10, 15, 10));

		tableModel = new TokenTableModel();
		// Reporting that the table does not manage focus lets Tab move focus out to the buttons
		// instead of being kept inside the table.
		table = new JTable(tableModel) {
			public boolean isManagingFocus() {return false;}
		};

		// Whole rows are selected. The default JTable mode allows several rows at once, and both
		// getSelectedIdentifiers and testSelectedConfigurations handle each selected row.
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		table.setRowHeight(20);

		tableScrollPane = new JScrollPane();
		tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// refreshTable later swaps the viewport content between this table and emptyPanel,
		// depending on whether any rows were found.
		tableScrollPane.getViewport().add(table);
		tableScrollPane.setBorder(new EmptyBorder(10, 10, 10, 10));

		// The bracket opens on the first label and closes on the third. GridLayout(0, 1) stacks
		// the three labels in one column so they read as a single message.
		JLabel emptyLabel1 = new JLabel("(No valid smart card configurations could be detected.",
				SwingConstants.CENTER);
		JLabel emptyLabel2 = new JLabel("Ensure that the card is in the reader and that any required",
				SwingConstants.CENTER);
		JLabel emptyLabel3 = new JLabel("smart card software has been installed, and refresh the list).",
				SwingConstants.CENTER);
		JPanel continuousEmptyLabel = new JPanel(new GridLayout(0, 1));
		continuousEmptyLabel.add(emptyLabel1);
		continuousEmptyLabel.add(emptyLabel2);
		continuousEmptyLabel.add(emptyLabel3);
		emptyPanel = new JPanel(new BorderLayout());
		emptyPanel.add(continuousEmptyLabel, BorderLayout.NORTH);
		emptyPanel.setBorder(new EmptyBorder(10, 0, 20, 0));

		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(testButton);
		buttonPanel.add(libraryButton);
		buttonPanel.add(refreshButton);
		buttonPanel.add(cancelButton);

		JPanel continuousPanel = new JPanel(new BorderLayout());
		continuousPanel.add(messageLabel, BorderLayout.NORTH);
		continuousPanel.add(tableScrollPane, BorderLayout.CENTER);
		continuousPanel.add(buttonPanel, BorderLayout.SOUTH);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(continuousPanel, BorderLayout.CENTER);

		pack();
		// The fixed starting size replaces the packed size.
		this.setSize(580, 360);
		minWidth = 510;
		minHeight = 300;
		center();

		okButton.addActionListener(this);
		testButton.addActionListener(this);
		libraryButton.addActionListener(this);
		refreshButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// listener to detect a selection on the table (and to update the buttons on the bottom of the dialog)
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				//do nothing unless an item has been selected
				if (event.getValueIsAdjusting()) {return;}
				// Passing true enables OK and Test only while at least one row is selected, and
				// enables the other buttons.
				applyButtonState(ConfigurationChooserDialog.this, true);
			}
		});

		// instruct the panel to react to keystrokes
		continuousPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke("ESCAPE"), "escapeAction");

		// The binding applies whichever child has focus, and Escape cancels exactly as the Cancel
		// button does.
		continuousPanel.getActionMap().put("escapeAction", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				cancelFromEscape(ConfigurationChooserDialog.this);
			}
		});
	}

	/**
	 * Get the tokens that are currently selected in the table (returns an empty array if no items are selected).
	 * @return The tokens selected in the table.
	 */
	String[] getSelectedIdentifiers() {
		// View row indices are passed straight to the model, which holds only while the table has
		// no sorter or filter. With no selection the result is a zero-length array.
		int[] selected = table.getSelectedRows();
		String[] names = new String[selected.length];

		if (selected.length > 0) {
			for (int i=0; i < selected.length; i++) {
				names[i] = tableModel.getIdentifier(selected[i]);
			}
		}

		return names;
	}

	/**
	 * Confirms the selection (sets the cancelled field to false).
	 */
	private void confirmSelection() {
		cancelled = false;
		dispose();
	}

	/** 
	 * Test the configuration(s) that have been selected in the table.  If multiple configurations have been 
	 * selected, then they will all be tested one at a time.  
	 */
	private void testSelectedConfigurations() {
		// Each selected row reopens its module and matches slots by identifier. A card removed
		// since the last refresh therefore finds no slot and that row is silently skipped.
		int[] selected = table.getSelectedRows();

		if (selected.length > 0) {
			for (int i=0; i < selected.length; i++) {
				String pkcs11Id = tableModel.getIdentifier(selected[i]);
				String pkcs11File = tableModel.getInterfaceFile(selected[i]);
				try {
					PKCS11Module module = PKCS11Module.getInstance(pkcs11File);
					if (module != null) {
						// loop through all slots of the module;
						// look for any slot with a pkcs11id the same as the selected
						int noOfSlots = module.getNumberOfSlots();
						if (noOfSlots > 0) {
							for (int j=0; j < noOfSlots; j++) {
								PKCS11Slot slot = module.getPKCS11Slot(j);
								PKCS11TokenInfo tokenInfo = slot.getTokenInfo();
								// The identifier is derived from both the token and the interface
								// file, as in TokenTableModel, so only slots reached through the
								// same file match.
								if (pkcs11Id.equals(tokenInfo.getPkcs11Identifier(pkcs11File))) {
									testSlot(slot, tokenInfo, pkcs11File);
								}
							}
						}
					}
				} catch (PKCS11Exception ex) {
					Logs.log(CsiLogCategory.PKCS11_MODULE, "P11LibraryChooser.doTest(): Unknown Pkcs11 error.", ex);
					OptionDialogs.showMessage(ModalWindow.findDefaultFrame(),
							"PKCS#11 test failed\n"
							+ "This configuration should not be used with the CSI.", "CSI - Warning.",
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}

	/** 
	 * Tests the specified PKCS#11 slot.  A password entry dialog will be presented to the user, providing a 
	 * means to enter the password for the configuration that is being tested.  Once the correct password is 
	 * entered, the configuration can be tested.  Details regarding the success or otherwise of the test will 
	 * be displayed to the user by way of modal messages.
	 * @param slot The PKCS#11 slot to test.
	 * @param info The PKCS#11 token details (these are used to show more succinct messages to the user).
	 * @param module The PKCS#11 library interface file of the slot.
	 */
	private void testSlot(PKCS11Slot slot, PKCS11TokenInfo info, String module) {
		// launch a password entry dialog and ask for the password for the token,
		// using the token identifier so that the user knows which password to enter
		PasswordEntryDialog passDialog = new PasswordEntryDialog("PKCS#11 configuration test");
		// Both fields are trimmed because PKCS#11 token fields are fixed-length and blank-padded.
		// Manufacturer "Acme    " and model "X1   " give the label "Acme X1".
		String tokenLabel = info.getManufacturerID().trim()+' '+info.getModel().trim();
		passDialog.addPasswordField("Enter password for "+tokenLabel+" ("+module+").");
		passDialog.initComponents();
		passDialog.setVisible(true);

		// test the slot if the test was confirmed
		if (passDialog.confirmed) {
			// Index 0 is the single password field added above.
			char[] pass = passDialog.getPassword(0);
			try {
				// result codes returned by PKCS11Slot.testPKCS11Slot
				int testState = slot.testPKCS11Slot(pass);
				if (testState == PKCS11Slot.TEST_PASSED) {
					OptionDialogs.showMessage(ModalWindow.findDefaultFrame(),
							"PKCS#11 test passed for "+tokenLabel+".\n"							
							+ "This configuration is valid for use with the CSI.",
							"CSI - Information", JOptionPane.INFORMATION_MESSAGE);
				}
				else if (testState == PKCS11Slot.TOKEN_NOT_PRESENT) {
					OptionDialogs.showMessage(ModalWindow.findDefaultFrame(),
							"PKCS#11 test failed for "+tokenLabel+".\n"
							+ "The smart card could not be detected in the reader.", "CSI - Warning",
							JOptionPane.WARNING_MESSAGE);
				}
				else if (testState == PKCS11Slot.NO_USER_CERTIFICATES) {
					OptionDialogs.showMessage(ModalWindow.findDefaultFrame(),
							"PKCS#11 test failed for "+tokenLabel+".\n"
							+ "The smart card does not contain any digital certificates.", "CSI - Warning",
							JOptionPane.WARNING_MESSAGE);
				}
				else if (testState == PKCS11Slot.FAILED_ON_LOGIN) {
					OptionDialogs.showMessage(ModalWindow.findDefaultFrame(),
							"PKCS#11 test failed for "+tokenLabel+".\n"
							+ "Please check your password and try again.", "CSI - Warning",
							JOptionPane.WARNING_MESSAGE);
				}
				else if (testState == PKCS11Slot.FAILED_ON_UNWRAP) {
					OptionDialogs.showMessage(ModalWindow.findDefaultFrame(),
							"PKCS#11 test failed for "+tokenLabel+".\n"
							+ "This configuration does not support decryption.", "CSI - Warning",
							JOptionPane.WARNING_MESSAGE);
				}
				else if (testState == PKCS11Slot.FAILED) {
					OptionDialogs.showMessage(ModalWindow.findDefaultFrame(),
							"PKCS#11 test failed for "+tokenLabel+".\n"
							+ "An error has occurred during operation or\n"
							+ "the smart card does not contain any public/private key pairs.", "CSI - Warning",
							JOptionPane.WARNING_MESSAGE);
				}
				else {
					Logs.log(CsiLogCategory.PKCS11_TEST, "Error while testing PKCS#11 slot ("+tokenLabel+").  "
							+ "Test result = "+testState);
					OptionDialogs.showMessage(ModalWindow.findDefaultFrame(),
							"PKCS#11 test failed for "+tokenLabel+".\n"
							+ "This configuration should not be used with the CSI.", "CSI - Error",
							JOptionPane.ERROR_MESSAGE);
				}
			} catch (UserCancelledSignatureException ex) {
				// the user cancelled the operation - it's not an error so don't log anything
				OptionDialogs.showMessage(ModalWindow.findDefaultFrame(), "PKCS#11 test cancelled for "+tokenLabel+'.',
								"CSI - Information", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * Cancels the dialog (sets the cancelled field to true).
	 */
	private void cancelDialog() {
		cancelled = true;
		dispose();
	}

	/**
	 * Refresh the list of PKCS#11 tokens.
	 */
	private void refreshTable() {
		// ensure the PKCS#11 cache is up to date before loading the list of possible libraries
		try {
			// A cache refresh failure is only logged, and the table is still built from the
			// library list in the preferences.
			Pkcs11Token.getInstance().refreshCache();
		} catch (TokenStoreException ex) {
			Logs.log(CsiLogCategory.TOKEN_STORE, "P11ConfigurationChooser.refreshTable(): TokenException", ex);
		}
		String[] libraryFiles = CsiPreferences.getInstance().getPkcs11PossibleDlls();
		
		// load the tokens of each library into the table
		tableModel.setTokens(libraryFiles);
		// Both the header and the viewport are cleared, so the empty message shows without column
		// headings and only one view is ever in the viewport.
		tableScrollPane.getColumnHeader().removeAll();
		tableScrollPane.getViewport().removeAll();
		if (tableModel.getRowCount() > 0) {
			tableScrollPane.getViewport().add(table);
		}
		else {
			tableScrollPane.getViewport().add(emptyPanel);
		}

		// refresh the main panel
		this.getContentPane().invalidate();
	}

	/**
	 * Update the state of the buttons so that they reflect the current state of the program.
	 * @param componentsEnabled If false, then all components (on the panel) will be disabled.
	 */
	private void updateButtons(boolean componentsEnabled) {
		// false disables every button, including Cancel. true enables OK and Test only when a row
		// is selected.
		if (componentsEnabled) {
			// disable the 'OK' and 'test' buttons if no entry is selected in the token list
			if (table.getSelectedRows().length > 0) {
				okButton.setEnabled(true);
				testButton.setEnabled(true);
			}
			else {
				okButton.setEnabled(false);
				testButton.setEnabled(false);
			}
		}
		else {
			okButton.setEnabled(false);
			testButton.setEnabled(false);
		}
		libraryButton.setEnabled(componentsEnabled);
		refreshButton.setEnabled(componentsEnabled);
		cancelButton.setEnabled(componentsEnabled);
	}

	/**
	 * This method is called whenever a button on this panel is pressed - 
	 * it handle all the actions depending upon the event.
	 * @param event The ActionEvent to handle.
	 */
	public void actionPerformed(ActionEvent event) {
		// The wait cursor is shown only around the calls that load PKCS#11 modules or build the
		// library dialog.
		Object source = event.getSource();
		if (source.equals(okButton)) {
			this.confirmSelection();
		} 
		else if (source.equals(testButton)) {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			testSelectedConfigurations();
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} 
		else if (source.equals(libraryButton)) {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			ModalWindow libraryDialog = new LibraryFileManagerDialog("PKCS#11 library file management");
			// The cursor is reset before the library dialog is shown, so it does not stay busy
			// while the user works in that dialog.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			libraryDialog.setVisible(true);
			// refresh the table (in case a new library has been added)
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The table is refreshed after the library dialog returns, whether it was saved or
			// cancelled.
			refreshTable();
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} 
		else if (source.equals(refreshButton)) {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			refreshTable();
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		else if (source.equals(cancelButton)) {
			cancelDialog();
		}
	}

	static void applyButtonState(ConfigurationChooserDialog dialog, boolean state)
	{
		dialog.updateButtons(state);

	}

	static void cancelFromEscape(ConfigurationChooserDialog dialog){
		dialog.cancelDialog();
	}
}
