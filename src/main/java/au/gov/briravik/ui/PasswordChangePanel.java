package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.PasswordPolicy;
import au.gov.briravik.clapi.crypto.SoftCertTokenProxy;
import au.gov.briravik.clapi.pkcs12.Pkcs12Exception;
import au.gov.briravik.clapi.pkcs12.Pkcs12Importer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * A configurable panel for password entry/reentry.
 */
class PasswordChangePanel extends GridBagPanel implements Validatable, ActionListener
{
  /**
   * Column weights for the label and field columns, passed to GridBagPanel.
   */
  private static int[] gridWeights = {1,1};
  private JPasswordField existingPasswordField;
  private JPasswordField newPasswordField;
  private JPasswordField confirmPasswordField;
  public char[] enteredPassword;
  /**
   * Stays a zero-length array unless validation accepts a new password, so callers can test its
   * length to see whether one was chosen.
   */
  public char[] newPassword = new char[0];
  private boolean newPasswordRequired = false;
  private JCheckBox changePasswordCheckBox;
  BaseDialog parentDialog;


  /**
   * Instantiates a password panel.  If the 'newPasswordRequired' parameter
   * is false then the user will need to tick a checkbox before entering
   * the new password.
   *
   * @param boolean newPasswordRequired
   */
  public PasswordChangePanel(boolean newPasswordRequired, BaseDialog parentDialog)
  {
    super(gridWeights);
    this.newPasswordRequired = newPasswordRequired;
    this.parentDialog = parentDialog;
    layoutComponents();
  }


  /**
   * Adds the various user components.
   */
  private void layoutComponents()
  {
    existingPasswordField = new JPasswordField();
    existingPasswordField.setName("existPW");
    existingPasswordField.setPreferredSize(new Dimension(150,23));
    newPasswordField = new JPasswordField();
    newPasswordField.setName("newPW");
    newPasswordField.setPreferredSize(new Dimension(150,23));
    confirmPasswordField = new JPasswordField();
    confirmPasswordField.setName("confirmPW");
    confirmPasswordField.setPreferredSize(new Dimension(150,23));

    // The checkbox for changing passwords
    changePasswordCheckBox = new JCheckBox("I want to enter a new password:");
    changePasswordCheckBox.addActionListener(this);
    changePasswordCheckBox.setSelected(false);

    JLabel existPasswordLabel = new JLabel("Current password:");
    existPasswordLabel.setLabelFor(existingPasswordField);
    JLabel newPasswordLabel = new JLabel("New password:");
    newPasswordLabel.setLabelFor(newPasswordField);
    JLabel confirmPasswordLabel = new JLabel("Confirm password:");
    confirmPasswordLabel.setLabelFor(confirmPasswordField);

    // Makes Enter trigger the parent's OK button, including on Windows, where BaseDialog does not
    // set a default button.
    if (this.parentDialog.getRootPane2() != null)
    {
      this.parentDialog.getRootPane2().setDefaultButton(this.parentDialog.okButton);
    }

    addPairRow(existPasswordLabel, existingPasswordField);
    addSpanRow(Box.createVerticalStrut(7));
    // When a new password is mandatory, a plain label replaces the checkbox, so the user cannot
    // switch the requirement off.
    if (!this.newPasswordRequired)
    {
      addSpanRow(changePasswordCheckBox);
    }
    else
    {
      addSpanRow(new JLabel("Enter the new password below:"));
    }
    addSpanRow(Box.createVerticalStrut(4));
    addPairRow(newPasswordLabel, newPasswordField);
    addSpanRow(Box.createVerticalStrut(2));
    addPairRow(confirmPasswordLabel, confirmPasswordField);
    // The new and confirm fields start enabled only if newPasswordRequired is true, since the
    // checkbox begins unticked.
    setFieldsEnabled(true);
  } // private void layoutComponents()


  private void clearPasswordFields()
  {
    existingPasswordField.setText("");
    newPasswordField.setText("");
    confirmPasswordField.setText("");
  } // private void clearPasswordFields()


