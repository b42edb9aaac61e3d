/*
 * Exports the selected CSI store certificate sets to a file the user chooses. A single set goes
 * through ExportCertDialog and, if asked, AdvancedExportDialog, which decide the format and which
 * certificates are written. Several sets are always written in CSI store format with all their
 * certificates. Both paths ask before replacing an existing file and pass a flat list of
 * certificates to the exporter from ExporterFactory.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.common.utils.OptionDialogs;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

class ExportActionManager
    extends ActionManager
{
    /*
    *See ActionManager.execute() for javadoc.
    */
    public void execute()
    {
        final Collection collection = selectCertificates();
        // A count of 0 returns silently because selectCertificates already showed a warning.
        switch (collection.size())
        {
            case 0:
                return;
            case 1:
                exportCertificate((CertificateSet2)collection.toArray()[0]);
                break;
            default:
                exportCertificates(collection);
                break;
        }
    }

    /*
    *Export a single certificate. Launch various dialogs, prompt the user for a location
    *and export the certificate.
    */

    private void exportCertificate(CertificateSet2 certificate)
    {
        // 2 = CSI store format
        int format = 2;
        // Starts as CSI store format with every certificate of the set, unless the advanced dialog
        // overrides both.
        Collection certs = null;

        ExportCertDialog confirmDialog = new ExportCertDialog(super.window, certificate);
        if (!confirmDialog.confirmed)
            return;

        if (confirmDialog.advanced)
        {
            AdvancedExportDialog advancedDialog = new AdvancedExportDialog(super.window, certificate);
            if (!advancedDialog.isConfirmed())
                return;

            format = advancedDialog.format;
            certs = advancedDialog.selectedCerts;
        }
        else
        {
            certs = new LinkedList();
            certs.addAll(certificate.toCertificateCollection().getInternalCollection());
        }

        // Select a file
        ExportFileChooser fileChooser = new ExportFileChooser(super.window, format);
        fileChooser.setSuggestedName(certificate.getSubjectName());

        File file = fileChooser.chooseFile();
        if (file == null)
            return;
        if (!confirmOverwrite(file))
            return;

        // A set with no certificates stops here, after the file dialogs, without writing anything.
        if (certs.size() == 0)
            return;

        ExporterFactory.getExporter(window, format).export(certs, file);
    }

    /*
    *For multiple certificates export in the CSI store format.
    *
    *@param collection Collection of CertificateSet2's to be exported.
    */
    private void exportCertificates(Collection collection)
    {
        // Format 2 is fixed here: several sets are only exported in CSI store format.
        ExportFileChooser fileChooser = new ExportFileChooser(window, 2);
        File file = fileChooser.chooseFile();
        if (file == null)
            return;
        if (!confirmOverwrite(file))
            return;

        // Flattens every set into one list of individual certificates, in selection order.
        Collection certificates = new LinkedList();
        Iterator iter = collection.iterator();
        while (iter.hasNext())
        {
            CertificateSet2 cs = (CertificateSet2)iter.next();
            certificates.addAll(cs.toCertificateCollection().getInternalCollection());
        }

        ExporterFactory.getExporter(window, 2).export(certificates, file);
    }

    /**
    *Confirms overwrite for an already existing file.
    *
    *@param file the file the overwrite will take place on.
    *@return boolean true if the overwrite is to go ahead, false otherwise.
    */
    protected boolean confirmOverwrite(File file)
    {
        // A new file needs no confirmation.
        if (!file.exists())
            return true;
        boolean confirmed = false;
        StringBuffer buf = new StringBuffer();
        buf.append("The file ");
        buf.append(file.getName());
        buf.append(" already exists. Replace the existing file?");

        int ret = OptionDialogs.showConfirmDialog(super.window,
                                      buf.toString(),
                                      "CSI - Confirmation",
                                      JOptionPane.YES_NO_OPTION,
                                      JOptionPane.QUESTION_MESSAGE);
        // Only an explicit Yes allows the overwrite; No, closing the dialog or any other result
        // refuses it.
        switch (ret)
        {
            case JOptionPane.YES_OPTION:
                confirmed = true;
                break;
            case JOptionPane.NO_OPTION:
            case JOptionPane.CLOSED_OPTION:
            default:
                confirmed = false;
                break;
        }
        return confirmed;
    }
}
