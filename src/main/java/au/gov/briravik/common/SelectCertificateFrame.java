package au.gov.briravik.common;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateGrouper;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CertificateTableModel;
import au.gov.briravik.clapi.crypto.CertificateTableSorter;
import au.gov.briravik.clapi.crypto.CertificateTypeList;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.HelpViewer;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.ModalWindow;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.ui.CertificateDetailsDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <p>Description: Allows a user to select a certificate used for signing transmissions.</p>
 */
public final class SelectCertificateFrame extends ModalWindow
{
    // Ivars.
    /** The list of certificates that can be used for signing transmissions. */
    private List m_certificates;

    /** Is this certificate selection table used for selecting a non-repudiation certificate? */
    private boolean m_isNonRepudiation;

    /** The index of the selected certificate. -1 indicates no selection has been made. */
    private int m_selection;

    /** The number of certificates in the list. */
    private int m_certsInList = -1;

    /** The table listing the available certificates. */
    private CertSelectTable m_table = null;

    /** The table model for viewing the m_certificates table. */
    private CertificateTableModel m_tableModel;

    /** The column sorter used for sorting certificate information. */
    private CertificateTableSorter m_tableSorter;

    /** The list of currently selected rows. */
    private ListSelectionModel m_rowSM;

    /** The certificate store holding the available certificates. */
    private CertificateStore m_store;

    /** The scroll panel that allows the table to scroll. */
    private JScrollPane m_tablePanel;

    /** The border panel to contain the control buttons. */
    private JPanel m_controlPanel;

    /** The select button. */
    private JButton m_selectButton;

    /** The cancel button. */
    private JButton m_cancelButton;

    /** The certificate detail button for viewing certificate information. */
    private JButton m_detailButton;

    /** The refresh button for the certificate list. */
    private JButton m_refreshButton;

    /** The help button for viewing help screens. */
    private JButton m_helpButton;

    /** Message for the table of certificates. */
    private JLabel m_messageLabel;

    // Ctors.
    /**
     * Create a certificate selector dialog that can be used to pick certificates used to sign transmissions.
     *
     * @param isNonRepudiation Is this certificate selector used to select certificates for non-repudiation?
     * @param title The title of this certificate selector.
     */
    public SelectCertificateFrame(final boolean isNonRepudiation, final String title)
    {
        // Loading happens in init, so the store reference and type flag must be set before it
        // runs.
        super(title);

        // Indicate whether the certificate selector is used to select a non-repudiation certificate.
        this.m_isNonRepudiation = isNonRepudiation;

        // Get a reference to the live Certificate Store.
        this.m_store = CertificateStore.getInstance();

        // Init loads the certificates before building the table, so the count checked in show is
        // already known.
        this.init();
    }

    /**
     * Show the selector.
     *
     * To retrieve the certificate the user has chosen, call getSelectedCertificate();
     */
    public void show()
    {
        // If there are no certificates to display, cancel.
        if (this.m_certsInList < 1)
        {
            // A count below 1 covers both an empty list and the initial -1 left when loading
            // failed. Cancelling leaves the selection at -1, so the caller gets null.
            final String errMsg = "No digital certificates are available for signing operations.";
            OptionDialogs.showMessage(ModalWindow.findDefaultFrame(), errMsg, "CSI - Information",
                JOptionPane.INFORMATION_MESSAGE);
            this.cancel();
        }
        else
        {
            // Display the dialog.
            super.show();
        }
    }

    /**
     * After the dialog is closed, this method can be called to find out whether a certificate was selected or cancelled.
     * An actual (CsiCertificate) instance will be returned if a selection was made, a null will be returned if the user cancelled the dialog.
     *
     * @return The certificate that was selected by the user.
     */
    public CsiCertificate getSelectedCertificate()
    {
        CsiCertificate cert = null;

        // The selection is a model index (converted through the sorter when it is recorded), so it
        // indexes the list directly whatever the sort order.
        if (this.m_selection == -1)
            cert = null;
        else
        	cert = ((CertificateSet2) this.m_certificates.get(this.m_selection)).getSigningCertificate();
        return cert;
    }

