package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
* Handles the "Logging" tab of the settings dialog.
*/
final class LoggingPanel extends HelpPanel implements ActionListener
{
    // Static components
    private static HtmlLabel levelHelp;

    // GUI components
    private JComboBox levelComboBox;
    /**
     * Order defines the stored level: index i is level i + 1, so "All errors, warnings and
     * information messages" is level 1 and "Serious errors only" is level 5. Reordering or adding
     * entries changes what saved levels mean. The length bounds the valid range 1..5 that
     * saveSettings and updateScreen check.
     */
    private static String[] levelNames = {
        "  All errors, warnings and information messages",
        "  All errors and warnings",
        "  Serious, unknown and normal errors",
        "  Serious and unknown errors",
        "  Serious errors only"
    };

    /**
     * Static, so all instances share it, and each call to initComponents replaces it with a new
     * label.
     */
    private static HtmlLabel locationLabel;
    private JTextField locationField;
    private JButton browseButton;

    // Settings
    private int levelSetting;
    /**
     * Baseline for hasChanges: the location last loaded or saved, compared as plain text with the
     * field.
     */
    private String logLocation;


    /**
     * Creates an instance of the <code>LoggingPanel</code> object.
     */
    LoggingPanel(Window window)
    {
        // The help helpPath points to the HTML page for this dialog
        super(window, "/au/gov/briravik/helppages/Logging.htm");

        setName("");

        // Create the visual components
        try {
            // If building the components fails, the error is logged and reported, and
            // loadCurrentSettings still runs below.
            initComponents();
        } catch (Exception ex) {
            Logs.log(CsiLogCategory.UNEXPECTED_ERROR,
                "A problem has occured while attempting to create the alternative certificate store settings window.", ex);
            // Controls are disabled only while the modal error message is open.
            setControlsEnabled(false);
            OptionDialogs.showMessage(super.ownerWindow,
                "An unexpected error occurred while creating the alternative certificate store window.",
                "CSI - Error", JOptionPane.ERROR_MESSAGE);
            setControlsEnabled(true);
        }

        // Retrieve current settings
        loadCurrentSettings();
    }


