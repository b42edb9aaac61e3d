package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertificateGrouper;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CertificateStoreType;
import au.gov.briravik.clapi.crypto.CertificateTableSorter;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.PersonalCertTableModel;
import au.gov.briravik.clapi.crypto.ServerPasswords;
import au.gov.briravik.clapi.crypto.CertificateTable;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.ui.CertificateDetailsDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * This panel in the Server Settings window provides access to the
 * server password management capability.  This facility allows server
 * applications using the digital signing or decryption management facilities
 * to store certificate passwords, meaning that the client certificate
 * password does not need be configured in the calling application.
 */
final class ServerPasswordPanel extends HelpPanel implements ActionListener, KeyListener, ListSelectionListener
{
    // Static components
    private static HtmlLabel passwordFileInfo = new HtmlLabel("The password management file provides a means of storing digital certificate " +
            "passwords for signing and decryption operations.");
    /**
     * Both labels are static, so every instance shares the same objects. A Swing component has one
     * parent, so adding them to a new panel moves them out of any earlier one.
     */
    private static HtmlLabel passwordNote = new HtmlLabel("Note:  The password used to access this digital certificate must be stored by the CSI using " +
            "the password management file or must be set programmatically using the server-side password listener.");

    // GUI components
    private JTextField passwordFileField;
    private JButton chooseFileButton;
    /**
     * The committed absolute password file path; saveSettings compares the field against it to
     * detect a change.
     */
    private String passwordFilePath;
    private PersonalCertTableModel certificateModel;
    private JTable certificateTable;
    private JScrollPane certificateScrollPane;
    private CertificateTableSorter tableSorter;
    /**
     * Filled by loadCertificateList and handed to the table model by refreshCertificates.
     */
    private List availableCertificates;

    private JButton setPasswordButton;
    private JButton clearPasswordButton;
    private JButton detailsButton;


    /**
     * Set to true when a password is set or cleared, and reset to false after a successful save or
     * a reload of current settings.
     */
    private boolean settingsChanged;

    private ServerSigningCertPanel settingsListener;


    /**
     * Creates an instance of the <code>ServerPasswordPanel</code>
     */
    ServerPasswordPanel(Window csiManagerWindow, ServerSigningCertPanel parentPanel)
    {
        // The help helpPath points to the HTML page for this dialog
        super(csiManagerWindow, "/au/gov/briravik/helppages/Introduction.htm");

        setName("");

        // Create visual components
        try {
            // Must follow initComponents, because it fills the model and table created there. If
            // either call throws, the error is reported and loadCurrentSettings still runs.
            initComponents();
            // Load the list of candidate certificate into the table
            refreshCertificates();
        } catch (Exception ex) {
            Logs.log(CsiLogCategory.UNEXPECTED_ERROR,
                "A problem has occured while attempting to create the alternative certificate store settings window.", ex);
            OptionDialogs.showMessage(super.ownerWindow,
                "An unexpected error occurred creating the alternative certificate store window.",
                "CSI - Error", JOptionPane.ERROR_MESSAGE);
        }

        // Load current settings from the home directory
		loadCurrentSettings();
    }