  /**
   * Supplied by the Validatable interface, this method performs input
   * validation.  The context is: if a valid password was supplied in the
   * existing password field but had to be changed, this method validates
   * the new password.
   *
   * This checks that:
   * <ul>
   * <li>an existing password was supplied and it is correct;
   * <li>if the 'newPasswordRequired' flag is true, a new password was entered
   *  and it meets minimum constraints;
   * <li>if a new password has been entered, and the 'newPasswordRequired' flag
   *  is false, the new password is not checked;
   * <li>if present, the new password and password confirmation match.
   * </ul>
   */
  public Collection getErrors()
  {
    Collection errors = new LinkedList();

    // store the entered password
    this.enteredPassword = existingPasswordField.getPassword();
    // An empty current password stops validation at once; none of the later checks run.
    if ((this.enteredPassword == null) || (this.enteredPassword.length == 0))
    {
      errors.add(new MessageEntry(
        this.existingPasswordField,
        "No password supplied."
      ));
      clearPasswordFields();
      this.existingPasswordField.requestFocus();
      return errors;
    }

    // How the current password is checked depends on the parent dialog's type. Any other parent
    // skips straight to the strength check.
    if (this.parentDialog instanceof ChangePasswordDialog)
    {

      // check that the password is the correct existing one
      CertificateSet2 certSet = ((ChangePasswordDialog)this.parentDialog).certificate;
      // excludeMatching returns the certificates the password does not open. For example, 3 before
      // and 3 after means it opened none. A partial match passes here.
      int certsBefore = certSet.toCertificateCollection().size();
      int certsAfterRemoval =
          SoftCertTokenProxy.excludeMatching(new ImportSession(), certSet, this.enteredPassword).size();
      if (certsAfterRemoval == certsBefore)
      {
        errors.add(new MessageEntry(
          this.existingPasswordField,
          "<html><body>" +
          "Incorrect password supplied.<br>" +
          "</body></html>"
        ));
        clearPasswordFields();
        this.existingPasswordField.requestFocus();
        return errors;
      }
    }
    else if (this.parentDialog instanceof ImportP12PasswordDialog)
    {
      File newFile = ((ImportP12PasswordDialog)this.parentDialog).p12File;
      try
      {
        // Building the importer is the password test; the importer itself is discarded.
        Pkcs12Importer importer = new Pkcs12Importer(newFile.getPath(), new String(this.enteredPassword));
      }
      catch(Pkcs12Exception p12e)
      {
        errors.add(new MessageEntry(
          this.existingPasswordField,
          "<html><body>" +
          "Incorrect password supplied.<br>" +
          "</body></html>"
        ));
        clearPasswordFields();
        this.existingPasswordField.requestFocus();
        return errors;
      }
    }
    else if (this.parentDialog instanceof ExportP12PasswordDialog)
    {
      // check that existing password is correct
      Collection certCol = ((ExportP12PasswordDialog)this.parentDialog).certificates;
      int certsBefore = certCol.size();
      int certsAfterRemoval =
          SoftCertTokenProxy.excludeMatching(new ImportSession(), certCol, this.enteredPassword).size();
      if (certsAfterRemoval == certsBefore)
      {
        errors.add(new MessageEntry(
          this.existingPasswordField,
          "<html><body>" +
          "Incorrect password supplied.<br>" +
          "</body></html>"
        ));
        clearPasswordFields();
        this.existingPasswordField.requestFocus();
        return errors;
      }
    }
    // A weak current password with an optional new one forces the checkbox on. Its handler sets
    // newPasswordRequired, so the next OK press demands a new password.
    if (!PasswordPolicy.isStrongPassword(this.enteredPassword))
    {
      if (!this.newPasswordRequired)
      {
        // If the new password was not required, then the old password is
        // implicitly required to be strong.
        errors.add(new MessageEntry(
          this.newPasswordField,
          "<html><body>" +
          "The existing password is not suitable.<br> Passwords must contain at least 8 characters, <br>with at least one uppercase and one non-alphabetic character.<br> Please enter a new password.</body></html>"
          ));
        // A second entry marks the confirm field without any text.
        errors.add(new MessageEntry(
          this.confirmPasswordField,
          null));
        this.changePasswordCheckBox.doClick();
        this.newPasswordField.requestFocus();
        return errors;
      }
      
    }
    else
    {
      // Strong current password and no new one required: newPassword takes the field's content
      // without any checks.
      if (!this.newPasswordRequired)
      {
        this.newPassword = this.newPasswordField.getPassword();
        // return with newPassword initialised.
        return errors;
      }
    }


    // A new password is required from here on.
    char[] first = this.newPasswordField.getPassword();
    // Reaching this point means newPasswordRequired is true, either from the constructor or from
    // ticking the checkbox.
    if ((first != null) && (first.length != 0))
    {
      char[] second = this.confirmPasswordField.getPassword();
      if ((second == null) || (second.length == 0))
      {
        errors.add(new MessageEntry(
          this.confirmPasswordField,
          "Password confirmation is empty."
        ));
        this.confirmPasswordField.requestFocus();
        return errors;
      }

      // Compares both length and content.
      if (!java.util.Arrays.equals(first, second))
      {
        errors.add(new MessageEntry(
          this.newPasswordField,
          "Passwords do not match."
        ));
        this.confirmPasswordField.requestFocus();
        return errors;
      }

      if (!PasswordPolicy.isStrongPassword(first))
      {
        errors.add(new MessageEntry(
          this.newPasswordField,
          "<html><body>" +
          "The new password is not suitable.<br> Passwords must contain at least 8 characters, <br>with at least one uppercase and one non-alphabetic character.<br>Please enter a new password.</body></html>"
        ));

        errors.add(new MessageEntry(
          this.confirmPasswordField,
          null));

        // Empty the password and confirm password fields
        this.newPasswordField.setText("");
        this.confirmPasswordField.setText("");
        this.newPasswordField.requestFocus();
        return errors;
      }
      // OK - the password is good.
      this.newPassword = first;
    }
    else if (this.newPasswordRequired) // The new password is required.
    {
      // No new password entered when it was required. Error.
      errors.add(new MessageEntry(
        this.newPasswordField,
        "<html><body>" +
        "A new password has not been entered.<br> Please choose one with a minimum length of 8 characters, <br>with at least one uppercase and one non-alphabetic character.<br>Please enter a new password.</body></html>"
      ));
      errors.add(new MessageEntry(
        this.confirmPasswordField,
        null));
      this.newPasswordField.requestFocus();
      return errors;
    }
    return errors;
  } // getErrors()