    /**
     * Creates and initializes the GUI components
     */
    private void initComponents()
    {
        // Combo box for selecting the logging level
        this.levelHelp = new HtmlLabel("");
        // The selected index plus one is the stored logging level.
        this.levelComboBox = new JComboBox(levelNames);
        this.levelComboBox.setAlignmentY(Component.TOP_ALIGNMENT);
        this.levelComboBox.setPreferredSize(new Dimension(260, 22));
        // Capping the maximum at the preferred 260x22 keeps layouts that honour maximum size from
        // stretching the box.
        this.levelComboBox.setMaximumSize(this.levelComboBox.getPreferredSize());
        // The help label's text is read once here, so later changes to it do not update the
        // accessible name.
        this.levelComboBox.getAccessibleContext().setAccessibleName("Logging level " +
            LoggingPanel.levelHelp.getText());

        // Directory selection text field
        this.locationLabel = new HtmlLabel("Log files will be created in the following directory. Old log files will " +
            "be automatically overwritten to save disk space.");
        this.locationField = new JTextField();
        this.locationField.setPreferredSize(new Dimension(220, 22));
        // Not editable, so the path changes only through Browse, loaded settings or defaults.
        this.locationField.setEditable(false);
        // Set accessibility
        this.locationField.getAccessibleContext().setAccessibleName("Log location " +
            LoggingPanel.locationLabel.getText());
        // Directory selection button
        this.browseButton = new JButton("Browse...");
        this.browseButton.setMnemonic('B');
        this.browseButton.setToolTipText("Choose the directory to which log files will be saved.");
        // Links the label to the field so assistive technology announces the two together.
        this.locationLabel.setLabelFor(this.locationField);
        this.browseButton.addActionListener(this);


		// Full panel
		setLayout(new BorderLayout());

		JPanel margin;


		// Left margin
		margin = new JPanel(new BorderLayout());
		// Each edge of the outer BorderLayout gets a 10-pixel strut, which frames the centre
		// content with a 10-pixel margin.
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

        // Stacks the level panel, a 5-pixel gap, the location panel and a 50-pixel trailing strut
        // from top to bottom.
        JPanel mainGrid = new JPanel();
        mainGrid.setLayout(new BoxLayout(mainGrid, BoxLayout.Y_AXIS));
		add(mainGrid, BorderLayout.CENTER);


		// Logging level panel
		JPanel levelPanel = new JPanel(new BorderLayout());
		levelPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY),
			"Logging level"));

		// Left margin
		JPanel levelLeftMargin = new JPanel(new BorderLayout());
		levelLeftMargin.add(Box.createHorizontalStrut(10));

		// Right margin
		JPanel levelRightMargin = new JPanel(new BorderLayout());
		levelRightMargin.add(Box.createHorizontalStrut(10));

		// Top margin
		JPanel levelTopMargin = new JPanel(new BorderLayout());
		levelTopMargin.add(Box.createVerticalStrut(10));

		// Bottom margin
		JPanel levelBottomMargin = new JPanel(new BorderLayout());
		levelBottomMargin.add(Box.createVerticalStrut(10));

		// Contained components
		JPanel levelLayoutGrid = new JPanel();
		levelLayoutGrid.setLayout(new BoxLayout(levelLayoutGrid, BoxLayout.Y_AXIS));
        levelLayoutGrid.add(LoggingPanel.levelHelp);
        JPanel levelComboRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        levelLayoutGrid.add(Box.createRigidArea(new Dimension(0, 5)));
        // Left alignment makes BoxLayout line the row up with the help label instead of centring
        // it.
        levelComboRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		levelComboRow.add(this.levelComboBox);
		this.levelComboBox.setAlignmentY(Component.TOP_ALIGNMENT);
		levelLayoutGrid.add(levelComboRow);



		levelPanel.add(levelLeftMargin, BorderLayout.WEST);
		levelPanel.add(levelRightMargin, BorderLayout.EAST);
		levelPanel.add(levelTopMargin, BorderLayout.NORTH);
		levelPanel.add(levelBottomMargin, BorderLayout.SOUTH);
		levelPanel.add(levelLayoutGrid, BorderLayout.CENTER);

		// Location panel
		JPanel locationPanel = new JPanel(new BorderLayout());
		locationPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY),
			"Log location"));

		// Left margin
		JPanel loggingLeftMargin = new JPanel(new BorderLayout());
		loggingLeftMargin.add(Box.createHorizontalStrut(10));

		// Right margin
		JPanel loggingRightMargin = new JPanel(new BorderLayout());
		loggingRightMargin.add(Box.createHorizontalStrut(10));

		// Top margin
		JPanel loggingTopMargin = new JPanel(new BorderLayout());
		loggingTopMargin.add(Box.createVerticalStrut(10));

		// Bottom margin
		JPanel loggingBottomMargin = new JPanel(new BorderLayout());
		loggingBottomMargin.add(Box.createVerticalStrut(10));

		// Contained components
		Box vertBox = Box.createVerticalBox();
		vertBox.add(this.locationLabel);
		vertBox.add(Box.createRigidArea(new Dimension(0, 5)));
        JPanel locationRow = new JPanel(new FlowLayout(FlowLayout.LEFT));

        locationRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		locationRow.add(this.locationField);
		// Keeps the field at its preferred 220x22 under layouts that honour maximum size.
		this.locationField.setMaximumSize(this.locationField.getPreferredSize());
		locationRow.add(this.browseButton);

		vertBox.add(locationRow);



		locationPanel.add(loggingLeftMargin, BorderLayout.WEST);
		locationPanel.add(loggingRightMargin, BorderLayout.EAST);
		locationPanel.add(loggingTopMargin, BorderLayout.NORTH);
		locationPanel.add(loggingBottomMargin, BorderLayout.SOUTH);
		locationPanel.add(vertBox, BorderLayout.CENTER);


		mainGrid.add(levelPanel);
		mainGrid.add(Box.createRigidArea(new Dimension(0, 5)));
		mainGrid.add(locationPanel);

		mainGrid.add(Box.createVerticalStrut(50));
    }

