/*
 * Builds an About page that shows the product title, the configured version and the running Java
 * version (with a server-mode note when enabled), plus one checkbox controlling whether the
 * management utility message appears at start up. The constructor lays out the components, logging
 * and reporting any failure, then loads the stored preference into the checkbox. showStartup holds
 * the last loaded or saved value, hasChanges compares it with the checkbox, and saveSettings
 * writes the preference only when the two differ.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class AboutPanel extends HelpPanel {

    private JCheckBox showStartupBox;
    private boolean showStartup;

    AboutPanel(Window owner) {
        super(owner, "/au/gov/briravik/helppages/About.htm");
        // Empty at first; initComponents renames the panel from its label texts once those labels
        // exist.
        this.setName("");

        try {
            this.initComponents();
        } catch (Exception e) {
            Logs.log(CsiLogCategory.ERROR, "A problem has occured while attempting to create the About CSI window.", e);
            OptionDialogs.showMessage(super.ownerWindow, "An unexpected error occurred while creating the About CSI window.", "CSI - Error", JOptionPane.ERROR_MESSAGE);
        }
        // Runs after the try block so the checkbox shows the stored preference and showStartup
        // gets the baseline that hasChanges compares against.
        this.loadCurrentSettings();
    }

    private void initComponents() {
        CsiPreferences preferences = CsiPreferences.getInstance();
        String versionText = "Version " + preferences.getVersion();
        String javaText = "(using Java " + System.getProperty("java.version");
        // Gives "(using Java <version>, server mode)" when server mode is on, otherwise just
        // closes the bracket.
        javaText = javaText + (preferences.isServerModeEnabled() ? ", server mode)" : ")");
        JLabel titleLabel = new JLabel("Common-use Signing Interface");
        // Style 1 is Font.BOLD and a null family falls back to the default font; alignment 0.5
        // centres the label in the vertical box.
        titleLabel.setFont(new Font((String) null, 1, 18));
        titleLabel.setAlignmentX(0.5F);
        JLabel versionLabel = new JLabel(versionText);
        versionLabel.setFont(new Font((String) null, 1, 14));
        versionLabel.setAlignmentX(0.5F);
        JLabel javaLabel = new JLabel(javaText);
        javaLabel.setFont(new Font((String) null, 1, 14));
        javaLabel.setAlignmentX(0.5F);
        this.setName(titleLabel.getText() + " " + versionText + " " + javaText);
        this.showStartupBox = new JCheckBox();
        this.showStartupBox.setText("Show Management Utility message at start up");
        this.showStartupBox.setAlignmentX(0.5F);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, 1));
        panel.add(Box.createVerticalStrut(30));
        panel.add(titleLabel);
        panel.add(Box.createVerticalStrut(10));
        panel.add(versionLabel);
        panel.add(Box.createVerticalStrut(5));
        panel.add(javaLabel);
        panel.add(Box.createVerticalStrut(70));
        panel.add(this.showStartupBox);
        this.setLayout(new BorderLayout());
        this.add(panel, "Center");
    }

    @Override
	protected void saveSettings(CsiPreferences settings) {
        if (this.hasChanges()) {
            // Updating the baseline makes hasChanges false again until the user toggles the box.
            this.showStartup = this.showStartupBox.isSelected();
            settings.setShowManagementUtilityWarning(this.showStartup);
        }
    }

    @Override
	protected void loadSettings() {
    }

    protected void loadCurrentSettings() {
        this.showStartup = CsiPreferences.getInstance().isShowManagementUtilityWarning();
        this.setStartupChecked(this.showStartup);
    }

    private void setStartupChecked(boolean checked) {
        this.showStartupBox.setSelected(checked);
    }

    protected boolean hasChanges() {
        return this.showStartup != this.showStartupBox.isSelected();
    }

    @Override
	protected boolean isSettingsValid() {
        return true;
    }
}
