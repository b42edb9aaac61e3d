/*
 * Asks for the password of a PKCS #12 file being imported, showing a fixed instruction text above
 * a PasswordChangePanel. onOk accepts the entry only when the panel reports no errors, setting
 * confirmed and disposing the dialog. Cancelling just disposes it and leaves confirmed unchanged.
 * P12FileImporter builds this dialog, checks isConfirmed, then reads the entered password and uses
 * the confirm field as the key password.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.manager.HtmlLabel;
import au.gov.briravik.clapi.crypto.manager.ReadOnlyTextArea;

import java.awt.Component;
import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 *  Provides a dialog to prompt user for the password to use when IMPORTING
 *  a certificate set from a PKCS #12 file.
 */
public class ImportP12PasswordDialog extends BaseDialog
{
  //-------------------------------------------------------------------------------------

  private Collection        errors       = new LinkedList();
  private HtmlLabel         messageField  = new HtmlLabel( "");
  private PasswordChangePanel passwordPanel;

  File                p12File;


/**
 *  Constructor.
 *
 *  @param  parent   parent component to use for binding
 *  @param  p12File  the file to import
 */
  public ImportP12PasswordDialog ( Component parent, File p12File)
  {
    super( "Enter P12 file password", "ImportP12Password", parent);
    setName ( "DialogImportP12Password");


    this.p12File  = p12File;

    buildLayout();
  }


  //-------------------------------------------------------------------------------------

  private void buildLayout()
  {
    ReadOnlyTextArea instructions = new ReadOnlyTextArea(
          "The chosen P12 file is password-protected. Please enter the password to import the "+
          "contained digital certificates.");

    passwordPanel = new PasswordChangePanel( false, this);

    JPanel panel = new JPanel();
    panel.setLayout ( new BoxLayout( panel, BoxLayout.Y_AXIS));
      panel.add           ( Box.createVerticalStrut( 10));
      panel.add           ( passwordPanel);
    addNorthComponent( instructions);
    addCenteredPanel ( panel);
    setMinimumSize ( 250, 275);
    // Showing happens last, after every component is added; the constructor stores p12File before
    // calling buildLayout.
    showDialog();
  }

  //-------------------------------------------------------------------------------------
  //  Messages.


  void onOk()
  {
    // Earlier errors and the label text are reset before each check, so a second press with
    // corrected input starts clean.
    PasswordDialogUtils.clearErrors( errors, messageField);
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


  protected boolean isConfirmed()     { return confirmed; }


  //TODO: Should the array be cloned?
  char[] getEnteredPassword()  { return passwordPanel.enteredPassword;  }

  /**
   * An empty array here means no separate key password was given; P12FileImporter then uses the
   * entered password for the key as well.
   */
  char[] getPasswordConfirm()  { return passwordPanel.newPassword;      }


}