    /**
     * Initializes the visual components
     */
    private void initComponents()
    {
        // Password management file
        JLabel passwordFileLabel = new JLabel("Password management file:");
        this.passwordFileField = new JTextField();
        this.passwordFileField.setPreferredSize(new Dimension(160, 22));
        // Read-only, so the path changes only through Choose or loaded settings.
        this.passwordFileField.setEditable(false);
        this.chooseFileButton = new JButton("Choose...");
        this.chooseFileButton.setMnemonic('e');
        this.chooseFileButton.setToolTipText("Choose a new password management file");
        this.chooseFileButton.addActionListener(this);

		// Certificate table title
		HtmlLabel certificateListLabel =
			new HtmlLabel("The following digital certificates are available for decryption<br> operations:");

        // Create the certificate table and sorter
        this.certificateModel = new PersonalCertTableModel();
        // The table shows the sorter's view, so a selected row index must pass through
        // tableSorter.toModelRow before it is used on the model.
        this.tableSorter = new CertificateTableSorter(this.certificateModel);
        this.certificateTable = new CertificateTable(this.tableSorter);
        // Auto-resize is off so the widths from applyColumnWidths are kept, and a horizontal
        // scrollbar appears when they exceed the view.
        this.certificateTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Selection changes update which buttons are enabled.
        this.certificateTable.getSelectionModel().addListSelectionListener(this);
        // Lets keyPressed move focus out of the table on TAB and SHIFT+TAB.
        this.certificateTable.addKeyListener(this);

        // Create and set up the table column widths
        this.certificateModel.applyColumnWidths(this.certificateTable.getColumnModel());
        this.tableSorter.setTableHeader(this.certificateTable.getTableHeader());

        // Create a scrolled pane to contain the table
        this.certificateScrollPane = new JScrollPane();
        this.certificateScrollPane.getViewport().add(this.certificateTable);
        this.certificateScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.certificateScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        // Set password button
        this.setPasswordButton = new JButton("Set password");
        this.setPasswordButton.setMnemonic('S');
        this.setPasswordButton.setToolTipText("Set the certificate decryption password");
        this.setPasswordButton.addActionListener(this);
        // Clear password button
        this.clearPasswordButton = new JButton("Clear password");
        this.clearPasswordButton.setMnemonic('p');
        this.clearPasswordButton.setToolTipText("Clear the certificate decryption password");
        this.clearPasswordButton.addActionListener(this);
        // Certificate details button
        this.detailsButton = new JButton("Details");
        this.detailsButton.setMnemonic('t');
        this.detailsButton.setToolTipText("Display certificate details");
        this.detailsButton.addActionListener(this);


		setLayout(new BorderLayout());

		JPanel margin;


		// Left margin
		margin = new JPanel(new BorderLayout());
		margin.add(Box.createHorizontalStrut(10));
		add(margin, BorderLayout.WEST);

		// Right margin
		margin = new JPanel(new BorderLayout());
		margin.add(Box.createHorizontalStrut(10));
		add(margin, BorderLayout.EAST);

		// Top margin
		margin = new JPanel(new BorderLayout());
		margin.add(Box.createVerticalStrut(10));
		add(margin, BorderLayout.NORTH);

		// Bottom margin
		margin = new JPanel(new BorderLayout());
		margin.add(Box.createVerticalStrut(10));
		add(margin, BorderLayout.SOUTH);

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		add(contentPanel, BorderLayout.CENTER);

		// CSI Signing Certificate panel
		JPanel signingPanel = new JPanel(new BorderLayout());
		signingPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY),
			"Signing Certificate"));

		// Left margin
		JPanel signingLeftMargin = new JPanel(new BorderLayout());
		signingLeftMargin.add(Box.createHorizontalStrut(10));


		// Right margin
		JPanel signingRightMargin = new JPanel(new BorderLayout());
		signingRightMargin.add(Box.createHorizontalStrut(10));

		// Top margin
		JPanel signingTopMargin = new JPanel(new BorderLayout());
		signingTopMargin.add(Box.createVerticalStrut(10));

		// Bottom margin
		JPanel signingBottomMargin = new JPanel(new BorderLayout());
		signingBottomMargin.add(Box.createVerticalStrut(10));

		// Contained components
		JPanel signingPanelUpperPart = new JPanel();
		// A negative row count lets GridLayout derive the rows from the child count with one
		// column, so the two children added below get two rows of equal height.
		signingPanelUpperPart.setLayout(new GridLayout(-1, 1));

        // Put the password file stuff in its own panel
        JPanel passwordFileGrid = new JPanel();
        passwordFileGrid.setLayout(new BoxLayout(passwordFileGrid, BoxLayout.Y_AXIS));
        passwordFileGrid.add(certificateListLabel);
        passwordFileGrid.add(passwordFileInfo);
        passwordFileGrid.add(passwordNote);
        passwordFileGrid.add(Box.createVerticalStrut(10));
        JPanel passwordFileRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        passwordFileRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        passwordFileRow.add(passwordFileLabel);
        passwordFileRow.add(this.passwordFileField);
        passwordFileRow.add(this.chooseFileButton);
        passwordFileGrid.add(passwordFileRow);
        signingPanelUpperPart.add(passwordFileGrid);

        // certificate table
        JPanel tablePanel = new JPanel();
        tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
        JPanel labelRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // A component has only one parent, so this add moves certificateListLabel out of
        // passwordFileGrid, where it was added above.
        labelRow.add(certificateListLabel);
        tablePanel.add(labelRow);
        tablePanel.add(this.certificateScrollPane);
        // Certificate buttons
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonRow.add(this.setPasswordButton);
        buttonRow.add(this.clearPasswordButton);
        buttonRow.add(this.detailsButton);
        tablePanel.add(buttonRow);
		signingPanelUpperPart.add(tablePanel);


		signingPanel.add(signingLeftMargin, BorderLayout.WEST);
		signingPanel.add(signingRightMargin, BorderLayout.EAST);
		signingPanel.add(signingTopMargin, BorderLayout.NORTH);
		signingPanel.add(signingBottomMargin, BorderLayout.SOUTH);
		signingPanel.add(signingPanelUpperPart, BorderLayout.CENTER);

		contentPanel.add(signingPanel);
 	}

