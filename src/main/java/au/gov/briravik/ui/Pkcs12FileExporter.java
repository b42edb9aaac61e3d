package au.gov.briravik.ui;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.CertificateFilter2;
import au.gov.briravik.clapi.crypto.PasswordException;
import au.gov.briravik.clapi.crypto.SoftCertTokenProxy;
import au.gov.briravik.clapi.crypto.TokenStoreException;
import au.gov.briravik.clapi.pkcs12.Pkcs12Exception;
import au.gov.briravik.clapi.pkcs12.Pkcs12Exporter;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Provides methods for exporting certificates from the CSI Store GUI
 * to a PKCS #12 format file.
 */
class Pkcs12FileExporter
    implements Exporter
{

  private Component parent;


  Pkcs12FileExporter(Component parent)
  {
    this.parent = parent;
  }


  /**
   * Exports the Collection of certificates to a PKCS#12 file.
   * @param exportables The Collection containing references to CsiCertificate
   * objects.
   * @param destination The destination for export.
   */
  public void export(Collection exportables, File destination)
  {
    // Built from every exportable before the prompt. The filter below works on this full set, not
    // just the mismatched certificates.
    CertificateCollection certs = new CertificateCollection();
    Iterator it = exportables.iterator();
    while (it.hasNext())
    {
      CsiCertificate element = (CsiCertificate)it.next();
      certs.addCertificate(element);
    }
   char[] exportPassword;
   // this dialog prompts for and checks a PKCS#12 export password
   ExportP12PasswordDialog dialog = new ExportP12PasswordDialog(parent, exportables);
   if (!dialog.isConfirmed())
   {
     return;
   }
   char[] currentPasswords = dialog.getEnteredPassword();
   // If no new password was confirmed, the file is protected with the current password the user
   // entered.
   if (dialog.getPasswordConfirm().length == 0)
   {
     exportPassword = PasswordDialogUtils.copyPassword(currentPasswords);
   }
   else
   {
     exportPassword = dialog.getPasswordConfirm();
   }
    try
    {
      // need to check all certificates are able to be accessed and that
      // there are no issues with incorrect passwords etc
      Collection mismatchedCertificates = SoftCertTokenProxy.excludeMatching(new ImportSession(), exportables, currentPasswords);
      if (mismatchedCertificates.size() == exportables.size())
      {
        // no certificates in the store match/can "see" the supplied password
        OptionDialogs.showMessage(
            this.parent,
            "The supplied password is incorrect.",
            "CSI - Warning",
            JOptionPane.WARNING_MESSAGE);
        return;
      }
      else if (mismatchedCertificates.size() > 0)
      {
        // some certificates might have different passwords
        ExtraPasswordsDialog newDialog = new ExtraPasswordsDialog((Window)parent, mismatchedCertificates);
        if (!newDialog.isConfirmed())
        {
          // user doesn't want to supply different passwords.
          OptionDialogs.showMessage(
              this.parent,
              "The certificate export has been cancelled.",
              "CSI - Information",
              JOptionPane.INFORMATION_MESSAGE);
          // ensure password info is wiped from memory
          PasswordDialogUtils.wipePassword(currentPasswords);
          PasswordDialogUtils.wipePassword(exportPassword);
          return;
        }

        Iterator it2 = mismatchedCertificates.iterator();
        while (it2.hasNext())
        {
          CsiCertificate cert = (CsiCertificate)it2.next();
          // Each mismatched certificate is given its own password from the extra dialog together
          // with the current password. This lets the filter below, which takes only
          // currentPasswords, reach every certificate.
          SoftCertTokenProxy.changeCertificatePassword(new ImportSession(), cert, newDialog.getPassword(cert), currentPasswords);
        }
      }
    }
    catch (PasswordException pe)
    {
      Logs.log(CsiLogCategory.WARNING,
               "Unexpected Exception while exporting to P12 file: " + pe.getMessage(),
               pe);
      // Execution continues to the filter step after this warning; the method does not return
      // here.
      OptionDialogs.showMessage(this.parent, pe.getMessage(), "CSI - Warning",
          JOptionPane.WARNING_MESSAGE);
    }
    // filter the certificates to be exported
    Collection filteredCerts = null;
    try
    {
      // Uses only the current password, for every exportable.
      filteredCerts = CertificateFilter2.filterCertificates(new ImportSession(), certs, currentPasswords);
    }
    catch (TokenStoreException tse)
    {
      Logs.log(CsiLogCategory.ERROR, "CsiStorePanel.doPkcs12Export: " +
          "Unexpected TokenException.", tse);
      // tell the user all certificates could not be exported
      OptionDialogs.showMessage(this.parent, "An unexpected error occurred while exporting certificate(s).\n",
          "CSI - Error", JOptionPane.ERROR_MESSAGE);
      // ensure password info is wiped from memory
      PasswordDialogUtils.wipePassword(currentPasswords);
      PasswordDialogUtils.wipePassword(exportPassword);
      return;
    }

    // A null or empty result is treated as a cancelled export.
    if ((filteredCerts == null) || (filteredCerts.isEmpty()))
    {
      // no certificates to export
      OptionDialogs.showMessage(this.parent, "The certificate export has been cancelled.",
          "CSI - Information", JOptionPane.INFORMATION_MESSAGE);

      // ensure password info is wiped from memory
      PasswordDialogUtils.wipePassword(currentPasswords);
      PasswordDialogUtils.wipePassword(exportPassword);
      return;
    }

    try
    {
      // The finally block below wipes both arrays whether or not the save succeeds.
      Pkcs12Exporter.save(destination, new String(exportPassword), filteredCerts);
      OptionDialogs.showMessage(this.parent, "Certificate(s) exported" +
          " successfully.",
          "CSI - Information", JOptionPane.INFORMATION_MESSAGE);
    }
    catch (Pkcs12Exception p12e)
    {
      Logs.log(CsiLogCategory.ERROR, "CsiStorePanel.doPkcs12Export: " +
          "Unexpected Pkcs12Exception.  The originating error is " + p12e.getMessage(), p12e);

      // show the error message
      OptionDialogs.showMessage(this.parent, "An unexpected error occurred while exporting certificate(s).\n",
          "CSI - Error", JOptionPane.ERROR_MESSAGE);
    }
    finally
    {
      // ensure password info is wiped from memory
      PasswordDialogUtils.wipePassword(currentPasswords);
      PasswordDialogUtils.wipePassword(exportPassword);
    }
  }
}
