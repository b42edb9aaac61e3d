/*
 * Collects one or more passwords in a modal window. Callers add each prompt with addPasswordField
 * before calling initComponents, which lays out the label and field pairs, wires OK, Cancel,
 * Escape and Enter, then packs and centres the window. Confirming copies every field's characters
 * into passwordValues and sets confirmed; cancelling clears confirmed and disposes. getPassword
 * returns the captured arrays by index, and the static helpers let the anonymous listeners reach
 * private members.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.common.utils.ModalWindow;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;

final class PasswordEntryDialog extends ModalWindow {

    private JButton okButton;
    private JButton cancelButton;
    /**
     * labels and passwordFields grow together in addPasswordField, so index i of each belongs to
     * the same prompt; passwordValues follows the same order once captured.
     */
    private ArrayList labels = new ArrayList(3);
    private ArrayList passwordFields = new ArrayList(3);
    /**
     * Set true only by confirmDialog, reached from OK or Enter in a field.
     */
    public boolean confirmed = false;
    private ArrayList passwordValues = new ArrayList(3);
    private JPanel contentPanel;
    private JPanel buttonPanel;

    PasswordEntryDialog(String title) {
        super(title);
    }

    /**
     * Only fields added before this call are laid out, so every addPasswordField call must come
     * first.
     */
    void initComponents() {
        this.contentPanel = new JPanel(new BorderLayout());
        this.okButton = new JButton("OK");
        this.okButton.setMnemonic('O');
        this.okButton.setToolTipText("Continue");
        this.cancelButton = new JButton("Cancel");
        this.cancelButton.setMnemonic('C');
        this.cancelButton.setToolTipText("Cancel operation");
        this.buttonPanel = new JPanel();
        this.buttonPanel.add(this.okButton);
        this.buttonPanel.add(this.cancelButton);
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new GridBagLayout());
        // Each prompt takes two grid rows: label at row 2i and field at row 2i+1.
        int row = 0;

        for (int index = 0; index < this.labels.size(); ++index) {
            // Anchor 17 is WEST and fill 0 is NONE, so labels sit left at their natural size.
            fieldsPanel.add(
                    (JLabel) this.labels.get(index),
                    new GridBagConstraints(
                            0, row, 1, 1, 0.0D, 0.0D,
                            17, 0, new Insets(5, 10, 0, 10), 0, 0
                    )
            );
            ++row;
            JPasswordField field = (JPasswordField) this.passwordFields.get(index);
            // OK becomes the default button only while a password field has focus; losing focus
            // clears it.
            field.addFocusListener(new FocusListener() {
                @Override
				public void focusGained(FocusEvent event) {
                    PasswordEntryDialog.getContentPanel(PasswordEntryDialog.this).getRootPane().setDefaultButton(PasswordEntryDialog.getOkButton(PasswordEntryDialog.this));
                }

                @Override
				public void focusLost(FocusEvent event) {
                    PasswordEntryDialog.getContentPanel(PasswordEntryDialog.this).getRootPane().setDefaultButton(null);
                }
            });
            // Fill 2 is HORIZONTAL with weight 1.0, so fields stretch with the window, and the 25
            // pixel left inset indents them under their labels.
            fieldsPanel.add(
                    field,
                    new GridBagConstraints(
                            0, row, 1, 1, 1.0D, 0.0D,
                            17, 2, new Insets(5, 25, 5, 10), 0, 0
                    )
            );
            ++row;
        }

        // Condition 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape cancels wherever focus is
        // inside the panel.
        this.contentPanel.getInputMap(1).put(KeyStroke.getKeyStroke("ESCAPE"), "escapeAction");
        this.contentPanel.getActionMap().put("escapeAction", new AbstractAction() {
            @Override
			public void actionPerformed(ActionEvent event) {
                PasswordEntryDialog.handleCancel(PasswordEntryDialog.this);
            }
        });
        this.contentPanel.add(fieldsPanel, "Center");
        this.contentPanel.add(this.buttonPanel, "South");
        this.getContentPane().add(this.contentPanel);
        this.okButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent event) {
                PasswordEntryDialog.handleOk(PasswordEntryDialog.this);
            }
        });
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent event) {
                PasswordEntryDialog.handleCancel(PasswordEntryDialog.this);
            }
        });
        this.pack();
        this.setResizable(false);
        this.center();
    }

    void addPasswordField(String labelText) {
        JPasswordField field = new JPasswordField();
        // Pressing Enter in the field confirms the whole dialog, not just that field.
        field.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent event) {
                PasswordEntryDialog.handleOk(PasswordEntryDialog.this);
            }
        });
        JLabel label = new JLabel(labelText);
        label.setLabelFor(field);
        this.labels.add(label);
        this.passwordFields.add(field);
    }

    char[] getPassword(int index) {
        // Valid indexes run from 0 to size - 1; with two fields, index 2 throws.
        if (index < 0 || index > this.passwordFields.size() - 1) {
            throw new IllegalArgumentException("Attempting to access a password index that is out of bounds.");
        } else {
            // Captures on demand if OK was never pressed, e.g. after Cancel the list is empty and
            // the current field contents are read.
            if (this.passwordValues.size() != this.passwordFields.size()) {
                this.capturePasswords();
            }

            return (char[]) this.passwordValues.get(index);
        }
    }

    private void cancelDialog() {
        this.confirmed = false;
        this.dispose();
    }

    private void confirmDialog() {
        this.capturePasswords();
        this.confirmed = true;
        this.dispose();
    }

    private void capturePasswords() {
        // Clearing first stops repeated captures from appending a second copy of each password.
        this.passwordValues.clear();

        for (int index = 0; index < this.passwordFields.size(); ++index) {
            this.passwordValues.add(((JPasswordField) this.passwordFields.get(index)).getPassword());
        }

    }

    static JButton getOkButton(PasswordEntryDialog dialog) {
        return dialog.okButton;
    }

    static JPanel getContentPanel(PasswordEntryDialog dialog) {
        return dialog.contentPanel;
    }

    static void handleCancel(PasswordEntryDialog dialog) {
        dialog.cancelDialog();
    }

    static void handleOk(PasswordEntryDialog dialog) {
        dialog.confirmDialog();
    }
}
