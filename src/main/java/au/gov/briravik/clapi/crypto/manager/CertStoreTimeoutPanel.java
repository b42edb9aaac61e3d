/*
 * Provides a settings page with two drop-downs: how long certificate store passwords are
 * remembered and how long terms and conditions screens stay hidden when signing for
 * authentication. Each drop-down index maps by position to a minute count in a parallel values
 * array, so the label and value arrays must keep the same order and length. loadCurrentSettings
 * stores the saved minutes in two fields and selects the matching entries, falling back to the
 * defaults when a saved value is not offered; hasChanges compares those fields with the current
 * selections and saveSettings writes both values when either differs. The description and prompt
 * labels are static, so every panel instance adds the same label objects.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.AbstractSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class CertStoreTimeoutPanel extends HelpPanel {

    private static boolean initialised = false;
    private static JLabel descriptionLabel = new HtmlLabel("These settings apply when performing multiple authentication or decryption operations."
            + " They do not apply to non-repudiation signing and may be overridden if you are using the CSI within a program with higher security requirements.");
    private static HtmlLabel passwordLabel = new HtmlLabel("The CSI should remember CSI store certificate passwords for:");
    private JComboBox passwordTimeoutCombo;
    // Timeout values in minutes, matching the labels below
    private static int[] passwordTimeoutValues = new int[]{0, 1, 2, 5, 10, 15, 30, 60, 120, 300};
    /**
     * Index-aligned with passwordTimeoutValues: index 7 shows "1 hour" and saves 60, index 0 saves
     * 0.
     */
    static String[] passwordTimeoutLabels = new String[]{"  Do not remember", "  1 minute", "  2 minutes", "  5 minutes", "  10 minutes", "  15 minutes", "  30 minutes", "  1 hour", "  2 hours", "  5 hours"};
    private static HtmlLabel termsLabel = new HtmlLabel("The CSI should hide terms and conditions screens when signing for authentication for:");
    private JComboBox termsTimeoutCombo;
    /**
     * Same ten minute values as the password list, paired by index with termsTimeoutLabels, where
     * 0 means "Do not hide".
     */
    private static int[] termsTimeoutValues = new int[]{0, 1, 2, 5, 10, 15, 30, 60, 120, 300};
    static String[] termsTimeoutLabels = new String[]{"  Do not hide", "  1 minute", "  2 minutes", "  5 minutes", "  10 minutes", "  15 minutes", "  30 minutes", "  1 hour", "  2 hours", "  5 hours"};
    /**
     * Saved minute values as last loaded; they are the baseline for hasChanges and are not updated
     * by saveSettings or loadSettings.
     */
    int termsTimeoutMinutes;
    int passwordTimeoutMinutes;

    CertStoreTimeoutPanel(Window owner) {
        super(owner, "/au/gov/briravik/helppages/Timeout.htm");
        // Names the panel from the static description label's accessible name.
        this.setName(descriptionLabel.getAccessibleContext().getAccessibleName());

        try {
            this.initComponents();
        } catch (Exception e) {
            Logs.log(CsiLogCategory.ERROR, "A problem has occured while attempting to create the alternative certificate store settings window.", e);
            OptionDialogs.showMessage(super.ownerWindow, "An unexpected problem occurred while creating the alternative certificate store window.", "CSI - Error", JOptionPane.ERROR_MESSAGE);
        }

        this.loadCurrentSettings();
    }

    private void initComponents() {
        // Built from the label array so a selected index can be used directly on
        // passwordTimeoutValues.
        this.passwordTimeoutCombo = new JComboBox(passwordTimeoutLabels);
        this.passwordTimeoutCombo.setAlignmentY(0.0F);
        this.passwordTimeoutCombo.setPreferredSize(new Dimension(260, 22));
        // Capping the maximum at the preferred 260 x 22 keeps the box layout from stretching the
        // combo to fill the width.
        this.passwordTimeoutCombo.setMaximumSize(this.passwordTimeoutCombo.getPreferredSize());
        // Ten visible rows show all ten options without a scroll bar.
        this.passwordTimeoutCombo.setMaximumRowCount(10);
        // Screen readers get the group title followed by the prompt text, e.g. "Remember my
        // password The CSI should remember ...".
        this.passwordTimeoutCombo.getAccessibleContext().setAccessibleName("Remember my password " + passwordLabel.getText());
        this.termsTimeoutCombo = new JComboBox(termsTimeoutLabels);
        this.termsTimeoutCombo.setAlignmentY(0.0F);
        this.termsTimeoutCombo.setPreferredSize(new Dimension(260, 22));
        this.termsTimeoutCombo.setMaximumSize(this.termsTimeoutCombo.getPreferredSize());
        this.termsTimeoutCombo.setMaximumRowCount(10);
        this.termsTimeoutCombo.getAccessibleContext().setAccessibleName("Terms and conditions screens " + termsLabel.getText());
        this.setLayout(new BorderLayout());
        // The four strut-only panels give a 10 pixel margin on each side of the centre content.
        JPanel westPanel = new JPanel(new BorderLayout());
        westPanel.add(Box.createHorizontalStrut(10));
        JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(Box.createHorizontalStrut(10));
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(Box.createVerticalStrut(10));
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(Box.createVerticalStrut(10));
        JPanel centerPanel = new JPanel();
        // Axis 1 is BoxLayout.Y_AXIS, stacking the description and the two groups top to bottom.
        centerPanel.setLayout(new BoxLayout(centerPanel, 1));
        this.add(westPanel, "West");
        this.add(eastPanel, "East");
        this.add(northPanel, "North");
        this.add(southPanel, "South");
        this.add(centerPanel, "Center");
        JPanel descriptionPanel = new JPanel(new BorderLayout());
        descriptionPanel.add(descriptionLabel, "Center");
        JPanel passwordPanel = new JPanel(new BorderLayout());
        passwordPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), "Remember my password"));
        JPanel passwordWest = new JPanel(new BorderLayout());
        passwordWest.add(Box.createHorizontalStrut(10));
        JPanel passwordEast = new JPanel(new BorderLayout());
        passwordEast.add(Box.createHorizontalStrut(10));
        JPanel passwordNorth = new JPanel(new BorderLayout());
        passwordNorth.add(Box.createVerticalStrut(10));
        JPanel passwordSouth = new JPanel(new BorderLayout());
        passwordSouth.add(Box.createVerticalStrut(10));
        JPanel passwordContent = new JPanel();
        passwordContent.setLayout(new BoxLayout(passwordContent, 1));
        passwordContent.add(passwordLabel);
        // FlowLayout(0) is left-aligned, and alignment 0.0 keeps the row flush left in the
        // vertical box.
        JPanel passwordComboPanel = new JPanel(new FlowLayout(0));
        passwordContent.add(Box.createRigidArea(new Dimension(0, 5)));
        passwordComboPanel.setAlignmentX(0.0F);
        passwordComboPanel.add(this.passwordTimeoutCombo);
        this.passwordTimeoutCombo.setAlignmentY(0.0F);
        passwordContent.add(passwordComboPanel);
        passwordPanel.add(passwordWest, "West");
        passwordPanel.add(passwordEast, "East");
        passwordPanel.add(passwordNorth, "North");
        passwordPanel.add(passwordSouth, "South");
        passwordPanel.add(passwordContent, "Center");
        JPanel termsPanel = new JPanel(new BorderLayout());
        termsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY), "Terms and conditions screens"));
        JPanel termsWest = new JPanel(new BorderLayout());
        termsWest.add(Box.createHorizontalStrut(10));
        JPanel termsEast = new JPanel(new BorderLayout());
        termsEast.add(Box.createHorizontalStrut(10));
        JPanel termsNorth = new JPanel(new BorderLayout());
        termsNorth.add(Box.createVerticalStrut(10));
        JPanel termsSouth = new JPanel(new BorderLayout());
        termsSouth.add(Box.createVerticalStrut(10));
        JPanel termsContent = new JPanel();
        termsContent.setLayout(new BoxLayout(termsContent, 1));
        termsContent.add(termsLabel);
        JPanel termsComboPanel = new JPanel(new FlowLayout(0));
        termsContent.add(Box.createRigidArea(new Dimension(0, 5)));
        termsComboPanel.setAlignmentX(0.0F);
        termsComboPanel.add(this.termsTimeoutCombo);
        this.termsTimeoutCombo.setAlignmentY(0.0F);
        termsContent.add(termsComboPanel);
        termsPanel.add(termsWest, "West");
        termsPanel.add(termsEast, "East");
        termsPanel.add(termsNorth, "North");
        termsPanel.add(termsSouth, "South");
        termsPanel.add(termsContent, "Center");
        centerPanel.add(descriptionPanel);
        centerPanel.add(passwordPanel);
        centerPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        centerPanel.add(termsPanel);
        centerPanel.add(Box.createVerticalStrut(10));
    }

    protected boolean hasChanges() {
        // Compares the saved minutes with the values behind the current selections, e.g. saved 15
        // with index 6 selected (30) gives true; a saved value that could not be shown also counts
        // as a change, since the combo then holds a different value.
        return this.passwordTimeoutMinutes != passwordTimeoutValues[this.passwordTimeoutCombo.getSelectedIndex()] || this.termsTimeoutMinutes != termsTimeoutValues[this.termsTimeoutCombo.getSelectedIndex()];
    }

    protected void loadCurrentSettings() {
        AbstractSettings settings = CsiPreferences.getInstance();
        // Both fields are set before selection so the baseline reflects what is saved, not what
        // could be displayed.
        this.termsTimeoutMinutes = settings.getAuthSignConfirmSuppressionTimeout();
        this.passwordTimeoutMinutes = settings.getPasswordTimeout();
        this.selectTimeouts(this.passwordTimeoutMinutes, this.termsTimeoutMinutes);
    }

    private void selectTimeouts(int passwordTimeout, int termsTimeout) {
        // If the saved value is not in the list the default is tried; if that is missing too, the
        // failed search leaves index 0 selected.
        if (!this.selectPasswordTimeout(passwordTimeout)) {
            this.selectPasswordTimeout(CsiPreferences.defaultSettings.getPasswordTimeout());
        }

        if (!this.selectTermsTimeout(termsTimeout)) {
            this.selectTermsTimeout(CsiPreferences.defaultSettings.getAuthSignConfirmSuppressionTimeout());
        }

    }

    /**
     * Linear search of the value table; a miss selects index 0 and returns false, so the combo
     * keeps a valid index for the array lookups in hasChanges and saveSettings.
     */
    private boolean selectPasswordTimeout(int timeout) {
        for (int index = 0; index < passwordTimeoutValues.length; ++index) {
            if (timeout == passwordTimeoutValues[index]) {
                this.passwordTimeoutCombo.setSelectedIndex(index);
                return true;
            }
        }

        this.passwordTimeoutCombo.setSelectedIndex(0);
        return false;
    }

    /**
     * Same search as selectPasswordTimeout over the terms table, with index 0 ("Do not hide") as
     * the fallback.
     */
    private boolean selectTermsTimeout(int timeout) {
        for (int index = 0; index < termsTimeoutValues.length; ++index) {
            if (timeout == termsTimeoutValues[index]) {
                this.termsTimeoutCombo.setSelectedIndex(index);
                return true;
            }
        }

        this.termsTimeoutCombo.setSelectedIndex(0);
        return false;
    }

    @Override
	protected void saveSettings(CsiPreferences settings) {
        if (this.hasChanges()) {
            // Stores minutes, not the combo index; both settings are written even if only one
            // changed.
            settings.setPasswordTimeout(passwordTimeoutValues[this.passwordTimeoutCombo.getSelectedIndex()]);
            settings.setAuthSignConfirmSuppressionTimeout(termsTimeoutValues[this.termsTimeoutCombo.getSelectedIndex()]);
        }
    }

    @Override
	protected void loadSettings() {
        // Shows the defaults without touching the saved fields, so when they differ from the saved
        // values hasChanges reports it and a later saveSettings persists the defaults.
        this.selectTimeouts(CsiPreferences.defaultSettings.getPasswordTimeout(), CsiPreferences.defaultSettings.getAuthSignConfirmSuppressionTimeout());
    }

    @Override
	protected boolean isSettingsValid() {
        // Every selectable entry maps to a listed value, so there is nothing to reject.
        return true;
    }
}
