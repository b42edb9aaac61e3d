/*
 * Configures which PKCS#11 smart card or token the application uses. OK or Enter in the password
 * field runs autoConfigure, which tries each candidate library listed in the preferences and each
 * slot in it, testing the slot with the entered password; the first passing slot becomes the
 * single entry in pkcs11Modules and the dialog closes with configured set. Advanced opens
 * ConfigurationChooserDialog and adopts its selected identifiers, while Cancel and Escape close
 * with configured false. Callers read the public configured and pkcs11Modules fields once the
 * dialog is disposed.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.PKCS11Exception;
import au.gov.briravik.clapi.crypto.PKCS11Module;
import au.gov.briravik.clapi.crypto.PKCS11Slot;
import au.gov.briravik.clapi.crypto.PKCS11TokenInfo;
import au.gov.briravik.clapi.crypto.UserCancelledSignatureException;
import au.gov.briravik.clapi.crypto.TokenStoreException;
import au.gov.briravik.clapi.crypto.Pkcs11Token;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.ModalWindow;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

final class SmartCardConfigDialog extends ModalWindow implements ActionListener {

    /**
     * True only after a successful automatic test or an accepted advanced selection.
     */
    public boolean configured;
    /**
     * Starts empty rather than null, and autoConfigure resets it to empty before each attempt.
     */
    public String[] pkcs11Modules = new String[0];
    private ReadOnlyTextArea instructions;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JButton okButton;
    private JButton cancelButton;
    private JButton advancedButton;
    private JPanel buttonPanel;
    private JPanel passwordPanel;
    private JPanel inputPanel;

    SmartCardConfigDialog() {
        super("Smart card configuration");
        this.initComponents();
    }

    private void initComponents() {
        this.instructions = new ReadOnlyTextArea("Ensure that your smart card or hardware token is inserted into the reader, enter your password, and press OK.\n\nThe CSI will be automatically configured and will test the token or smart card for compatibility.");
        this.instructions.setBorder(new EmptyBorder(15, 10, 15, 10));
        this.passwordLabel = new JLabel("Password:          ");
        this.passwordField = new JPasswordField(25);
        this.passwordField.setAlignmentX(0.5F);
        // The dialog is the listener for the field and all three buttons; actionPerformed tells
        // them apart by source.
        this.passwordField.addActionListener(this);
        this.passwordPanel = new JPanel(new BorderLayout());
        this.passwordPanel.add(this.passwordLabel, "West");
        this.passwordPanel.add(this.passwordField, "East");
        this.passwordPanel.setBorder(new EmptyBorder(15, 10, 15, 50));
        this.inputPanel = new JPanel(new BorderLayout());
        this.inputPanel.add(this.passwordPanel, "North");
        this.okButton = new JButton("OK");
        this.okButton.setMnemonic('O');
        this.okButton.setToolTipText("Continue with automatic configuration");
        this.okButton.addActionListener(this);
        this.advancedButton = new JButton("Advanced...");
        this.advancedButton.setMnemonic('A');
        this.advancedButton.setToolTipText("Advanced configuration options");
        this.advancedButton.addActionListener(this);
        this.cancelButton = new JButton("Cancel");
        this.cancelButton.setMnemonic('C');
        this.cancelButton.setToolTipText("Cancel configuration changes");
        this.cancelButton.addActionListener(this);
        this.buttonPanel = new JPanel(new FlowLayout());
        this.buttonPanel.add(this.okButton);
        this.buttonPanel.add(this.cancelButton);
        this.buttonPanel.add(this.advancedButton);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(this.instructions, "North");
        mainPanel.add(this.inputPanel, "Center");
        mainPanel.add(this.buttonPanel, "South");
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(mainPanel, "Center");
        this.pack();
        super.minWidth = this.getWidth();
        super.minHeight = 250;
        this.center();
        // Repacks each time the window is shown so its size follows the current content.
        this.addComponentListener(new ComponentAdapter() {
            @Override
			public void componentShown(ComponentEvent event) {
                SmartCardConfigDialog.this.pack();
            }
        });
        // Escape behaves like Cancel from anywhere inside the main panel.
        mainPanel.getInputMap(1).put(KeyStroke.getKeyStroke("ESCAPE"), "escapeAction");
        mainPanel.getActionMap().put("escapeAction", new AbstractAction() {
            @Override
			public void actionPerformed(ActionEvent event) {
                SmartCardConfigDialog.setConfigured(SmartCardConfigDialog.this, false);
                SmartCardConfigDialog.this.dispose();
            }
        });
    }

    @Override
	public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        // Enter in the password field takes the same path as the OK button.
        if (source.equals(this.cancelButton)) {
            this.configured = false;
            this.dispose();
        } else if (source.equals(this.okButton) || source.equals(this.passwordField)) {
            this.submitPassword();
        } else if (source.equals(this.advancedButton)) {
            ConfigurationChooserDialog chooser = new ConfigurationChooserDialog();
            chooser.setVisible(true);
            // A cancelled chooser leaves this dialog open with its previous state.
            if (!chooser.cancelled) {
                this.pkcs11Modules = chooser.getSelectedIdentifiers();
                this.configured = true;
                this.dispose();
            }
        }
    }

    private void submitPassword() {
        // On failure autoConfigure has already shown its message and the dialog stays open for
        // another attempt.
        if (this.autoConfigure()) {
            this.configured = true;
            this.dispose();
        }
        try {
            // The token cache is refreshed whether or not configuration succeeded; a
            // TokenStoreException is only logged.
            Pkcs11Token.getInstance().refreshCache();
        } catch (TokenStoreException e) {
            Logs.log(CsiLogCategory.ERROR, "P11ConfigurationChooser.refreshTable(): TokenException", e);
        }
    }

    private boolean autoConfigure() {
        // The password is read once and the field cleared, with focus returned so a retry can be
        // typed straight away.
        char[] password = this.passwordField.getPassword();
        this.passwordField.setText("");
        this.passwordField.requestFocus();
        String[] possibleDlls = CsiPreferences.getInstance().getPkcs11PossibleDlls();
        this.pkcs11Modules = new String[0];
        // With no password or no candidate libraries the loop is skipped and only the final
        // warning is shown.
        if (password != null && possibleDlls != null && possibleDlls.length > 0) {
            for (int index = 0; index < possibleDlls.length; ++index) {
                try {
                    String dll = possibleDlls[index];
                    PKCS11Module module = PKCS11Module.getInstance(dll);
                    // A library that yields no module is skipped, as is a module without slots.
                    if (module != null) {
                        int slotCount = module.getNumberOfSlots();
                        if (slotCount > 0) {
                            for (int slotIndex = 0; slotIndex < slotCount; ++slotIndex) {
                                PKCS11Slot pkcs11Slot = module.getPKCS11Slot(slotIndex);
                                PKCS11TokenInfo tokenInfo = pkcs11Slot.getTokenInfo();
                                // PKCS#11 token info fields are blank padded, hence the trims
                                // before joining manufacturer and model with one space.
                                String tokenName = tokenInfo.getManufacturerID().trim() + ' ' + tokenInfo.getModel().trim();
                                int testResult = pkcs11Slot.testPKCS11Slot(password);
                                // A pass ends the whole search at once; the next three checks also
                                // stop the search, while FAILED or any other result moves on to
                                // the next slot.
                                if (testResult == PKCS11Slot.TEST_PASSED) {
                                    this.pkcs11Modules = new String[1];
                                    // Only the identifier of the passing slot is kept, so the
                                    // result holds exactly one entry.
                                    this.pkcs11Modules[0] = tokenInfo.getPkcs11Identifier(dll);
                                    OptionDialogs.showMessage(ModalWindow.findDefaultFrame(), "Automatic configuration successful for " + tokenName + ".\nThe CSI has now been configured to use this device.", "CSI - Information", JOptionPane.INFORMATION_MESSAGE);
                                    return true;
                                }

                                if (testResult == PKCS11Slot.FAILED_ON_TOKEN_PRESENT) {
                                    OptionDialogs.showMessage(ModalWindow.findDefaultFrame(), "Configuration failed for " + tokenName + ".\nThe smart card could not be detected in the reader.", "CSI - Warning", JOptionPane.WARNING_MESSAGE);
                                    return false;
                                }

                                if (testResult == PKCS11Slot.NO_USER_CERTIFICATES) {
                                    OptionDialogs.showMessage(ModalWindow.findDefaultFrame(), "Configuration failed for " + tokenName + ".\nThe smart card does not contain any digital certificates.", "CSI - Warning", JOptionPane.WARNING_MESSAGE);
                                    return false;
                                }

                                if (testResult == PKCS11Slot.FAILED_ON_LOGIN) {
                                    OptionDialogs.showMessage(ModalWindow.findDefaultFrame(), "Configuration failed for " + tokenName + ".\nPlease check your password and try again.", "CSI - Warning", JOptionPane.WARNING_MESSAGE);
                                    return false;
                                }

                                // FAILED warns but keeps searching, so if no later slot passes the
                                // user sees this warning and then the general one below.
                                if (testResult == PKCS11Slot.FAILED) {
                                    OptionDialogs.showMessage(ModalWindow.findDefaultFrame(), "PKCS#11 test failed for " + tokenName + ".\nAn error has occurred during operation or\nthe smart card does not contain any public/private key pairs.", "CSI - Warning", JOptionPane.WARNING_MESSAGE);
                                } else {
                                    // Unrecognised test results are logged rather than shown and
                                    // the search continues.
                                    Logs.log(CsiLogCategory.DIAGNOSTIC, "Error while testing PKCS#11 slot (" + tokenName + ") during" + " PKCS#11 Configuration.  Test result = " + testResult);
                                }
                            }
                        }
                    }
                } catch (PKCS11Exception e) {
                    // a library that cannot be used is skipped
                } catch (UserCancelledSignatureException e) {
                    // Cancelling during the slot test stops the search for every remaining
                    // library.
                    OptionDialogs.showMessage(ModalWindow.findDefaultFrame(), "The smart card configuration test was cancelled.", "CSI - Information", JOptionPane.INFORMATION_MESSAGE);
                    return false;
                }
            }
        }

        // Reached when every library and slot was tried without a pass or an early stop.
        OptionDialogs.showMessage(ModalWindow.findDefaultFrame(), "The CSI could not be configured to use this smart card or token.\nPlease check that all the required token software is installed,\nand/or try the advanced PKCS#11 configuration options.", "CSI - Warning", JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /**
     * Lets the Escape action set the field; returns the value it was given.
     */
    static boolean setConfigured(SmartCardConfigDialog dialog, boolean configured) {
        dialog.configured = configured;
        return configured;
    }
}