//////////////////////////////////////////////////////////////////////////////
/////////////// SETTINGS METHODS
//////////////////////////////////////////////////////////////////////////////

    /**
     * Checks whether controls' state was altered
     *
     * @return true if changes were detected; false otherwise
     */
    protected boolean hasChanges()
    {
        // The combo index is zero-based and levelSetting is one-based, so index 2 matches stored
        // level 3. The location is compared as text, so the same directory spelled differently
        // counts as a change.
        if ( (this.levelComboBox.getSelectedIndex() + 1 != this.levelSetting) ||
            !this.locationField.getText().equals(this.logLocation) ) {
            return true;
        }
        return false;
    }


    /**
     * Initializes state of the controls
     */
    protected void loadCurrentSettings()
    {
        // Initialize settings in memory
        CsiPreferences prefs = CsiPreferences.getInstance();
        this.levelSetting = prefs.getLogLevel();
        // Stored as an absolute path, the same form Browse writes into the field, so an untouched
        // field compares equal in hasChanges.
        this.logLocation = new File(prefs.getLogLocation()).getAbsolutePath();

        // Update the screen fields to the current home settings
        updateScreen(this.levelSetting, this.logLocation);
    }


    /**
     * Stores current settings in the given preferences
     */
    protected void saveSettings(CsiPreferences prefs)
    {
        // Preferences are left untouched when nothing differs from the loaded values.
        if (hasChanges()) {
            // Save the logging level
            this.levelSetting = this.levelComboBox.getSelectedIndex() + 1;
            // No selection gives index -1 and so level 0. Any value outside 1..levelNames.length
            // falls back to the default level.
            if (this.levelSetting < 1 || this.levelSetting > levelNames.length) {
                this.levelSetting = CsiPreferences.defaultSettings.getLogLevel();
            }
            prefs.setLogLevel(this.levelSetting);

            // Save the logging directory
            this.logLocation = this.locationField.getText();
            // The text is saved as shown in the field, without converting it to an absolute path.
            prefs.setLogLocation(this.logLocation);
        }
    }


    /**
     * Populates the default settings on this panel.
     */
    protected void loadSettings()
    {
        // Pull in the defaults
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Only the screen is reset to the defaults; preferences change only when saveSettings is
        // called.
        int logLevel = CsiPreferences.defaultSettings.getLogLevel();
        String logLocation = CsiPreferences.defaultSettings.getLogLocation();

        // Check if the log directory exists
        File logLocFile = new File(logLocation);
        // A missing default directory is created here as a side effect, even if the dialog is
        // later cancelled.
        if (!logLocFile.isDirectory()) {
            // Try and create the log directory
            boolean ok = false;
            try {
                // mkdirs returns false when the directory cannot be created, and an exception
                // thrown by it is treated the same way.
                ok = logLocFile.mkdirs();
            } catch (Exception e) {
                ok = false;
            }

            if (!ok) {
                // Failed to create the default directory, set the
                // location to the C: drive
                logLocation = "C:";
            }
        }

        // Update the screen with the default settings
        updateScreen(logLevel, logLocation);
        this.setCursor(Cursor.getDefaultCursor());
    }


    /**
     * Refreshes the screen
     *
     * @param level the logging level on the combo box
     * @param loc the logging location in the location field
     */
    private void updateScreen(int level, String loc)
    {
        // Validate the new level
        if (level <= levelNames.length && level > 0) {
            // Level 1..5 maps to index 0..4. An out-of-range level leaves the current selection as
            // it is and only reports the error.
            this.levelComboBox.setSelectedIndex(level - 1);
        } else {
            Logs.log(CsiLogCategory.CONFIGURATION_ERROR, "Unknown log level in LoggingPanel.updateScreen");
            OptionDialogs.showMessage(super.ownerWindow,
                new StringBuffer().append("Unknown log level setting (").
                    append(Integer.toString(level)).append(").").toString(),
                "CSI - Error", JOptionPane.ERROR_MESSAGE);
        }

        // Set the location field string
        this.locationField.setText(loc);
    }


    /**
     * Validates the integrity of input fields.
     *
     * @return true if the settings are valid; false if they are not
     */
    protected boolean isSettingsValid()
    {
        boolean isValid = true;

        // The log location must be an existing directory or the default location
        File newLocationFile = new File(this.locationField.getText());
        File defaultLocationFile = new File(CsiPreferences.defaultSettings.getLogLocation());
        // && binds tighter than ||, so the location is rejected when it is not an existing
        // directory and also differs from the default location. File.equals compares path names,
        // not resolved locations, so a relative and an absolute spelling of the default do not
        // match.
        if (newLocationFile == null || !newLocationFile.isDirectory() &&
            !newLocationFile.equals(defaultLocationFile)) {
            OptionDialogs.showMessage(super.ownerWindow,
                "The selected logging directory is not valid.", "CSI - Error",
                JOptionPane.ERROR_MESSAGE);
            isValid = false;
        }

        return isValid;
    }

