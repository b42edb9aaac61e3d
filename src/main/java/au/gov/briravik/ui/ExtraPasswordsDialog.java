package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.manager.ReadOnlyTextArea;
import au.gov.briravik.clapi.crypto.manager.HtmlLabel;

import java.awt.Window;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Dialog box for entering additional passwords for different types of
 * usage, as supported by some soft certificates.
 */
class ExtraPasswordsDialog extends BaseDialog
{
  /**
   * Holds the MessageEntry errors from the last OK press. An empty collection means every password
   * was accepted.
   */
  private Collection pendingCertificates = new LinkedList();
  private HtmlLabel passwordPlaceholder = new HtmlLabel("");
  /**
   * Keyed by CsiCertificate, so getPassword must be given the same certificate objects that were
   * passed to the constructor.
   */
  private Map passwordPanels = new HashMap();

  /**
   * Instantiates the dialog box and the content.
   *
   * @param parent  a reference to the parent as a Window
   * @param certificates a Collection of CsiCertificate objects
   */
  ExtraPasswordsDialog(Window parent, Collection certificates)
  {
    super("Warning - additional password/s",
          "ExtraPasswords",
          parent);
    // The constructor shows the dialog itself; Pkcs12FileExporter reads isConfirmed right after
    // construction.
    buildPanels(certificates);
  }


  /**
   * Clears the error messages and validates the supplied passwords. If any
   * are wrong the errors are shown, otherwise the dialog is closed.
   */
  void onOk()
  {
    // Runs before errors are gathered again, so messages from an earlier press are replaced.
    PasswordDialogUtils.clearErrors(this.pendingCertificates, this.passwordPlaceholder);

    Iterator it = this.passwordPanels.values().iterator();
    while (it.hasNext())
    {
      CertificatePasswordPanel c = (CertificatePasswordPanel)it.next();
      this.pendingCertificates.addAll(c.getErrors());
    }
    // Any error keeps the dialog open. pack resizes the window to fit the messages now shown.
    if (this.pendingCertificates.size() > 0)
    {
      PasswordDialogUtils.showErrors(this.pendingCertificates, this.passwordPlaceholder);
      pack();
    }
    else
    {
      // confirmed is set only when every panel reports no errors.
      confirmed = true;
      dispose();
    }
  } // void onOk()


  /**
   * This is called when the user presses 'Cancel', closes the dialog.
   */
  void onCancel()
  {
    dispose();
  }


  char[] getPassword(CsiCertificate cert)
  {
    // A certificate that was not passed to the constructor has no panel, so c is null and the call
    // fails.
    CertificatePasswordPanel c = (CertificatePasswordPanel)this.passwordPanels.get(cert);
    return c.getPassword();
  }


  /**
   * Place the certificate summary panels and password fields onto
   * the dialog.
   */
  private void buildPanels(Collection certificates)
  {
    ReadOnlyTextArea explanationTextArea = new ReadOnlyTextArea("The digital certificate has different " +
        "passwords for each type of usage.\n" +
        "Please enter the correct password for each type of usage below.\n");

    GridBagPanel gbPanel = new GridBagPanel();

    gbPanel.addSingleRow(passwordPlaceholder);

    JLabel issuerLabel = new JLabel();
    Iterator it = certificates.iterator();
    // 250 px plus 75 px per certificate; for example, two certificates give 400. This value goes
    // into the static minimum shared by all dialogs.
    int dialogHeight = 250;
    while (it.hasNext())
    {
      CsiCertificate certificate = (CsiCertificate)it.next();
      CertificatePasswordPanel panel = new CertificatePasswordPanel(
            certificate, issuerLabel);
      passwordPanels.put(certificate, panel);
      gbPanel.addSingleRow(panel);
      gbPanel.addSpacer(5);
      dialogHeight += 75;
    }

    addNorthComponent(explanationTextArea);
    addCenteredPanel(gbPanel);
    setMinimumSize(350, dialogHeight);
    // Focus is requested before showDialog makes the window visible.
    focusOkButton();
    showDialog();
  } // private void buildPanels()
}
