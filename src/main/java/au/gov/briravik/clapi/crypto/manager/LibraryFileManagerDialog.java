package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.ModalWindow;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * LibraryFileManagerDialog is used to maintain the list of PKCS#11 library interface files. These files are 
 * presented to the user by the ConfigurationChooserDialog class.
 */
final class LibraryFileManagerDialog extends ModalWindow implements ActionListener {
	private JPanel buttonPanel;
	private JButton okButton;
	private JButton addButton;
	private JButton removeButton;
	private JButton defaultsButton;
	private JButton cancelButton;
	private JList fileList;
	private JScrollPane listScrollPane;
	private String[] libraryFiles;
	private ReadOnlyTextArea descriptionLabel;

	/**
	 * Creates a LibraryFileManagerDialog with the specified title, listing the registered library files.
	 * @param title The title for the panel.
	 */
	LibraryFileManagerDialog(String title) {
		// The list is loaded from the preferences, but nothing is written back until OK. Cancel
		// and Escape discard every edit.
		super(title);

		buttonPanel = new JPanel();
		okButton = new JButton();
		addButton = new JButton();
		removeButton = new JButton();
		defaultsButton = new JButton();
		cancelButton = new JButton();

		// initComponents must run first because setLibraryFiles fills fileList.
		this.initComponents();
		this.setLibraryFiles(CsiPreferences.getInstance().getPkcs11PossibleDlls());
		updateButtons(true);
	}

