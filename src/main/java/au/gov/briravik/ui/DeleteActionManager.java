/*
 * Deletes the selected CSI store certificate sets after a yes/no confirmation. Each group is
 * removed through SoftCertTokenProxy, and then the rows are dropped from the table model.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.SoftCertTokenProxy;
import au.gov.briravik.common.utils.OptionDialogs;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.JOptionPane;

class DeleteActionManager
    extends ActionManager
{
    /*
    *See ActionManager.execute() for javadoc.
    */
    public void execute()
    {
        Collection collection = selectCertificates();
        // selectCertificates has already warned the user when nothing usable is selected.
        if (collection.size() == 0)
            return;

        String noun = collection.size() > 1 ? "digital certificates" : "digital certificate";
        if (OptionDialogs.showConfirmDialog(window,
                                "Are you sure that you would like to delete the selected " + noun + "?",
                                "CSI - Confirmation",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
            return;

        Iterator iter = collection.iterator();
        while (iter.hasNext())
        {
            SoftCertTokenProxy.removeGroup(new ImportSession(), (CertificateSet2)iter.next());
        }
        // Rows are removed in one call, after every group has been removed from the store.
        certStore.removeRows(collection);
    }
}
