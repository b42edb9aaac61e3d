/*
 * Asks for the password that will protect an exported PKCS #12 file, and keeps the dialog open
 * until the embedded PasswordChangePanel reports no errors. onOk clears earlier messages, gathers
 * the panel's errors and either shows them or marks the dialog confirmed and disposes it. Callers
 * then read isConfirmed and the two password arrays.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.manager.HtmlLabel;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 *  Dialog to prompt user for the password to use when exporting a selection
 *  of certificates to a PKCS #12 file.
 */
class ExportP12PasswordDialog extends BaseDialog
{
  //-------------------------------------------------------------------------------------

  private Collection        errors       = new LinkedList();
  private HtmlLabel         messageField  = new HtmlLabel( "");
  private PasswordChangePanel passwordPanel;

  Collection        certificates;


/**
 *  Constructor. Displays a panel for choosing a new password.
 */
  public ExportP12PasswordDialog ( Component parent, Collection certificateSets)
  {
    super ( "Enter P12 file password", "ExportP12Password", parent);


    this.certificates = certificateSets;

    buildLayout();
  }


  //-------------------------------------------------------------------------------------


  private void buildLayout()
  {
    setName ( "DialogExportP12Password");

    passwordPanel = new PasswordChangePanel( false, this);
    JPanel panel = new JPanel();
    panel.setLayout     ( new BoxLayout( panel, BoxLayout.Y_AXIS));
    panel.add           ( Box.createVerticalStrut( 10));
    panel.add           ( passwordPanel);

    addCenteredPanel ( panel);
    setMinimumSize ( 250, 250);
    // The dialog is shown at the end of construction, so the panel and layout must be built before
    // this call.
    showDialog();
  }

  //-------------------------------------------------------------------------------------
  //  Messages.


  void onOk()
  {
    // Errors are cleared first so that messages from an earlier press are not shown again
    // alongside new ones.
    PasswordDialogUtils.clearErrors(errors, messageField);
    errors.addAll( passwordPanel.getErrors());

    if (errors.size() > 0)
    {
      PasswordDialogUtils.showErrors( errors, messageField);
    }
    else
    {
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

  //---------------------------------------------------------------------------------------

  protected boolean isConfirmed()
  {
    return confirmed;
  }

  //TODO: Should the array be cloned?
  char[] getEnteredPassword()  { return passwordPanel.enteredPassword;  }

  /**
   * Returns the panel's newPassword field directly; read it after the dialog is confirmed, since
   * onOk sets confirmed only once the panel reports no errors.
   */
  char[] getPasswordConfirm()  { return passwordPanel.newPassword;      }



}
