package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.Pkcs11Token;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.Utils;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.AbstractSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class allows you to configure the location of source Certificates.
 */
final class CertStoreSelectionPanel
        extends HelpPanel
        implements ActionListener, FocusListener
{
    // Smart card library configuration group.
    private JTextField selectedStoresField;
    private JButton chooseButton;

    private int focusIndex; // Focused config radio group.

    private ConfigRadioGroup capiConfig;
    private ConfigRadioGroup pkcs11Config;

    // Saved settings.
    private boolean capiEnabled;
    private boolean pkcs11Enabled;
    private String[] selectedStores = new String[0]; // Currently selected
                                                  // smartcard libraries.
    private String[] savedStores = new String[0];    // Smartcards libraries
                                                  // from preferences.

    CertStoreSelectionPanel(Window owner)
    {
        super(owner, "/au/gov/briravik/helppages/StoreSelection.htm");
        this.setName("");

        capiConfig = new ConfigRadioGroup(
                      "Microsoft CAPI configuration",
                      "If enabled, the CSI will also look for digital" +
                      " certificates in the Windows-based CAPI certificate" +
                      " store.");
        this.pkcs11Config = new ConfigRadioGroup(
                      "Smart card (PKCS#11) configuration",
                      "If enabled, the CSI will also look for digital certificates in a" +
                      " provided PKCS#11 smart card certificate store.");

        // A layout failure is logged and shown to the user, but construction goes on.
        try
        {
            this.buildLayout();
        }
        catch (Exception e)
        {
            Logs.log(CsiLogCategory.GUI,
                    "A problem has occured while attempting to create the" +
                    " alternative certificate store settings window.", e);
            OptionDialogs.showMessage(super.ownerWindow,
                    "An  unexpected error has occurred while creating the" +
                    " alternative certificate store window.",
                    "CSI - Error", JOptionPane.ERROR_MESSAGE);
        }
        // This must run after buildLayout because updateControls writes to selectedStoresField and
        // chooseButton, which buildLayout creates. It still runs when buildLayout has failed.
        this.initSettings();
    }

    /**
     * Construct the GUI layout.
     */
    private void buildLayout()
    {
        JLabel capiDescr = new HtmlLabel(this.capiConfig.description);
        // CAPI radio events reach actionPerformed but are ignored there. The CAPI choice is read
        // only when saving.
        this.capiConfig.addActionListener2(this);
        this.capiConfig.addFocusListener2(this);

        JLabel pkcs11Descr = new HtmlLabel(this.pkcs11Config.description);
        // The PKCS#11 action listeners are added to each button below instead of through the
        // group.
        this.pkcs11Config.addFocusListener2(this);

        JLabel selectedLbl = new HtmlLabel("Selected configuration(s):");

        this.selectedStoresField = new JTextField();
        this.selectedStoresField.setPreferredSize(
                new java.awt.Dimension(220, 22));
        this.selectedStoresField.setEditable(false);

        this.chooseButton = new JButton("Choose...");
        this.chooseButton.setToolTipText(
                "Choose new smart card interface library file(s).");
        this.chooseButton.getAccessibleContext().setAccessibleName(
                "Choose new smart card interface library file.");
        this.chooseButton.setMnemonic('e');

        // Register listeners.
        this.pkcs11Config.getEnabledButton().addActionListener(this);
        this.pkcs11Config.getDisabledButton().addActionListener(this);
        this.chooseButton.addActionListener(this);

        selectedLbl.setLabelFor(this.selectedStoresField);

        // Overall panel layout.
        this.setLayout(new BorderLayout());
        JPanel westMarginPnl = new JPanel(new BorderLayout());
        westMarginPnl.add(Box.createHorizontalStrut(10));
        JPanel eastMarginPnl = new JPanel(new BorderLayout());
        eastMarginPnl.add(Box.createHorizontalStrut(10));
        JPanel northMarginPnl = new JPanel(new BorderLayout());
        northMarginPnl.add(Box.createVerticalStrut(10));
        JPanel southMarginPnl = new JPanel(new BorderLayout());
        southMarginPnl.add(Box.createVerticalStrut(10));
        JPanel mainPnl = new JPanel();
        mainPnl.setLayout(new BoxLayout(mainPnl, BoxLayout.Y_AXIS));
        this.add(westMarginPnl, BorderLayout.WEST);
        this.add(eastMarginPnl, BorderLayout.EAST);
        this.add(northMarginPnl, BorderLayout.NORTH);
        this.add(southMarginPnl, BorderLayout.SOUTH);
        this.add(mainPnl, BorderLayout.CENTER);

        // Microsoft CAPI config panel.
        JPanel capiConfigPnl = new JPanel(new BorderLayout());
        capiConfigPnl.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.GRAY), capiConfig.title));
        JPanel capiConfigWestMarginPnl = new JPanel(new BorderLayout());
        capiConfigWestMarginPnl.add(Box.createHorizontalStrut(10));
        JPanel capiConfigEastMarginPnl = new JPanel(new BorderLayout());
        capiConfigEastMarginPnl.add(Box.createHorizontalStrut(10));
        JPanel capiConfigNorthMarginPnl = new JPanel(new BorderLayout());
        capiConfigNorthMarginPnl.add(Box.createVerticalStrut(10));
        JPanel capiConfigSouthMarginPnl = new JPanel(new BorderLayout());
        capiConfigSouthMarginPnl.add(Box.createVerticalStrut(10));
        JPanel capiConfigMainPnl = new JPanel();
        capiConfigMainPnl.setLayout(new BoxLayout(capiConfigMainPnl,
                BoxLayout.Y_AXIS));
        capiConfigMainPnl.add(capiDescr);
        // Make a little room between text and radio buttons.
        capiConfigMainPnl.add(Box.createRigidArea(new Dimension(0, 5)));
        capiConfigMainPnl.add(capiConfig.getEnabledButton());
        capiConfigMainPnl.add(capiConfig.getDisabledButton());

        // Add panels to the group panel.
        capiConfigPnl.add(capiConfigWestMarginPnl, BorderLayout.WEST);
        capiConfigPnl.add(capiConfigEastMarginPnl, BorderLayout.EAST);
        capiConfigPnl.add(capiConfigNorthMarginPnl, BorderLayout.NORTH);
        capiConfigPnl.add(capiConfigSouthMarginPnl, BorderLayout.SOUTH);
        capiConfigPnl.add(capiConfigMainPnl, BorderLayout.CENTER);

        // PKCS#11 config panel.
        JPanel pkcs11ConfigPnl = new JPanel(new BorderLayout());
        pkcs11ConfigPnl.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.GRAY), pkcs11Config.title) );
        JPanel pkcs11ConfigWestMarginPnl = new JPanel(new BorderLayout());
        pkcs11ConfigWestMarginPnl.add(Box.createHorizontalStrut(10));
        JPanel pkcs11ConfigEastMarginPnl = new JPanel(new BorderLayout());
        pkcs11ConfigEastMarginPnl.add(Box.createHorizontalStrut(10));
        JPanel pkcs11ConfigNorthMarginPnl = new JPanel(new BorderLayout());
        pkcs11ConfigNorthMarginPnl.add(Box.createVerticalStrut(10));
        JPanel pkcs11ConfigSouthMarginPnl = new JPanel(new BorderLayout());
        pkcs11ConfigSouthMarginPnl.add(Box.createVerticalStrut(10));

        // Config panel layout manager - add stuff to this.
        Box smartCardConfigPnl = Box.createVerticalBox();

        // add description label and button row to smartCardConfigPnl.
        smartCardConfigPnl.add(pkcs11Descr);
        smartCardConfigPnl.add(Box.createRigidArea(new Dimension(0, 5)));
        smartCardConfigPnl.add(this.pkcs11Config.getEnabledButton());
        smartCardConfigPnl.add(this.pkcs11Config.getDisabledButton());
        smartCardConfigPnl.add(Box.createRigidArea(new Dimension(0, 20)));

        smartCardConfigPnl.add(selectedLbl);
        JPanel smartCardRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        smartCardRow.add(this.selectedStoresField);
        // The maximum size is capped at the preferred 220 by 22.
        this.selectedStoresField.setMaximumSize(
                this.selectedStoresField.getPreferredSize());

        smartCardRow.add(this.chooseButton);
        // This places the row on the left inside the vertical box.
        smartCardRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        smartCardConfigPnl.add(smartCardRow);


        // Add panels to group panel
        pkcs11ConfigPnl.add(pkcs11ConfigWestMarginPnl, BorderLayout.WEST);
        pkcs11ConfigPnl.add(pkcs11ConfigEastMarginPnl, BorderLayout.EAST);
        pkcs11ConfigPnl.add(pkcs11ConfigNorthMarginPnl, BorderLayout.NORTH);
        pkcs11ConfigPnl.add(pkcs11ConfigSouthMarginPnl, BorderLayout.SOUTH);
        pkcs11ConfigPnl.add(smartCardConfigPnl, BorderLayout.CENTER);

        // Add group panels to main panel.
        mainPnl.add(capiConfigPnl);
        mainPnl.add(Box.createRigidArea(new Dimension(0, 5)));
        mainPnl.add(pkcs11ConfigPnl);

        // Let this panel know when one of the radio groups has focus.
        this.addFocusListener(this);
        // At first every button's accessible name starts with its group's title and description.
        this.setFocusedPanel(ConfigRadioGroup.FOCUS_NONE);
    }

    /**
     * To determine whether or not the current settings have been modified
     * since they were last saved.
     * @return <code>true</code> if current settings have been modified since
     * last saved; <code>false</code> if not.
     */
    protected boolean isModified()
    {
        // The stored fields are compared against the radios' current state. CAPI and PKCS#11
        // changes are tracked separately and combined at the end.
        boolean modified = false;
        boolean savedCapiEnabled = this.capiConfig.isEnabledSelected();
        if (this.capiEnabled != savedCapiEnabled)
        {
            modified = true;
        }
        boolean pkcs11Modified = false;
        boolean savedPkcs11Enabled = this.pkcs11Config.isEnabledSelected();
        if (this.pkcs11Enabled != savedPkcs11Enabled)
        {
            pkcs11Modified = true;
        }
        // Now check if the smart card libraries have been changed.
        if (this.selectedStores.length != this.savedStores.length)
        {
            pkcs11Modified = true;
        }
        else if (this.selectedStores.length > 0)
        {
            // Lengths are already equal here, and entries are compared in order. Saved {"a","b"}
            // against selected {"b","a"} counts as modified.
            for (int i = 0; i < this.selectedStores.length; i++)
            {
                pkcs11Modified = pkcs11Modified ||
                        !this.selectedStores[i].equals(this.savedStores[i]);
            }
        }
        return modified || pkcs11Modified;
    }

    /**
     * Initialises the settings from the preferences.
     */
    protected void initSettings()
    {
        AbstractSettings settings = CsiPreferences.getInstance();
        this.capiEnabled = settings.isUseCapiStore();
        this.pkcs11Enabled = settings.isUsePkcs11Store();
        this.savedStores = settings.getPkcs11LibraryNames();

        // In the case we have no smart card libraries, the
        // settings files may store a null value.
        if (this.savedStores == null) this.savedStores = new String[0];
        // A single entry holding the text "null" is treated the same as no libraries.
        if (this.savedStores.length == 1 && this.savedStores[0].equals("null")) this.savedStores = new String[0];

        // This also points selectedStores at the same array as savedStores, so isModified starts
        // out false. It runs checkPkcs11Availability as well: off Windows with PKCS#11 saved as
        // enabled, that shows an error and flips the radio to Disabled, so the panel then reports
        // itself modified.
        this.updateControls(this.capiEnabled, this.pkcs11Enabled, this.savedStores);

        // For non-Windows OS do not allow setting changes.
        // Leave CAPI store off if not on Windows.
        if (!CsiPreferences.isWindows() && !this.capiEnabled)
        {
            // The group is greyed out only when the saved value is already off. A group saved as
            // enabled stays usable so it can still be switched off.
            this.capiConfig.setEnabledState(false);
        }
        // Leave PKCS#11 store off if not on Windows.
        if (!CsiPreferences.isWindows() && !this.pkcs11Enabled)
        {
            this.pkcs11Config.setEnabledState(false);
            // Disable the library field for non-Windows OS.
            this.selectedStoresField.setEnabled(false);
        }
    }

    /**
     * Update controls given current CAPI and PKCS#11 settings.
     * @param capiEnabled <code>true</code> to enable CAPI cert store key
     * selection; <code>false</code> to disable CAPI store key selection
     * @param pkcs11Enabled <code>true</code> to enable PKCS#11 cert store access;
     * <code>false</code> to disable PKCS#11 cert store access
     * @param libraries the names of the currently configured PKCS#11 libraries
     */
    private void updateControls(boolean capiEnabled, boolean pkcs11Enabled,
            String[] libraries)
    {
        if (capiEnabled)
        {
            this.capiConfig.setSelectedState(true);
        }
        else
        {
            this.capiConfig.setSelectedState(false);
        }

        if (pkcs11Enabled)
        {
            this.pkcs11Config.setSelectedState(true);
            this.selectedStoresField.setEnabled(true);
            this.chooseButton.setEnabled(true);
        }
        else
        {
            this.pkcs11Config.setSelectedState(false);
            this.selectedStoresField.setEnabled(true);
            this.chooseButton.setEnabled(false);
        }

        // The array is kept by reference, not copied.
        this.selectedStores = libraries;
        this.selectedStoresField.setText(formatStores(this.selectedStores));

        // This re-derives the Choose button state from the radio and may show the non-Windows
        // error dialog.
        this.checkPkcs11Availability();
    }

    /**
     * Check PKCS#11 settings and availability.
     */
    private void checkPkcs11Availability()
    {
        if (this.pkcs11Config.getEnabledButton().isSelected())
        {
            // Check if on Windows and warn.
            if (!CsiPreferences.isWindows())
            {
                OptionDialogs.showMessage(super.ownerWindow,
                        "PKCS#11 store can only be used with Windows" +
                        " operating systems.",
                        "CSI - Error", JOptionPane.ERROR_MESSAGE);
                // The radio is reverted to Disabled, so the PKCS#11 store cannot stay selected off
                // Windows.
                this.pkcs11Config.setSelectedState(false);
                this.selectedStoresField.setEnabled(true);
                this.chooseButton.setEnabled(false);
                return;
            }

            // Class.forName initialises Pkcs11Token here, so its static setup runs while the wait
            // cursor shows. A missing class throws NoClassDefFoundError out of this method; the
            // finally block still restores the cursor, and the Choose button stays disabled.
            try
            {
                // Setting cursor for creating classes.
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // Force loading of PKCS#11 class.
                //noinspection ResultOfMethodCallIgnored
                (pkcs11TokenClass == null
                        ? (pkcs11TokenClass = classForName(
                          "au.gov.briravik.clapi.crypto.Pkcs11Token"))
                        : pkcs11TokenClass).getName();
            }
            finally
            {
                // Resetting cursor after creating objects
                this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            // The Choose button is enabled only once the token class has loaded without an error.
            this.chooseButton.setEnabled(true);

        }
        else
        {
            this.chooseButton.setEnabled(false);
        }
    }

    /**
     * Show the smart card library configuration window.
     */
    private void chooseSmartCardLibraries()
    {
        // Show wait cursor while the PKCS#11 token loads.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Try forcing the Pkcs11Token singleton to initialise.
        try
        {
            // If the token singleton cannot be created, the dialog is never opened and the current
            // selection is kept.
            Pkcs11Token.getInstance();
        }
        catch (Exception e)
        {
            Logs.log(CsiLogCategory.GUI,
                    "Unable to get an Instance of Pkcs11Token in" +
                    " CertStorePanel.", e);
            OptionDialogs.showMessage(super.ownerWindow,
                    "Unable to access PKCS#11 store.",
                    "CSI - Error", JOptionPane.ERROR_MESSAGE);
            // Resetting cursor before return
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        // Open the smart card configuration dialog.
        SmartCardConfigDialog cardConfig = new SmartCardConfigDialog();
        cardConfig.setVisible(true);

        // The result is read as soon as setVisible returns. An unconfigured dialog leaves the
        // selection and the field unchanged.
        if (cardConfig.configured)
        {
            this.selectedStores = cardConfig.pkcs11Modules;
            this.selectedStoresField.setText(
                    CertStoreSelectionPanel.formatStores(this.selectedStores));
        }

        // Resetting cursor to default
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Save the current settings.
     * @param settings the <link>CsiPreferences</link> object to save to
     */
    protected void saveSettings(CsiPreferences settings)
    {
        // Settings are written, and the store refreshed, only when something differs from the last
        // saved state.
        if ((this.isModified()) && this.isModified())
        {
            // Save capi store config.
            this.capiEnabled = this.capiConfig.getEnabledButton().isSelected();
            settings.setUseCapiStore(this.capiEnabled);

            // Save smart card store config.
            this.pkcs11Enabled =
                    this.pkcs11Config.getEnabledButton().isSelected();
            settings.setUsePkcs11Store(this.pkcs11Enabled);

            // After this, savedStores and selectedStores refer to the same array.
            this.savedStores = this.selectedStores;
            settings.setPkcs11LibraryNames(this.savedStores);

            // Refresh store with new settings.
            try
            {
                // A refresh failure is only logged. The preferences have already been set at this
                // point.
                CertificateStore store = CertificateStore.getInstance();
                store.refreshStore();
            }
            catch (CertStoreException e)
            {
                Logs.log(CsiLogCategory.CERTIFICATE_STORE,
                         "Unable to refresh CertificateStore", e);
            }
        }
    }

    /**
     * Load the default settings.
     */
    protected void loadSettings()
    {
        // Show wait cursor while the controls update.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Defaults go into the controls only. The saved fields are left untouched, so isModified
        // reports true until the next save if the defaults differ.
        String[] libs = CsiPreferences.defaultSettings.getPkcs11LibraryNames();
        if (libs == null) libs = new String[0];

        this.updateControls(
                CsiPreferences.defaultSettings.isUseCapiStore(),
                CsiPreferences.defaultSettings.isUsePkcs11Store(),
                libs);

        // Resetting cursor to default (from wait)
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Performs some validation against the configured settings for this panel.
     * @return <code>true</code> if this panel has been configured.
     */
    protected boolean isSettingsValid()
    {
        boolean panelValid = true;
        // Only an enabled PKCS#11 store with no libraries fails validation. CAPI never does.
        if (this.pkcs11Config.getEnabledButton().isSelected())
        {
            if (this.selectedStores.length < 1)
            {
                OptionDialogs.showMessage(super.ownerWindow,
                        "Smart card store is selected but has not been" +
                        " configured.",
                        "CSI - Error", JOptionPane.ERROR_MESSAGE);
                panelValid = false;
            }
        }

        return panelValid;
    }

    /**
     * Format a list of strings into a comma separated sequence.
     * @param stores the strings to format
     * @return the formatted sequence
     */
    private static String formatStores(String[] stores)
    {
        StringBuffer sb = new StringBuffer();
        if (stores.length > 0)
        {
            for (int i = 0; i < stores.length; i++)
            {
                // An entry with four or more parts, such as {a, b, c, d}, shows as "b c (a)", and
                // parts after the fourth are ignored. Fewer parts show only the first. An empty
                // array gives an empty string.
                String[] part = Utils.split(stores[i], ':');
                if (part.length > 3)
                {
                    sb.append(part[1].trim());
                    sb.append(' ');
                    sb.append(part[2].trim());
                    sb.append(" (");
                    sb.append(part[0]);
                    sb.append(')');
                }
                else
                {
                    sb.append(part[0]);
                }
                // The separator goes only between entries, never after the last one.
                if (i != stores.length - 1)
                {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * System hook to handle action events.
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e)
    {
        Object item = e.getSource();

        // Events from the CAPI radios reach this method but match neither branch.
        if (this.pkcs11Config.containsButton(item))
        {
            this.checkPkcs11Availability();
        }
        else if (item.equals(this.chooseButton))
        {
            this.chooseSmartCardLibraries();
        }
    }

    /**
     * System hook for whenever a component gains focus.
     * @param e the focus event
     */
    public void focusGained(FocusEvent e)
    {

        // Restore the accessible names of the previously focused group.
        this.setFocusedPanel(focusIndex);

        // Remember which radio group now has the focus.
        Object source = e.getSource();
        // Any other source, such as the panel itself, means no radio group holds the focus.
        if (this.capiConfig.containsButton(source))
        {
            this.focusIndex = ConfigRadioGroup.FOCUS_CAPI;
        }
        else if (this.pkcs11Config.containsButton(source))
        {
            this.focusIndex = ConfigRadioGroup.FOCUS_PKCS11;
        }
        else
        {
            this.focusIndex = ConfigRadioGroup.FOCUS_NONE;
        }
    }

    /**
     * System hook for whenever a component loses focus.
     * @param e the focus event
     */
    public void focusLost(FocusEvent e)
    {
        // The opposite component is null when focus leaves for another window.
        Component opposite = e.getOppositeComponent();
        // If focus moved to a new option set, keep that panel's accessible
        // names. Otherwise, reset focus to panel in which focus was last lost.
        if (opposite == null || ((!this.capiConfig.containsButton(opposite))
                && (!this.pkcs11Config.containsButton(opposite))))
        {
           this.setFocusedPanel(this.focusIndex);
           this.focusIndex = ConfigRadioGroup.FOCUS_NONE;
        }
    }

    /**
     * Set focused panel and update accessible names. A focusIndex other than
     * FOCUS_NONE, FOCUS_CAPI or FOCUS_PKCS11 is treated as FOCUS_NONE.
     * @param focusIndex : FOCUS_... constant specifying which panel has the
     * focus.
     */
    public void setFocusedPanel(int focusIndex)
    {
        // If focusIndex is not FOCUS_NONE, FOCUS_CAPI or FOCUS_PKCS11,
        // set to default - FOCUS_NONE.
        if ((focusIndex < ConfigRadioGroup.FIRST_BUTTON)
                || (focusIndex > ConfigRadioGroup.LAST_BUTTON))
        {
            // FIRST_BUTTON..LAST_BUTTON is 0..2, the same range as FOCUS_NONE..FOCUS_PKCS11. For
            // example, -1 or 3 become FOCUS_NONE.
            focusIndex = ConfigRadioGroup.FOCUS_NONE;
        }

        // Prepend the panel title + desc unless panel itself has the focus.
        this.capiConfig.updateAccessibleNames(
            focusIndex != ConfigRadioGroup.FOCUS_CAPI);
        // The focused group drops its title and description, while the other group keeps them in
        // front of each button's accessible name.
        this.pkcs11Config.updateAccessibleNames(
            focusIndex != ConfigRadioGroup.FOCUS_PKCS11);
    }

    /** Cached class object of the PKCS#11 token class. */
    static Class pkcs11TokenClass;

    /**
     * Loads a class by name.
     * @param qualifiedName the fully qualified class name
     * @return the loaded class
     */
    static Class classForName(String qualifiedName)
    {
        try
        {
            // The class is also initialised. A missing class becomes an unchecked
            // NoClassDefFoundError with the ClassNotFoundException as its cause.
            return Class.forName(qualifiedName);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError()
                    .initCause(e);
        }
    }
}