//////////////////////////////////////////////////////////////////////////////
/////////////// DIRECTORY SELECTION
//////////////////////////////////////////////////////////////////////////////

    /**
     * Lets the user choose a new logging directory and shows it in the
     * location field.
     */
    private void browseDirectory()
    {
        // The chooser starts from whatever path the field currently shows.
        File newLocation = chooseDirectory(new File(this.locationField.getText()));
        if (newLocation != null) {
            this.locationField.setText(newLocation.getAbsolutePath());
        }
    }


    /**
     * Prompts the user to choose a directory, starting at the given file or
     * its lowest existing parent directory.
     *
     * @param theCurrentFile the file to start from
     * @return the chosen directory or null if cancelled
     */
    File chooseDirectory(File theCurrentFile)
    {
        // Get the currently selected file if any
        File selectedFile = theCurrentFile;

        // Create the modal file chooser
        int returnValue = 0;
        JFileChooser fileDialog = new JFileChooser();
        fileDialog.setDialogTitle("Select logging directory");
        fileDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileDialog.setMultiSelectionEnabled(false);
        // With the accept-all filter off, the directory filter below is the only one offered.
        fileDialog.setAcceptAllFileFilterUsed(false);
        fileDialog.setApproveButtonText("Choose Directory");
        // showDialog is later called with a null approve text, which keeps this text.
        fileDialog.setApproveButtonMnemonic('D');
        // Single file filter for directories
        fileDialog.setFileFilter(new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory();
            }
            public String getDescription() {
                return "Directories only";
            }
        });
        fileDialog.setFileSystemView(new CsiFileSystemView(fileDialog));

        // Select the file if it exists, otherwise start in the lowest
        // existing parent directory
        File currentDir = selectedFile;
        boolean selectFile = true;
        // Walks up to the nearest existing ancestor. Starting from /data/logs/old when only /data
        // exists, the chooser opens in /data with nothing selected. selectFile stays true only
        // when the starting path itself exists.
        while (!currentDir.exists()) {
            selectFile = false;
            currentDir = currentDir.getParentFile();
            if (currentDir == null) {
                break;
            }
        }
        // If no ancestor exists, the chooser opens in its default directory.
        if (currentDir != null) {
            if (selectFile) {
                fileDialog.setSelectedFile(currentDir);
                fileDialog.ensureFileIsVisible(currentDir);
            } else {
                fileDialog.setCurrentDirectory(currentDir);
            }
        }

        // And display it
        returnValue = fileDialog.showDialog(super.ownerWindow, null);
        // The chosen directory is returned without further checks; isSettingsValid checks it when
        // the settings are validated.
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            // OK selected
            return fileDialog.getSelectedFile();
        } else {
            // Cancel selected or dialog error occurred
            return null;
        }
    }

//////////////////////////////////////////////////////////////////////////////
/////////////// ENABLE CONTROLS
//////////////////////////////////////////////////////////////////////////////

    /**
     * Enables or disables all controls on this panel
     *
     * @param b whether to enable controls
     */
    void setControlsEnabled(boolean b)
    {
        // Only the location field and the Browse button are toggled; the level combo box is not.
        if (b) {
            // Enable all fields
            this.locationField.setEnabled(true);
            this.browseButton.setEnabled(true);
        } else {
            // Disable all fields
            this.locationField.setEnabled(false);
            this.browseButton.setEnabled(false);
        }
    }

//////////////////////////////////////////////////////////////////////////////
/////////////// ACTION HANDLING
//////////////////////////////////////////////////////////////////////////////

    /**
     * Handles the directory selection button
     */
    public void actionPerformed(ActionEvent ae)
    {
        // Browse is the only button this panel registers with.
        if (ae.getSource().equals(this.browseButton)) {
            browseDirectory();
        }
    }

}