	private void initComponents() {
		descriptionLabel = new ReadOnlyTextArea("The following PKCS#11 library files are registered with the CSI.  "
				+ "Please add to this list any new PKCS#11 library files that have been provided by your smart card supplier.");

		descriptionLabel.setBorder(new EmptyBorder(15, 10, 15, 10));
		okButton.setText("OK");
		okButton.setMnemonic('O');
		okButton.setToolTipText("Update library settings");
		addButton.setText("Add");
		addButton.setMnemonic('A');
		addButton.setToolTipText("Add a new library");
		removeButton.setText("Remove");
		removeButton.setMnemonic('R');
		removeButton.setToolTipText("Remove selected library");
		defaultsButton.setText("Defaults");
		defaultsButton.setMnemonic('D');
		defaultsButton.setToolTipText("Restore settings to default values");
		cancelButton.setText("Cancel");
		cancelButton.setMnemonic('C');
		cancelButton.setToolTipText("Cancel library changes");

		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(addButton);
		buttonPanel.add(removeButton);
		buttonPanel.add(defaultsButton);
		buttonPanel.add(cancelButton);

		fileList = new JList();
		// With single selection, removeLibrary works on one entry at a time through
		// getSelectedIndex.
		fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listScrollPane = new JScrollPane();
		listScrollPane.getViewport().add(fileList);
		listScrollPane.setBorder(new EmptyBorder(10, 10, 20, 10));

		JPanel continuousPanel = new JPanel(new BorderLayout());
		continuousPanel.add(descriptionLabel, BorderLayout.NORTH);
		continuousPanel.add(listScrollPane, BorderLayout.CENTER);
		continuousPanel.add(buttonPanel, BorderLayout.SOUTH);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(continuousPanel, BorderLayout.CENTER);

		pack();
		this.setSize(400, 310);
		minWidth = 400;
		minHeight = 250;
		center();

		okButton.addActionListener(this);
		addButton.addActionListener(this);
		removeButton.addActionListener(this);
		defaultsButton.addActionListener(this);
		cancelButton.addActionListener(this);

		// listener to detect a selection on the list (and to update the button states)
		fileList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				//do nothing unless an item has been selected
				if (event.getValueIsAdjusting()) {return;}
				// Passing true enables Remove only while an entry is selected.
				applyButtonState(LibraryFileManagerDialog.this, true);
			}
		});

		// instruct the panel to react to keystrokes
		continuousPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke("ESCAPE"), "escapeAction");

		continuousPanel.getActionMap().put("escapeAction", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				// Escape closes the dialog without saving, the same as Cancel.
				cancelFromEscape(LibraryFileManagerDialog.this);
			}
		});
	}

	/**
	 * Save the current entries to the preferences.
	 */
	private void saveLibraries() {
		// The whole array replaces the stored list, and an empty list is stored as it is.
		CsiPreferences.getInstance().setPkcs11PossibleDlls(libraryFiles);
		dispose();
	}

	/**
	 * Ask the user for a new library file name and add it to the library list.
	 */
	private void addLibrary() {
		String newLib = OptionDialogs.promptForText(ModalWindow.findDefaultFrame(),
				"Enter new PKCS#11 library interface file name", "Add new interface file",
				JOptionPane.QUESTION_MESSAGE);
		// A null result from the prompt and empty text are ignored. The text is neither trimmed
		// nor checked for duplicates, so the same name can be added twice.
		if ((newLib != null) && (newLib.length() > 0)) {
			// The array is rebuilt rather than changed in place, so the array obtained from the
			// preferences is never modified.
			ArrayList libs = new ArrayList(10);
			if (libraryFiles.length > 0) {
				for (int i=0; i < libraryFiles.length; i++) {
					libs.add(libraryFiles[i]);
				}
			}
			libs.add(newLib);
			String[] newArray = (String[])libs.toArray(new String[libs.size()]);
			setLibraryFiles(newArray);
		}
	}

	/**
	 * Remove the currently selected library from the list.
	 */
	private void removeLibrary() {
		int selected = fileList.getSelectedIndex();
		if (selected != -1) {
			ArrayList libs = new ArrayList(10);
			if (libraryFiles.length > 0) {
				for (int i=0; i < libraryFiles.length; i++) {
					libs.add(libraryFiles[i]);
				}
			}
			// The list shows libraryFiles in order, so the selected list index is also the array
			// index.
			libs.remove(selected);
			String[] newArray = (String[])libs.toArray(new String[libs.size()]);
			setLibraryFiles(newArray);
			// Setting new list data clears the selection, so this disables Remove again.
			updateButtons(true);
		}
	}

	/**
	 * Reset the library list to the default list.
	 */
	private void restoreDefaults() {
		// Only the displayed list is reset. The defaults reach the preferences only when OK is
		// pressed.
		setLibraryFiles(CsiPreferences.defaultSettings.getPkcs11PossibleDlls());
	}

	/**
	 * Close this dialog without changing anything.
	 */
	private void cancelChanges() {
		dispose();
	}

	/**
	 * Updates the list of PKCS#11 library files displayed in the panel.
	 * @param pkcs11Files An array the PKCS#11 library files to show in the list.
	 */
	private void setLibraryFiles(String[] pkcs11Files) {
		// The array and the list data are always replaced together, which keeps list indices
		// aligned with libraryFiles.
		libraryFiles = pkcs11Files;
		fileList.setListData(libraryFiles);
		fileList.updateUI();
	}

	/**
	 * Update the state of the buttons so that they reflect the current state of the dialog.
	 * @param componentsEnabled If false, then all components (on the dialog) will be disabled.
	 */
	private void updateButtons(boolean componentsEnabled) {
		if (componentsEnabled) {
			// disable the 'remove' button if no entry is selected in the list
			if (fileList.getSelectedIndex() == -1) {
				removeButton.setEnabled(false);
			}
			else {
				removeButton.setEnabled(true);
			}
		}
		else {removeButton.setEnabled(false);}
		okButton.setEnabled(componentsEnabled);
		addButton.setEnabled(componentsEnabled);
		defaultsButton.setEnabled(componentsEnabled);
		cancelButton.setEnabled(componentsEnabled);
	}

	/**
	 * This method is called whenever a button on this panel is pressed - 
	 * it handle all the actions depending upon the event.
	 * @param event The ActionEvent to handle.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source.equals(okButton)) {
			this.saveLibraries();
		} 
		else if (source.equals(addButton)) {
			this.addLibrary();
		} 
		else if (source.equals(removeButton)) {
			this.removeLibrary();
		} 
		else if (source.equals(defaultsButton)) {
			this.restoreDefaults();
		}
		else if (source.equals(cancelButton)) {
			this.cancelChanges();
		}
	}

	static void applyButtonState(LibraryFileManagerDialog dialog, boolean state)
	{
		dialog.updateButtons(state);

	}

	static void cancelFromEscape(LibraryFileManagerDialog dialog){
		dialog.cancelChanges();
	}
}