    /**
     * Initialise the dialog.
     */
    private void init()
    {
        // Populate the combo box and list.
        this.refresh();

        // Create the label containing the message to appear on the top of the dialog.
        this.m_messageLabel = new JLabel("");

        // Create the table model that will display certificate information.
        this.m_tableModel = new CertificateTypeList(this.m_certificates);

        // Add a sorting mechanism to the table model
        this.m_tableSorter = new CertificateTableSorter(this.m_tableModel);

        // Create a table that can select one or more rows.
        this.m_table = new CertSelectTable(this.m_tableSorter);

        // Set the sorter headers
        m_tableSorter.setTableHeader(m_table.getTableHeader());

        // Auto-resize is off so the widths applied next are kept and the scroll pane scrolls
        // horizontally.
        m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Make the columns as big as necessary, but keep the growing slack in the type column.
        this.m_tableModel.applyColumnWidths(this.m_table.getColumnModel());

        // Set the selection model.
        this.m_rowSM = this.m_table.getSelectionModel();
        // Single selection makes the minimum selection index the only selected row.
        this.m_rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Add the table to the scroll panel.
        this.m_tablePanel = new JScrollPane();
        this.m_tablePanel.getViewport().add(this.m_table);

        // Create all the command buttons and control panel.
        this.m_selectButton = new JButton("Select");
        this.m_cancelButton = new JButton("Cancel");
        this.m_detailButton = new JButton("Details...");
        this.m_refreshButton = new JButton("Refresh");
        this.m_helpButton = new JButton("Help");
        this.m_controlPanel = new JPanel();

        this.m_controlPanel.setLayout(new FlowLayout());
        this.m_controlPanel.add(this.m_selectButton);
        this.m_controlPanel.add(this.m_cancelButton);
        this.m_controlPanel.add(this.m_detailButton);
        this.m_controlPanel.add(this.m_refreshButton);

        // Add help button if not in server mode
        if ( !CsiPreferences.getInstance().isServerModeEnabled())
			this.m_controlPanel.add(this.m_helpButton);

        // Add all panels to the dialog.
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(this.m_messageLabel, BorderLayout.NORTH);
        this.getContentPane().add(this.m_tablePanel, BorderLayout.CENTER);
        this.getContentPane().add(this.m_controlPanel, BorderLayout.SOUTH);

        // Move the focus out of the table on Tab and Shift+Tab.
        this.m_table.addKeyListener(new KeyListener()
        {
            public void keyPressed(final KeyEvent event)
            {
                // The else binds to the inner if. Tab with exactly Shift goes to Help. Plain Tab,
                // or Tab with any other modifier combination, goes to Select. Other keys are
                // ignored.
                if(event.getKeyCode() == KeyEvent.VK_TAB)
                if(event.getModifiers() == KeyEvent.SHIFT_MASK)
                SelectCertificateFrame.this.m_helpButton.requestFocus();
                else
                SelectCertificateFrame.this.m_selectButton.requestFocus();
            }
            public void keyTyped(final KeyEvent event){}
            public void keyReleased(final KeyEvent event){}
        });

        // Create the listener that will trigger actions when command buttons are pushed.
        ActionListener cmdButtonPush = new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                // Enter in the table is routed through the Select button's click, so a disabled
                // Select button makes Enter do nothing.
                if (event.getSource().equals(SelectCertificateFrame.this.m_selectButton) == false)
                    SelectCertificateFrame.this.m_selectButton.doClick(); // Hit 'enter' in the table, which is equivalent to hitting the 'Select' button.
                else if (event.getSource().equals(SelectCertificateFrame.this.m_selectButton))
                    SelectCertificateFrame.this.select();
            }
        };

        // Enter only acts while the table itself has focus.
        this.m_table.registerKeyboardAction(cmdButtonPush, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                                            JComponent.WHEN_FOCUSED);

        this.m_selectButton.setMnemonic(KeyEvent.VK_S);
        this.m_selectButton.setToolTipText("Select the highlighted certificate for signing");
        this.m_selectButton.addActionListener(cmdButtonPush);


        // Create the listener that will trigger actions when command buttons are pushed.
        cmdButtonPush = new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                final Object source = event.getSource();

                // The remaining buttons share a second listener keyed on the event source.
                if (source.equals(SelectCertificateFrame.this.m_cancelButton))
                    SelectCertificateFrame.this.cancel();
                else if (source.equals(SelectCertificateFrame.this.m_detailButton))
                    SelectCertificateFrame.this.details();
                else if (source.equals(SelectCertificateFrame.this.m_helpButton))
                    SelectCertificateFrame.this.help();
                else if (source.equals(SelectCertificateFrame.this.m_refreshButton))
                    SelectCertificateFrame.this.refresh();
            }
        };

        this.m_cancelButton.setMnemonic(KeyEvent.VK_C);
        this.m_cancelButton.setToolTipText("Cancel certificate selection");
        this.m_cancelButton.addActionListener(cmdButtonPush);

        this.m_detailButton.setMnemonic(KeyEvent.VK_D);
        this.m_detailButton.setToolTipText("Show certificate details");
        this.m_detailButton.addActionListener(cmdButtonPush);

        this.m_helpButton.setMnemonic(KeyEvent.VK_H);
        this.m_helpButton.setToolTipText("Show help information");
        this.m_helpButton.addActionListener(cmdButtonPush);

        this.m_refreshButton.setMnemonic(KeyEvent.VK_R);
        this.m_refreshButton.setToolTipText("Refresh certificate list");
        this.m_refreshButton.addActionListener(cmdButtonPush);

        // Only want to listen to certain events
        this.m_rowSM.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(final ListSelectionEvent event)
            {
                // Check if the user is adjusting settings via mouse clicks...
        		if (event.getValueIsAdjusting())
                    return;

                // Record the row that the user selected!
                final ListSelectionModel localModel = (ListSelectionModel)event.getSource();
                // Converts the view row from the sorted table into the index used by the
                // certificate list.
                SelectCertificateFrame.this.m_selection = SelectCertificateFrame.this.m_tableSorter
                		.toModelRow(localModel.getMinSelectionIndex());
                SelectCertificateFrame.this.setButtonEnablement(true);
            }
        });

        // React to the top close button on the dialog frame.
        this.addWindowListener(new WindowAdapter()
        {
            // Closing the window counts as a cancel, so no certificate is returned.
            public void windowClosing(final WindowEvent event)
            {
                // The user cancelled the dialog: Record that we do NOT have a selected certificate.
                SelectCertificateFrame.this.cancel();
            }
        });

        // Check for double-clicks on the table.
        this.m_table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(final MouseEvent e)
            {
                // A double-click opens the details, not a selection, and it respects the Details
                // button's enabled state.
                if (e.getClickCount() == 2)
                    SelectCertificateFrame.this.m_detailButton.doClick();
            }
        });

        // Specify and compute sizes and extents.
        this.setButtonEnablement(true);
        this.minWidth = 500;
        this.minHeight = 250;

        // Set label text and properties.
        this.m_messageLabel.setText("Please select a certificate from the following list:");
        this.m_messageLabel.setBorder(new EmptyBorder(10,10,10,0));

        // Size the screen and center it.
        this.pack();
        final Dimension frameSize = this.getSize();
        final Toolkit toolkit = this.getToolkit();

        // Get the size of the screen
        final Dimension screenSize = toolkit.getScreenSize();

        // Display this window in the center of the screen.
        this.setLocation((screenSize.width - frameSize.width) / 2,
                         (screenSize.height - frameSize.height) / 2 - 50);
}

    /**
     * Method that processes selection events.
     */
    private void select()
    {
        // Check for a selection.
        if (this.m_selection != -1)
            this.dispose();
    }

    /**
     * Cancel this dialog and show nothing.
     */
    private void cancel()
    {
        // Record that the user cancelled the dialog
        this.m_selection = -1;
        // The selection is reset before disposing, so getSelectedCertificate returns null
        // afterwards.
        this.dispose();
    }

    /**
     * Show the help page for certificate selection.
     */
    private void help()
    {
        // Display wait cursor
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Create HelpViewer reference for this object
        final HelpViewer helpViewer = HelpViewer.getInstance(window);

        // Restore the default cursor
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        // Get page URI and show help page
        final java.net.URL resource = SelectCertificateFrame.class.getResource("/au/gov/briravik/helppages/IdentitySelectionScreen.htm");
        helpViewer.showPage(resource);
    }

    /**
     * Show the details of the selected certificate in a dialog.
     */
    private void details()
    {
        // The bounds check guards against a selection that no longer fits the current list.
        if ((this.m_selection >= 0) && (this.m_selection < this.m_certificates.size()))
        {
            // Display wait cursor
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Get the certificate set at position this.m_selection;
            final CertificateSet2 certificateSet = (CertificateSet2)this.m_certificates.get(this.m_selection);

            // Remove wait cursor
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            // Create the certificate details dialogue.
            new CertificateDetailsDialog(certificateSet, true, ModalWindow.findDefaultFrame());
        }
    }

    /**
     * Enable and disable buttons given a certain context.
     *
     * @param alive True to enable the controls that apply to the current selection.
     */
    private void setButtonEnablement(final boolean alive)
    {
        if (alive)
        {
            // The count equals the list size after the last successful refresh, so out-of-range or
            // -1 selections disable both buttons.
            if (this.m_selection >= 0 && this.m_selection < this.m_certsInList)
            {
                // The type code is chosen by the dialog's mode and passed to the certificate set's
                // validity check.
                final String certificateType = (this.m_isNonRepudiation) ? "NR" : "A";
                final CertificateSet2 certSet = (CertificateSet2)this.m_certificates.get(this.m_selection);
                if (certSet.isValidForType(certificateType))
                {
                    this.m_detailButton.setEnabled(true);
                    this.m_selectButton.setEnabled(true);
                }
                else
                {
                    // A set that is invalid for this type can still be inspected but not selected.
                    this.m_detailButton.setEnabled(true);
                    this.m_selectButton.setEnabled(false);
                }
            }
            else
            {
                this.m_detailButton.setEnabled(false);
                this.m_selectButton.setEnabled(false);
            }

        }
        else // Not alive.
        {
            this.m_detailButton.setEnabled(false);
            this.m_selectButton.setEnabled(false);
        }

        // Cancel and Help follow the flag. Refresh is never disabled here.
        this.m_cancelButton.setEnabled(alive);
        this.m_helpButton.setEnabled(alive);
    }

    /**
     * Refresh all certificates.
     */
    private void refresh()
    {
        try
        {
            // Update the certificate store with the latest information.
            this.m_store.refreshStore();

            // Get the certificate store slot for retrieving only certificates of the required type for non-repudiation or authentication.
            final int certSlot = (this.m_isNonRepudiation) ? 1 : 0;

            // Certificates are grouped first, then only those for this dialog's slot are kept.
            final List allCertsList = CertificateGrouper.getInstance().groupCurrentCertificates();
            this.m_certificates = CertificateGrouper.getInstance().filterBySlot(allCertsList, certSlot);
        }
        catch (final CertStoreException e)
        {
            // On failure the dialog is cancelled and the early return skips the reset below, so
            // the previous list and count stay as they were.
            Logs.log(CsiLogCategory.CERT_SELECTION, "CertStoreException in SelectCertificateFrame.", e);

            String errMsg = "An unexpected error occured while accessing certificate information.\n";
            OptionDialogs.showMessage(null, errMsg, "CSI - Error", JOptionPane.ERROR_MESSAGE);

            // The refresh has failed because the certificate store could not be accessed.
            SelectCertificateFrame.this.cancel();
            return;
        }

            // Reset and repopulate the list with the refreshed certificates.
            SelectCertificateFrame.this.m_certsInList = SelectCertificateFrame.this.m_certificates.size();
            // Any previous selection is dropped because row indexes may now refer to different
            // certificates.
            SelectCertificateFrame.this.m_selection = -1;
            // The first refresh runs from init before the selection model and table exist, hence
            // these null checks. The model is always created before the table.
            if (SelectCertificateFrame.this.m_rowSM != null)
                SelectCertificateFrame.this.m_rowSM.clearSelection();
            if (SelectCertificateFrame.this.m_table != null)
                SelectCertificateFrame.this.m_tableModel.setRows(SelectCertificateFrame.this.m_certificates);

}

    /**
     * Gives the certificate table the focus when the dialog is shown.
     * @param e The event that caused the dialog to be shown.
     */
    public void componentShown(final ComponentEvent e)
    {
        // The base handling runs first, then the table takes focus so Enter and Tab work at once.
        super.componentShown(e);

        // Ensure the certificate table has the focus
        m_table.requestFocus();
}
}
