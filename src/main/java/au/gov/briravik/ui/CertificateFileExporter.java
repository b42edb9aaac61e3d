/*
 * Writes a collection of certificates to a file through CertificateFileTransfer and tells the user
 * how it went in a message dialog. Encoding and I/O failures are logged at error level and shown
 * as the same generic error, so callers never receive an exception from export.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertificateFileTransfer;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.Collection;

import javax.swing.JOptionPane;

/**
 * Provides methods for exporting certificates from the CSI Store GUI
 * to a .CSIStore format file.
 */
class CertificateFileExporter
    implements Exporter
{
  /**
   * Used only as the owner of the message dialogs shown after an export.
   */
  private Component parent;


  CertificateFileExporter(Component parent)
  {
    this.parent = parent;
  }


  public void export(Collection exportables, File destination)
  {
    try
    {
      // A new ImportSession is made for each export call.
      CertificateFileTransfer.exportCertificates(new ImportSession(), exportables, destination);
      // Reached only if the transfer returned without throwing.
      OptionDialogs.showMessage(parent, "Certificate(s) exported " +
          "successfully.", "CSI - Information",
          JOptionPane.INFORMATION_MESSAGE);
    }
    catch(CertificateEncodingException cee)
    {
      Logs.log(CsiLogCategory.ERROR,
          "ActionManagerExport.exportCsiStore: " + "CertificateEncodingException.",
          cee);
      OptionDialogs.showMessage(parent, "An unexpected error " +
          "occurred while exporting the certificates.\n", "CSI - Error",
          JOptionPane.ERROR_MESSAGE);
    }
    catch(IOException ioe)
    {
      Logs.log(CsiLogCategory.ERROR,
          "ActionManagerExport.exportCsiStore: " + "IOException.",
          ioe);
      // Same text as the encoding-failure message, so the user cannot tell the two failures apart.
      OptionDialogs.showMessage(parent, "An unexpected error " +
          "occurred while exporting the certificates.\n", "CSI - Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }
}
