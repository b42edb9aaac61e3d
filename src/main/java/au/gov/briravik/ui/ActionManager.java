package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CertificateTableSorter;
import au.gov.briravik.clapi.crypto.SupportedAlgorithmList;
import au.gov.briravik.common.CertSelectTable;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.Window;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;

/**
*A base class for the actions that can be performed by the Certificate Manager.
*/
public abstract class ActionManager
{
    /**
     * These fields stay null until setUiElements runs, so execute() must not be called before it.
     */
    protected Window window = null;
    protected CertSelectTable certTable = null;
    protected CertificateTableSorter tableModel = null;
    protected SupportedAlgorithmList certStore = null;

    /**
    *Execute the current action for this instance.
    */
    public abstract void execute();

    /**
    *Sets the Swing elements required to perofrm the operation.
    *
    *@param window the parent Swing window of the action manager.
    *@param certTable the certificate table from which certificates will be selected.
    *@throws IllegalArgumentException if either parameter is null.
    */
    public void setUiElements(Window window, CertSelectTable certTable)
    {
        if (window == null)
        {
            throw new IllegalArgumentException("ActionManager.setUiElements(Window,CertSelectTable): Window is null.");
        }
        if (certTable == null)
        {
            throw new IllegalArgumentException("ActionManager.setUiElements(Window,CertSelectTable): CertSelectTable is null.");
        }
        this.window = window;
        this.certTable = certTable;
        // The table's model must be a CertificateTableSorter and its store a
        // SupportedAlgorithmList; any other type fails here with ClassCastException.
        tableModel = (CertificateTableSorter)certTable.getModel();
        certStore = (SupportedAlgorithmList)(tableModel.store);
    }

    /**
    *Gets the CSI store certificates selected in the table, warning the user
    *if none are selected or if non-CSI store certificates were dropped.
    *
    *@return a list of certificates selected.
    */

    protected Collection selectCertificates()
    {
        Collection collection = getSelectedCertificates();
        if (collection.size() == 0)
        {
            OptionDialogs.showMessage(window,
                                "No certificates were selected.  Please select at least one certificate.",
                                "CSI - Warning",
                                JOptionPane.WARNING_MESSAGE);
        }
        else
        {
            // This removes the non-CSI entries from collection in place, which is why collection's
            // size is checked again below.
            Collection noncsic = removeNonCsiCertificates(collection);
            if (collection.size() == 0)
            {
                OptionDialogs.showMessage(window,
                                        "No CSI store certificates were selected. Non-CSI store certificates should be managed with their provided applications.",
                                            "CSI - Warning",
                                            JOptionPane.WARNING_MESSAGE);

            }
            else if (noncsic.size() > 0)
            {
                // For example, 1 dropped gives "1 non-CSI store certificate was removed" and 3
                // give "3 non-CSI store certificates were removed".
                String objectNoun = noncsic.size() == 1 ? "certificate" : "certificates";
                String verb = noncsic.size() == 1 ? "was" : "were";
                String noun = objectNoun + " " + verb;

                OptionDialogs.showMessage(window, noncsic.size() + " non-CSI store " + noun +
                                        " removed from the selection. The operation will proceed with the remaining certificates.",
                                        "CSI - Warning",
                                        JOptionPane.WARNING_MESSAGE);

            }
        }
        // The result may be empty after a warning has been shown, so callers must check its size
        // before acting.
        return collection;
    }

    /**
    *Get the currently selected certificate from the Swing table.
    *
    *@return a CertificateSet2 instance for the selected certificate.
    */

    protected CertificateSet2 getSelectedCertificate()
    {
        // Unlike selectCertificates, this applies no CSI store filtering and shows no warning.
        return getFirstSelected();
    }

    /**
    *Get the first certificate selected in the Swing table.
    */
    private CertificateSet2 getFirstSelected()
    {
        Collection items = getSelectedCertificates();
        Object[] arr = items.toArray();
        // At least one row must be selected; with an empty selection arr[0] throws
        // ArrayIndexOutOfBoundsException.
        return (CertificateSet2)arr[0];
    }

    /**
    *Get all certificates currently selected in the Swing table.
    *
    *@return a Collection of CertificateSet2 elements, one for
    *each certificate selected.
    */
    private Collection getSelectedCertificates()
    {
        Collection collection = new LinkedList();
        int[] rows = certTable.getSelectedRows();
        for (int r : rows)
        {
            // Selected rows are view indexes, so each is mapped through the sorter before the
            // store is read.
            int modelRow = tableModel.toModelRow(r);

            CertificateSet2 entry = certStore.getRow(modelRow);

            collection.add(entry);
        }
        return collection;
    }

    /**
    *Removes any non-CSI certificates from the supplied collection
    *and returns the removed ones.
    */
    private Collection removeNonCsiCertificates(Collection collection)
    {
        Collection noncsic = new LinkedList();
        Iterator iter = collection.iterator();
        while (iter.hasNext())
        {
            CertificateSet2 cs = (CertificateSet2)iter.next();
            if (!cs.isCsiStore())
            {
                noncsic.add(cs);
                // Removal goes through the iterator, because calling collection.remove while
                // iterating a LinkedList would throw ConcurrentModificationException.
                iter.remove();
            }
        }
        return noncsic;
    }
}
