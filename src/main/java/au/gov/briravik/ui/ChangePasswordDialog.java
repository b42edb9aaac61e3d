package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.SoftCertTokenProxy;
import au.gov.briravik.clapi.crypto.manager.HtmlLabel;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.Box;

/**
 *  Dialog for changing the password of a certificate set, built around a
 *  PasswordChangePanel.
 */
class ChangePasswordDialog extends BaseDialog implements PasswordVerifier
{
  //-------------------------------------------------------------------------------------

  private Collection      errors      = new LinkedList();
  private HtmlLabel       messageField = new HtmlLabel( "");

  /**
   * The set whose password is being changed; verifyPassword checks the entered password against
   * every certificate in it.
   */
  CertificateSet2  certificate;
  private PasswordChangePanel passwordPanel;


/**
 *  Constructor. Builds and shows the dialog.
 *
 *  @param  parent          parent component to bind to
 *  @param  certificateSet  the certificate set to change password for
 */
  public ChangePasswordDialog ( Component parent, CertificateSet2 certificateSet)
  {
    super( "Change passwords", "ChangePassword", parent);
    setName ( "DialogChangePassword");


    this.certificate  = certificateSet;

    buildLayout();
  }

  //-------------------------------------------------------------------------------------
  //  Messages.


  void onOk()
  {
    // The same errors collection is reused on every OK click, so old entries and label text are
    // cleared before the panel's current errors are collected.
    PasswordDialogUtils.clearErrors( errors, messageField);
    errors.addAll( passwordPanel.getErrors());

    if (errors.size() > 0)
    {
      PasswordDialogUtils.showErrors( errors, messageField);
    }
    else
    {
      // confirmed is set before dispose() so that a caller reading it after the dialog closes sees
      // the user's acceptance.
      confirmed = true;
      dispose();
    }
  }

  //-------------------------------------------------------------------------------------
  //  Messages.


  void onCancel()
  {
    dispose();
  }


  //-------------------------------------------------------------------------------------


  // verify the entered password against the certificate set; the argument is not used
  public boolean verifyPassword(char[] pw)
  {
    // excludeMatching returns the certificates in the set that the entered password does not
    // match.
    Collection unmatches = SoftCertTokenProxy.excludeMatching(new ImportSession(), certificate, getEnteredPassword());
    // The password counts as verified unless no certificate matched. For example, a set of 3 with
    // 2 unmatched gives true, and 3 unmatched gives false.
    return unmatches.size() != certificate.toCertificateCollection().size();
  }



  //TODO: SHould the array be cloned?
  char[] getEnteredPassword()  { return passwordPanel.enteredPassword;  }

  char[] getPasswordConfirm()  { return passwordPanel.newPassword;      }


  //-------------------------------------------------------------------------------------


  private void buildLayout()
  {
    // The panel is created before buildLayout adds it, and this dialog is passed to it as the
    // PasswordVerifier.
    passwordPanel = new PasswordChangePanel( true, this);


    GridBagPanel panel = new GridBagPanel();
      panel.addSingleRow( messageField);
      panel.addSingleRow( new CertDetailsPanel(certificate));
      panel.addSingleRow( Box.createVerticalStrut( 10));
      panel.addSingleRow( passwordPanel);

    addCenteredPanel ( panel);
    setMinimumSize ( 350, 350);
    // showDialog comes last so that every component is already in place when the dialog appears.
    showDialog();
  }
}