  /**
   * Sets all fields in this panel - before the checkbox is ticked, only
   * the existing password field is enabled.
   * @param enabled true if fields are to be enabled, false otherwise
   */
  public void setFieldsEnabled(boolean enabled)
  {
    existingPasswordField.setEnabled(enabled);
    existingPasswordField.setEditable(enabled);
    changePasswordCheckBox.setEnabled(enabled);
    // && binds tighter than ||, so newPasswordRequired keeps the new fields enabled even when
    // enabled is false.
    newPasswordField.setEnabled(enabled && changePasswordCheckBox.isSelected() || this.newPasswordRequired);
    newPasswordField.setEditable(enabled && changePasswordCheckBox.isSelected() || this.newPasswordRequired);
    confirmPasswordField.setEnabled(enabled && changePasswordCheckBox.isSelected() || this.newPasswordRequired);
    confirmPasswordField.setEditable(enabled && changePasswordCheckBox.isSelected() || this.newPasswordRequired);
  } // public void setFieldsEnabled(boolean enabled)


  /**
   * Required by the implemented ActionListener interface, this method handles
   * actions on the 'Change password' checkbox. If it is ticked then the new
   * password fields are enabled.
   */
  public void actionPerformed(ActionEvent e)
  {
    // Only checkbox events are handled; the panel is registered on nothing else.
    if (e.getSource() == this.changePasswordCheckBox)
    {
      if (this.changePasswordCheckBox.isSelected())
      {
        setNewPasswordFieldsEnabled(true);
        this.newPasswordField.requestFocus();
      }
      else
      {
        setNewPasswordFieldsEnabled(false);
      } // if/else (changePasswordCheckBox.isSelected())
    } // if (e.getSource() == changePasswordCheckBox)
  } // public void actionPerformed(ActionEvent)


  /**
   * Set the editable and enabled states of the new and confirmed new password
   * fields.
   */
  private void setNewPasswordFieldsEnabled(boolean enabled)
  {
    // Ticking the checkbox makes a new password mandatory in getErrors, and unticking makes it
    // optional again.
    this.newPasswordRequired = enabled;
    newPasswordField.setEnabled(enabled);
    newPasswordField.setEditable(enabled);
    confirmPasswordField.setEnabled(enabled);
    confirmPasswordField.setEditable(enabled);
  }
}