//////////////////////////////////////////////////////////////////////////////////////////
/////////////////// SETTINGS
//////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Stores current settings.  If the password file location changed and the
     * old file exists, the user is asked to confirm that the old file is deleted.
     */
    protected void saveSettings(CsiPreferences prefs)
    {
        // See if the passwords file changed
        File oldFile = new File(this.passwordFilePath);
        File newFile = new File(this.passwordFileField.getText());
        // File.equals compares path names, so a different spelling of the same file is treated as
        // a change.
        if (!oldFile.equals(newFile))
        {
            // Confirmation is asked only when the old file exists, since only then can stored
            // passwords be lost.
            if (oldFile.exists())
            {
                // Make sure the user knows all password will be deleted
                setControlsEnabled(false);
                int answer =
                    OptionDialogs.showConfirmDialog(super.ownerWindow,
                        "The password management file has been changed.\nThe existing file will be deleted and all passwords will be lost.\n" +
                        "Do you want to continue with this change?", "CSI - Confirmation",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                setControlsEnabled(true);

                if (answer == JOptionPane.YES_OPTION) {
                    // Update the prefs and relevant settings
                    this.passwordFilePath = newFile.getAbsolutePath();
                    prefs.setServerPasswordFile(this.passwordFilePath);
                    // The passwords are written to the new file before the old one is deleted, so
                    // they survive the move unless this save fails.
                    saveFile(newFile);
                    // Delete the old file
                    if (!oldFile.delete()) {
                        OptionDialogs.showMessage(super.ownerWindow,
                            "The old password file could not be deleted.",
                                "CSI - Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // Remove all values from memory
                    ServerPasswords.reset();
                    // The table is refreshed after the in-memory passwords are cleared, so its
                    // display matches.
                    this.certificateModel.updateDisplayInfo();
                } else {
                    // Restore original filename
                    setFilePathText(this.passwordFilePath);
                }
			} else {
				// Just update the preferences
				this.passwordFilePath = newFile.getAbsolutePath();
				// With no old file there is nothing to copy or delete, but the in-memory passwords
				// are still reset.
				prefs.setServerPasswordFile(this.passwordFilePath);
                // Reset in-memory passwords
                ServerPasswords.reset();
			}

            // Reset the signing settings on the previous panel
            if (this.settingsListener != null) {
                this.settingsListener.resetSettings();
            }
        }
    }


	/**
	 * <p>Saves the passwords to the file named in the path field</p>
	 */
    void saveCurrentFile()
    {
        // Uses the path in the field, which may not be committed yet, so set and clear write to
        // the file currently shown.
        File newFile = new File(this.passwordFileField.getText());
		saveFile(newFile);
    }

	/**
	 * <p>Saves the passwords to file</p>
	 *
	 * @param newFile  a <code>File</code> object specifing a location to save file to
	 */
    void saveFile(File newFile)
    {
        try {
            ServerPasswords.getInstance().saveTo(newFile);
			// The flag is cleared only when the write succeeds; after an IOException it keeps its
			// value.
			this.settingsChanged = false;
        } catch (IOException ioEx) {
            Logs.log(CsiLogCategory.FILE_ERROR,
                "ServerPasswordPanel.saveSettings(): Unable to store new ServerPasswords file.", ioEx);
            OptionDialogs.showMessage(super.ownerWindow,
                "Unable to update server passwords file.", "CSI - Error",
                JOptionPane.ERROR_MESSAGE);
        }
    }


	/**
	 * <p>Restores the default password file path and removes the passwords
	 * of the listed certificates from memory</p>
	 */
    protected void loadSettings()
    {
        // Update the screen fields
        setFilePathText(new File(CsiPreferences.defaultSettings.getServerPasswordFile()).getAbsolutePath());

		// Remove any passwords held in memory for the listed certificates
		int size = this.certificateModel.getRowCount();
		// Passwords are removed from memory only. No file is written here, and preferences change
		// only in saveSettings.
		if(size > 0)
		{
    			for(int i=0; i<size ; i++)
    			{
				CsiCertificate certificate = this.certificateModel.getCertificate(i);
				// Only certificates listed in the table are affected; passwords held for others
				// stay in memory.
				if(ServerPasswords.getInstance().hasPassword(certificate))
				{
				ServerPasswords.getInstance().removePassword(certificate);
				this.settingsChanged = true;
				}
    			}
			// The flag ends as the value returned by updateDisplayInfo, replacing any true set in
			// the loop.
			this.settingsChanged = this.certificateModel.updateDisplayInfo();
		}
    }


    /**
     * Provides a file chooser for navigating to and selecting the new
     * password file.
     */
    private void chooseFile()
    {
        // Get the currently selected file if any
        File selectedFile = new File(this.passwordFileField.getText());

        // Create the modal file chooser, showing files with write access
        JFileChooser fileDialog = new JFileChooser();
        fileDialog.setDialogTitle("Select new server password file");
        fileDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileDialog.setMultiSelectionEnabled(false);
        // With accept-all on, users can switch to All Files to reach a file that the write filter
        // hides.
        fileDialog.setAcceptAllFileFilterUsed(true);
        fileDialog.setApproveButtonText("Choose File");
        fileDialog.setApproveButtonMnemonic('F');
        fileDialog.setFileFilter(new FileFilter() {
            public boolean accept(File f) {
                // The filter applies to directories too, so only writable folders are listed under
                // it. A file that does not exist yet reports no write access.
                return f.canWrite();
            }
            public String getDescription() {
                return "Files with write access";
            }
        });
        fileDialog.setFileSystemView(new CsiFileSystemView(fileDialog));

        // Select the file if it exists, otherwise start in the lowest
        // existing parent directory
        File currentDir = selectedFile;
        boolean selectFile = true;
        // Walks up to the nearest existing ancestor and opens the chooser there with nothing
        // selected. If no ancestor exists, it opens in its default directory.
        while (!currentDir.exists()) {
            selectFile = false;
            currentDir = currentDir.getParentFile();
            if (currentDir == null) {
                break;
            }
        }
        if (currentDir != null) {
            if (selectFile) {
                fileDialog.setSelectedFile(currentDir);
                fileDialog.ensureFileIsVisible(currentDir);
            } else {
                fileDialog.setCurrentDirectory(currentDir);
            }
        }

        // And display it
        int returnValue = fileDialog.showDialog(super.ownerWindow, null);
        // Only the field changes; the new path takes effect when saveSettings runs.
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            // OK selected
            this.passwordFileField.setText(fileDialog.getSelectedFile().getAbsolutePath());
        }
    }


	/**
	 * <p>Checks the state of the certificate selected and sets the buttons to
	 * match</p>
	 *
	 * @param b  A <code>boolean</code> value specifying whether to activate this panels buttons
	 */
    void setControlsEnabled(boolean b)
    {
        // The password and details buttons are enabled only for a selected certificate that is not
        // in the CryptoAPI store. Choose follows b either way.
        if (b)
        {
            // Disable the password buttons for CryptoAPI store certificates
            boolean enablePasswordControls =
                getSelectedCertificate() != null && !getSelectedCertificate().getStoreType().equals(CertificateStoreType.CAPI_STORE);
            this.setPasswordButton.setEnabled(enablePasswordControls);
            this.clearPasswordButton.setEnabled(enablePasswordControls);
            this.detailsButton.setEnabled(enablePasswordControls);
        } else {
			this.setPasswordButton.setEnabled(false);
			this.clearPasswordButton.setEnabled(false);
			this.detailsButton.setEnabled(false);
        }

        this.chooseFileButton.setEnabled(b);
    }


    /**
     * Sets the new path text
     */
    private void setFilePathText(String s)
    {
        this.passwordFileField.setText(s);
    }


    /**
     *  Validates the integrity of the password management file path
     *
     * @return true if the settings are valid; false if they are not
     */
    protected boolean isSettingsValid()
    {
        File f = new File(this.passwordFileField.getText());
        // Checks run in this order: the parent is a directory, the parent is writable, then an
        // existing file is writable. A file that does not exist yet passes when its directory is
        // writable.
        if (!f.getParentFile().isDirectory()) {
            // Controls are disabled while each modal error message is shown.
            setControlsEnabled(false);
            OptionDialogs.showMessage(super.ownerWindow,
                "Invalid path for the password management file.", "CSI - Error",
                JOptionPane.ERROR_MESSAGE);
            setControlsEnabled(true);
            return false;
        }
        if (!f.getParentFile().canWrite()) {
            setControlsEnabled(false);
            OptionDialogs.showMessage(super.ownerWindow,
                "Cannot write to the password management file directory.", "CSI - Error",
                JOptionPane.ERROR_MESSAGE);
            setControlsEnabled(true);
            return false;
        }
        if (f.exists() && !f.canWrite()) {
            setControlsEnabled(false);
            OptionDialogs.showMessage(super.ownerWindow,
                "The password management file exists but cannot be written to.", "CSI - Error",
                JOptionPane.ERROR_MESSAGE);
            setControlsEnabled(true);
            return false;
        }
        return true;
    }


    /**
     * Loads the current settings from the home directory preferences
     */
    protected void loadCurrentSettings()
    {
        // Initialize settings in memory
        CsiPreferences prefs = CsiPreferences.getInstance();
        // Stored as an absolute path so it compares consistently with the absolute paths the
        // chooser writes into the field.
        this.passwordFilePath = new File(prefs.getServerPasswordFile()).getAbsolutePath();
        this.settingsChanged = false;

        // Update the screen fields
        setFilePathText(this.passwordFilePath);

        // Force load of the passwords
        ServerPasswords.reset();

        // Pre-load the certificate table
        this.certificateModel.updateDisplayInfo();
    }


//////////////////////////////////////////////////////////////////////////////////////////
/////////////////// CERTIFICATE OPERATIONS
//////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Loads the list of certificates available for decryption
     */
    private void loadCertificateList()
    {
        // Fetch the store preferences
        boolean usePkcs11 = CsiPreferences.getInstance().isUsePkcs11Store();
        // Store preferences are read on each call, so a changed store setting shows after the next
        // refreshCertificates.
        boolean useCapi = CsiPreferences.getInstance().isUseCapiStore();

        // Group the certificates and filter them
        List certs = CertificateGrouper.getInstance().groupCertificates(true, useCapi, usePkcs11, false);
        this.availableCertificates = CertificateGrouper.getInstance().filterBySlot(certs, 2);
    }


	/**
	 * <p>Displays the selected certificates details in a <code>CertificateDetailsDialog</code></p>
	 */
    private void showDetails()
    {
        CertificateSet2 set2 = null;
        if (getSelectedCertificate() == null) {
            return;
        }

        // Get the certificate set
        int selectedRow = this.certificateTable.getSelectedRow();
        // The view row is mapped to the model row because the table may be sorted.
        set2 = this.certificateModel.getRow(tableSorter.toModelRow(selectedRow));

        // Create a detailed cert dialog, modal to this dialog
        CertificateDetailsDialog dispCert = new CertificateDetailsDialog(set2, true, super.ownerWindow);
    }


	/**
	 * <p>Clears the password of the selected certificate</p>
	 */
    private void clearPassword()
    {
        CsiCertificate cert = null;

        // With no selection, nothing happens.
        if ((cert = getSelectedCertificate()) == null) {
            return;
        }

        // Clear the password from memory
        ServerPasswords.getInstance().removePassword(cert);

        // Store the change to file straight away
		saveCurrentFile();

        // Update the model and table rendering
        int selectedRow = this.certificateTable.getSelectedRow();
        // The row index is taken before updateDisplayInfo, which may drop the selection, and is
        // restored afterwards as the same view index.
        this.certificateModel.updateDisplayInfo();
        this.settingsChanged = true;

        // Restore the row selection after the model update
        if (selectedRow >= 0) {
            this.certificateTable.addRowSelectionInterval(selectedRow, selectedRow);
        }
    }


	/**
	 * <p>Sets the password of the selected certificate</p>
	 */
    private void setPassword()
    {
        CsiCertificate cert = null;

        if ((cert = getSelectedCertificate()) == null) {
            return;
        }

        // Prompt for the password, returns null if cancelled
        char[] pass = promptPassword(cert);
        // Null means the dialog was cancelled or nothing was entered; either way nothing is
        // stored.
        if (pass == null) {
            return;
        }

        // Test and save the password
        if (ServerPasswords.getInstance().checkPassword(cert, pass)) {
            // Save it in memory
            ServerPasswords.getInstance().setPassword(cert, pass);

			// Store the change to file straight away
			saveCurrentFile();

            // Update the model and table rendering
            int selectedRow = this.certificateTable.getSelectedRow();
            this.certificateModel.updateDisplayInfo();
            this.settingsChanged = true;

            // Restore the row selection after the model update
            if (selectedRow >= 0) {
                this.certificateTable.addRowSelectionInterval(selectedRow, selectedRow);
            }
        } else {
            // A rejected password is neither kept in memory nor written to file.
            OptionDialogs.showMessage(super.ownerWindow,
                "The supplied password is incorrect",
                "CSI - Warning",
                JOptionPane.WARNING_MESSAGE);
        }
    }


    /**
     * Prompts for a password
     *
     * @return the entered password, or null if cancelled or nothing was entered
     */
    private char[] promptPassword(CsiCertificate cert)
    {
        PasswordEntryDialog passwordDialog = new PasswordEntryDialog("Remember certificate password");
        passwordDialog.addPasswordField("Enter certificate password for " +
                cert.getSubjectCommonName() + ": ");
        passwordDialog.initComponents();
        passwordDialog.setVisible(true);
        // Only a confirmed dialog yields a password.
        if (passwordDialog.confirmed)
        {
            char[] pass = passwordDialog.getPassword(0);
            // An empty entry is reported and then treated like a cancel.
            if (pass == null || pass.length < 1)
            {
                // Nothing entered
                OptionDialogs.showMessage(super.ownerWindow,
                    "No password was entered.  Import operation failed.",
                    "CSI - Warning",
                    JOptionPane.WARNING_MESSAGE);
				return null;
            }
            else
            {
                return passwordDialog.getPassword(0);
            }
        }
        return null;
    }

    /**
     * Returns the certificate at the selected table row, or null when no row is selected or the
     * lookup fails.
     */
    private CsiCertificate getSelectedCertificate()
    {
        int selectedIndex = -1;
        CsiCertificate cert = null;

        // Get the selected certificate
        selectedIndex = this.certificateTable.getSelectedRow();

        // getSelectedRow returns -1 when no row is selected.
        if (selectedIndex == -1) {
            return null;
        } else {
            try {
                // Lookup errors are logged and reported, and null is returned, so callers treat
                // them as no selection.
                cert = this.certificateModel.getCertificate(
                    this.tableSorter.toModelRow(selectedIndex));
            } catch (Exception e) {
                Logs.log(CsiLogCategory.UNEXPECTED_ERROR,
                    "A problem has occured while attempting to retrieve a certificate.", e);
                OptionDialogs.showMessage(super.ownerWindow,
                    "An unexpected problem has occurred while accessing the store.",
                    "CSI - Error", JOptionPane.ERROR_MESSAGE);
            }
            return cert;
        }
    }


	/**
	 * <p>Refreshes the certificates</p>
	 */
    void refreshCertificates()
    {
        // Get the list of available certificates
        loadCertificateList();

        // Set it in the table
        this.certificateModel.setRows(this.availableCertificates);

        // Reset the table weights in case the scrollbar has changed
        this.certificateTable.doLayout();

		// Activates the buttons
		setControlsEnabled(true);
    }

//////////////////////////////////////////////////////////////////////////////////////////
/////////////////// ACTION HANDLING
//////////////////////////////////////////////////////////////////////////////////////////

    public void keyTyped(KeyEvent e)
    {
    }

    /**
     * Moves the focus out of the table when TAB or SHIFT+TAB is pressed
     */
    public void keyPressed(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_TAB)
        {
            // The modifiers must equal SHIFT_MASK exactly, so TAB with Shift plus another modifier
            // moves forward to the Set password button.
            if (e.getModifiers() == KeyEvent.SHIFT_MASK)
            {
                this.chooseFileButton.requestFocus();
            } else {
                this.setPasswordButton.requestFocus();
            }
        }
    }


    public void keyReleased(KeyEvent e)
    {
    }


    /**
     * Handles button events
     */
    public void actionPerformed(ActionEvent ae)
    {
        Object source = ae.getSource();
        if (source.equals(this.chooseFileButton)) {
            chooseFile();
        } else {
            // The wait cursor is shown only for the certificate operations, not while choosing a
            // file.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (source.equals(this.setPasswordButton)) {
                setPassword();
            } else if (source.equals(this.clearPasswordButton)) {
                clearPassword();
            } else if (source.equals(this.detailsButton)) {
                showDetails();
            }
            this.setCursor(Cursor.getDefaultCursor());
        }
    }


    /**
     * For selection events in the certificate table.
     * Updates the enabled status of the buttons.
     *
     * @param e the ListSelectionEvent
     */
    public void valueChanged(ListSelectionEvent e)
    {
        // While a selection is still adjusting, the buttons are refreshed on every event. After
        // that, they are refreshed only when a row remains selected.
        if (e.getValueIsAdjusting()) {
            setControlsEnabled(true);
            return;
        }

        // Just enable/disable buttons based on the feature availability
        ListSelectionModel selectionModel = (ListSelectionModel)e.getSource();
        if (selectionModel.getMinSelectionIndex() != -1) {
            setControlsEnabled(true);
        }
    }

}
