package au.gov.briravik.ui;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JOptionPane;

/**
 * Provides methods for exporting certificates from the CSI Store GUI
 * to a DER format file.
 */
class DerCertificateExporter
    implements Exporter
{
  private Component parent;

  DerCertificateExporter(Component parent)
  {
    this.parent = parent;
  }


  /**
   * Writes the DER encoding of the first certificate in the Collection
   * to the file.
   *
   * @param exportables a Collection of CsiCertificate objects.
   * @param file the destination file.
   */
  public void export(Collection exportables, File file)
  {
    // Only the first certificate is written. An empty collection throws NoSuchElementException
    // here, before the try, so no message is shown.
    CsiCertificate certificate = (CsiCertificate) exportables.iterator().next();
    boolean exportSuccess = false;
    FileOutputStream out = null;
    try
    {
      out = new FileOutputStream(file);
      out.write(certificate.getX509Certificate().getEncoded());

      out.flush();
      out.close();
      // Marks the stream as closed so the finally block does not close it a second time.
      out = null; // used in finally block.
      exportSuccess = true;
    }
    catch (Exception tse)
    {
      Logs.log(CsiLogCategory.ERROR, "CsiStorePanel.doPkcs12Export: " +
          "Unexpected TokenException.", tse);

      // show the error message
      OptionDialogs.showMessage(this.parent, "An unexpected error occurred while exporting the certificate(s).\n",
          "CSI - Error", JOptionPane.ERROR_MESSAGE);
    }
    finally
    {
      try
      {
        if (out != null)
        {
          out.close();
        }
      }
      catch(IOException ioe)
      {
        // it didn't close to start with.
      }
    }

    // Shown only after the finally block has run.
    if (exportSuccess)
    {
      OptionDialogs.showMessage(this.parent, "Certificate(s) exported" +
          " successfully.",
          "CSI - Information", JOptionPane.INFORMATION_MESSAGE);
    }

  }
}
