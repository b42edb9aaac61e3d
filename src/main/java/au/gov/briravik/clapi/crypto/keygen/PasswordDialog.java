package au.gov.briravik.clapi.crypto.keygen;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.PasswordPolicy;
import au.gov.briravik.clapi.crypto.manager.ReadOnlyTextArea;
import au.gov.briravik.common.utils.AppIcon;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.ModalWindow;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/**
 * This class is responsible for creating and managing a modal dialog
 * for forcing the user to submit a valid password. 
 */

public final class PasswordDialog extends ModalWindow{


    // The password field.
    private final JPasswordField passwordField;

    // The confirmation password field.
    private JPasswordField confirmField = null;

    // Whether the user cancelled the dialog or not.
    private boolean cancelled = true;

    /**
     * Private constructor: instances are built only through requestPassword. promptForConfirmation
     * adds the confirm field, which turns on the policy and match checks.
     */
    private PasswordDialog(String message, boolean promptForConfirmation) {
        super("Please enter password.");
        
        JButton okButton, cancelButton;
        JPanel passwordDialogPanel, okCancelPanel;
        JLabel padlockLabel;
        JLabel bigSpace;
        passwordDialogPanel = new JPanel(new FlowLayout());
        okCancelPanel = new JPanel(new FlowLayout());
        
        ReadOnlyTextArea tA1 = new ReadOnlyTextArea(message);
        tA1.setBorder(new EmptyBorder(10,10,10,0));
        // Create the okButton and cancelButton and their listeners.
        okButton = new JButton("OK");
        okButton.setToolTipText("Enter password");
        cancelButton = new JButton("Cancel");
        cancelButton.setToolTipText("Cancel current operation");

        AppIcon icon = AppIcon.PADLOCK_ICON;
        
        padlockLabel = new JLabel(icon, JLabel.CENTER);
        

        // Both buttons route their action command through handleCommand.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              forwardCommand(PasswordDialog.this, e.getActionCommand());
            }
          };

        // Create three boxes for the three lines on the dialog.
        Box line1 = new Box(BoxLayout.X_AXIS);

        bigSpace = new JLabel();

        // The password field and its label.
        passwordField = new JPasswordField();
        JLabel passwordLabel = new JLabel("Password:");
        configureField(passwordField, okButton, passwordLabel);
        // The bigspace is to align the password and passwordlabel in both boxes.
        line1.add(passwordLabel);
        line1.add(passwordField);
        Box mainLine = new Box(BoxLayout.Y_AXIS);
        mainLine.add(bigSpace);
        mainLine.add(line1);
        // If sthe user is submitting a new password then add a line for the confirmation
        if (promptForConfirmation) {
            Box line2 = new Box(BoxLayout.X_AXIS);

            JLabel retypeLabel = new JLabel("Confirm:");
            line2.add(retypeLabel);
            confirmField = new JPasswordField();
            configureField(confirmField, okButton, retypeLabel);
            line2.add(confirmField);
            confirmField.setName("txtConfirmPassword");

            mainLine.add(Box.createVerticalStrut(10));
            mainLine.add(line2);
        }

        passwordDialogPanel.add(mainLine);
        okButton.setActionCommand("OK_PRESSED");
        okButton.setMnemonic(KeyEvent.VK_O);
        cancelButton.setActionCommand("CANCEL_PRESSED");
        cancelButton.setMnemonic(KeyEvent.VK_C);
        okButton.addActionListener(actionListener);
        cancelButton.addActionListener(actionListener);
        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);
        // Add the padlock to the password panel, then fill the content panel.
        passwordDialogPanel.add(padlockLabel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tA1, BorderLayout.NORTH);
        getContentPane().add(passwordDialogPanel,BorderLayout.CENTER);
        getContentPane().add(okCancelPanel, BorderLayout.SOUTH);
        passwordField.setName("txtPassword");       
        okButton.setName("btnOk");
        cancelButton.setName("btnCancel");      
        this.setName("KeyGen_Password_Dialog");
    }

    public static void hasModalDialogOpen() {

        String message = "The supplied password is incorrect.";
                
        OptionDialogs.showMessage(null, message, "CSI - Warning", JOptionPane.WARNING_MESSAGE);
    }



    /**
     * Enhances a JPasswordField to be used by the modal dialog.
     * @param field JPasswordField
     * @param b JButton
     * @param l JLabel
     */
    private void configureField(JPasswordField field, final JButton b, JLabel l) {
        l.setPreferredSize(new Dimension(70,20));
        l.setLabelFor(field);
        field.setColumns(35);

        // Pressing Enter in either field acts as OK, whichever field has focus.
        field.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                forwardCommand(PasswordDialog.this, "OK_PRESSED");            
            }
        });

        // OK is the default button only while a password field has focus.
        field.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
                getRootPane2().setDefaultButton(b);
            }

            public void focusLost(FocusEvent e) {
                getRootPane2().setDefaultButton(null);
            }

        });

    }

    /**
     * Interpets which button was pressed.
     * If OK_PRESSED:
     *      if there is a confirmation prompt (i.e. the changing of a password - so
     *      security is important) it checks that the new password is a strongPassword
     *      and that the the confirmation password and the password match. 
     * 
     * If either of these tests fail, the user is prompted with a message as to 
     * why they failed and reprompted.
     * 
     * If CANCEL_PRESSED:
     * The dialog is closed.
     * 
     * If the command does not have one of two specific names an error is thrown.
     * @param command String
     */
    private void handleCommand(String command) {
        
        if (command=="OK_PRESSED") {
            cancelled = false;
        } else if (command=="CANCEL_PRESSED") {
            cancelled = true;
        } else {
            String message =  "The command name can only be " +
                "OK_PRESSED or CANCEL_PRESSED. The command named passed was " + command;
            // Any other command is logged and thrown, and the dialog stays visible.
            Logs.log(CsiLogCategory.ERROR, message);
            throw new IllegalArgumentException(message);
        }

        if (!cancelled) {
            // Without a confirm field any input is accepted, including an empty one.
            if ((confirmField != null)) {
                // The policy check runs before the match check, so a weak password is rejected
                // even when both entries agree. On either failure both fields are cleared and the
                // dialog stays open.
                if (!PasswordPolicy.isStrongPassword(passwordField.getPassword())) {
                
                    passwordField.requestFocus();
                    String message = 
                        "The new password is not suitable.\n" +
                        "Passwords must contain at least " + PasswordPolicy.getMinLength() + 
                        " characters, with at\n" +
                        "least one uppercase and one non-alphabetic character.";
                    
                        OptionDialogs.showMessage(this, message, "CSI - Warning", JOptionPane.WARNING_MESSAGE);
                    clearPassword(passwordField);
                    clearPassword(confirmField);
                    passwordField.requestFocus();
                    return;
                }

                if (!Arrays.equals(passwordField.getPassword(), confirmField.getPassword())){
                
                    passwordField.requestFocus();
                    
                    String message = "The new password does not match the confirmation password.";
                    
                    OptionDialogs.showMessage(this, message, "CSI - Information", JOptionPane.INFORMATION_MESSAGE);
                    clearPassword(passwordField);
                    clearPassword(confirmField);
                    passwordField.requestFocus();
                    return;
                }
            }
        }
        // If the user entered a suitable password or the cancelled then dialog is hidden.
        setVisible(false);
    }



    // Converts each character to a null char, use to clear the ontents of a password field.
    private static void clearPassword(JPasswordField pwField) {
        // Zeroing affects the array returned by getPassword; the field's own contents are cleared
        // by setText.
        char[] pwChars = pwField.getPassword();
        if (pwChars == null) {
            return;
        }
        for(int i = 0; i < pwChars.length; i++){
            pwChars[i] = '\0';
        }
        pwField.setText("");        
    }

    // Returns the password the user entered. If the user cancelled the dialog
    // a null is returned.
    private char[] takePassword() {

        char[] copy=null;
        if (!cancelled){
            // The clone belongs to the caller, while both fields are cleared whichever way the
            // dialog ended.
            copy = passwordField.getPassword().clone();
        }
        clearPassword(passwordField);
        if (confirmField != null) {
            clearPassword(confirmField);
        }
        return copy;
    }

    /**
     * Returns null when cancelled. Otherwise the caller owns the returned array.
     */
    static char[] requestPassword(boolean promptForConfirmation, String message) {


        PasswordDialog passwordDialog = new PasswordDialog(message, promptForConfirmation);
        passwordDialog.pack();
        passwordDialog.setResizable(false);
        passwordDialog.center();
        
        passwordDialog.setVisible(true);
        // Execution halts here until the dialog is closed.

        char[] pass = passwordDialog.takePassword();

        // takePassword has already cleared the fields before dispose releases the window.
        passwordDialog.setVisible(false);
        passwordDialog.dispose();
        
        return pass;
    }

    
    static void forwardCommand(PasswordDialog dialog, String command) {
        dialog.handleCommand(command);
    }
}
