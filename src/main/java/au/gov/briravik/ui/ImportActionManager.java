/*
 * Imports certificates from a file the user chooses into the CSI store. A loader from
 * StoreExporterFactory reads the identities, and resolveConflicts lets the user settle sets that
 * share certificates with the store. The remaining sets are imported, added to the table model and
 * reported with a count. The wait cursor set after the file is chosen is reset on every return
 * path that follows.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.Cursor;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

class ImportActionManager
    extends ActionManager
{
    /**
    *See ActionManager.execute() for javadoc.
    */
    public void execute()
    {
        File file = new ImportFileChooser(window).chooseFile();
        if (file == null)
        {
            return;
        }
        window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        CertificateImporter importer = StoreExporterFactory.createStoreExporter(window, file);
        // A null result ends the import with no message from this method; an empty result is
        // reported to the user.
        Collection certificates = importer.loadIdentities();
        if (certificates == null)
        {
            window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        if (certificates.size() == 0)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("No digital certificates found in the file ");
            buf.append(file.getName());
            buf.append(".");
            OptionDialogs.showMessage(window, buf.toString(), "CSI - Information", JOptionPane.INFORMATION_MESSAGE);
            window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        //find any conflicts with existing certs in the CSI store, get a list
        //of certs to import, and import them.
        certificates = resolveConflicts(certificates);

        // Null means the user cancelled the conflict dialog, and resolveConflicts has already
        // shown a message for that.
        if (certificates != null)
        {
            if (certificates.size() == 0)
            {
                OptionDialogs.showMessage(window, "No digital certificates were imported.", "CSI - Information",
                                          JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
                // The reported count comes from importCertificates, while addRows receives every
                // remaining set.
                int imported = importer.importCertificates(certificates);
                certStore.addRows(certificates);

                certStore.refreshPolicy();

                // Example: a count of 1 gives "Import complete: 1 certificate imported."
                String objectNoun = imported == 1 ? " certificate" : " certificates";
                OptionDialogs.showMessage(window, "Import complete: " + imported + objectNoun + " imported.",
                                          "CSI - Information", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return;
    }

    /**
    *Lets the user resolve conflicts with certificates already in the CSI store.
    *
    *@return the certificates left to import, or null if the user cancelled.
    */
    private Collection resolveConflicts(Collection imported)
    {
        if (imported.size() == 0)
            return imported;

        // Certificates already in the CSI store, which each imported certificate is checked
        // against with contains.
        CertificateCollection existing = CertificateStore.getInstance().getCertificates(true,
                                                                                        false,
                                                                                        false,
                                                                                        false);
        Collection duplicates = new LinkedList();

        Iterator iter = imported.iterator();

        while (iter.hasNext())
        {
            CertificateSet2 newEntry = (CertificateSet2)iter.next();
            Iterator newCerts= newEntry.toCertificateCollection().iterator();
            while (newCerts.hasNext())
            {
                CsiCertificate newCert = (CsiCertificate)newCerts.next();
                // A single shared certificate marks the whole set as a duplicate; break keeps the
                // set from being added twice.
                if (existing.contains(newCert))
                {
                    duplicates.add(newEntry);
                    break;
                }
            }
        }

        if (duplicates.size() > 0)
        {
            ConflictResolutionDialog dialog = new ConflictResolutionDialog(window, duplicates);
            if (!dialog.isConfirmed())
            {
                OptionDialogs.showMessage(window, "The import operation has been cancelled.",
                                      "CSI - Information",
                                      JOptionPane.INFORMATION_MESSAGE
                                    );
                return null;
            }

            // Sets returned by getKeptCertificates are dropped from the import. Example: three
            // sets are read, one shares a certificate and is kept, so two are imported.
            Collection resolvedConflicts = dialog.getKeptCertificates();
            imported.removeAll(resolvedConflicts);
        }
        return imported;
    }
}
