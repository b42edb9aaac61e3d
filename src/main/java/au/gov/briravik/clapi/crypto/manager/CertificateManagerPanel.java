/*
 * Builds and runs the main certificate store window: a searchable, sortable certificate table with
 * buttons to import, export, view, delete, change passwords, set the default certificate, refresh,
 * get help and open advanced options. The constructor lays out every component, then starts a
 * CertLoadTask, which loads the store and calls showCertificateTable to swap the loading panel for
 * the table. Every table row index is mapped to a model row through the sorter before the model is
 * read. Selection changes update the multipleSelected and nonCsiSelected flags, and
 * setActionsEnabled turns those flags, the selected row and server mode into each button's enabled
 * state and tooltip after selection changes and button actions.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.CertificateTableSorter;
import au.gov.briravik.clapi.crypto.SupportedAlgorithmList;
import au.gov.briravik.common.CertSelectTable;
import au.gov.briravik.common.utils.AbstractSettings;
import au.gov.briravik.common.utils.AppIcon;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.HelpViewer;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.ui.ActionManager;
import au.gov.briravik.ui.ActionManagerFactory;
import au.gov.briravik.ui.CertificateDetailsDialog;
import au.gov.briravik.ui.ComponentFocusTraversalPolicy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class CertificateManagerPanel
    extends JPanel
    implements ActionListener, ListSelectionListener
{
    /**
     * The owning window. It receives the focus traversal policy, is the parent of dialogs, and is
     * disposed by Exit and Escape.
     */
    private Window        window;
    private URL helpUrl;
    private JButton helpButton;
    private JButton advancedButton;
    private JButton exitButton;

    private JTextField searchField;
    private JButton    searchButton;
    private JButton    showAllButton;
    private JButton importButton;
    private JButton exportButton;
    private JButton viewDetailsButton;
    private JButton changePasswordButton;
    private JButton deleteButton;
    private JButton refreshButton;

    private JButton      setDefaultButton;
    /**
     * Shows the current default certificate, not the table selection.
     */
    private CertDetailsPanel detailsPanel;
    private CertSelectTable     certTable;
    /**
     * tableModel holds rows in model order and sorter wraps it for display. Any index taken from
     * certTable must go through sorter.toModelRow before it is used with tableModel.
     */
    private SupportedAlgorithmList    tableModel;
    private CertificateTableSorter sorter;

    private LoadingPanel loadingPanel = null;
    private JScrollPane scrollPane = null;

    /**
     * The current default certificate as last read from preferences or set here. It is null when
     * there is none or after the default is removed in removeCertificates.
     */
    private CertificateSet2 selectedCertificate;

    private boolean multipleSelected = false; // True if more than 1 item is selected.
    /**
     * True only when exactly one row is selected and its certificate is not from the CSI store. It
     * stays false for multi-row selections.
     */
    private boolean nonCsiSelected = false;

    CertLoadTask loadTask = null;

    public CertificateManagerPanel(Window window)
        throws Exception
    {

        this.window = window;
        try
        {
            // Components must exist before the task starts, because the task ends by calling
            // showCertificateTable, which uses the table model, scroll pane and loading panel.
            initComponents();
            loadTask = new CertLoadTask(this);
            loadTask.start();
            loadTask.get(); 

        }
        catch (Exception e)
        {
            // Any exception from setup or loading is logged and reported in a dialog. Buttons are
            // disabled around the dialog and re-enabled after it.
            setActionsEnabled(false);
            Logs.log(CsiLogCategory.ERROR,
                    "A problem has occured while attempting to create the store window.", 
                    e);
            OptionDialogs.showMessage(this.window,
                    "An unexpected error occurred creating the store window.",
                    "CSI - Error",
                    JOptionPane.ERROR_MESSAGE);
            setActionsEnabled(true);
        }
    }

    private void initComponents()
    {
        AppIcon csiLogo = AppIcon.LOGO_MEDIUM_ICON;

        //Create the 3 search components.
        searchField = new JTextField();
        searchField.setPreferredSize(new Dimension(160, 22));
        searchField.setEditable(true);
        searchField.setToolTipText("Search term to filter certificates by");

        searchButton = new JButton("Search");
        searchButton.addActionListener(this);
        searchButton.setMnemonic('S');
        searchButton.setToolTipText("Search for certificates according to your search term");

        showAllButton = new JButton("Show all");
        showAllButton.addActionListener(this);
        showAllButton.setMnemonic('O');
        // Show all starts disabled. searchCertificates enables it after a search with matches, and
        // clearSearch disables it again.
        showAllButton.setEnabled(false);
        showAllButton.setToolTipText("Clear your search term and show all certificates");

        // Create the CSI Default field.
        JLabel defaultLabel = new JLabel("Default certificate:");
        setDefaultButton = new JButton("Set default");
        setDefaultButton.addActionListener(this);
        setDefaultButton.setMnemonic('F');

        detailsPanel = new CertDetailsPanel();

        //Create the action buttons
        importButton = new JButton("Import...");
        importButton.addActionListener(this);
        importButton.setMnemonic('I');
        importButton.setToolTipText("Import keys and certificates from file");

        exportButton = new JButton("Export...");
        exportButton.addActionListener(this);
        exportButton.setMnemonic('E');

        viewDetailsButton = new JButton("View details");
        viewDetailsButton.addActionListener(this);
        viewDetailsButton.setMnemonic('V');

        changePasswordButton = new JButton("Change password...");
        changePasswordButton.addActionListener(this);
        changePasswordButton.setMnemonic('P');

        deleteButton = new JButton("Delete");
        deleteButton.addActionListener(this);
        deleteButton.setMnemonic('D');
        
        refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(this);
        refreshButton.setMnemonic('R');
        refreshButton.setToolTipText("Refresh certificate list");
        
        helpButton = new JButton("Help");
        helpButton.addActionListener(this);
        helpButton.setMnemonic('H');
        helpButton.setToolTipText("Display help");
        
        advancedButton = new JButton("Advanced");
        advancedButton.addActionListener(this);
        advancedButton.setMnemonic('A');
        advancedButton.setToolTipText("Display advanced options");
        
        exitButton = new JButton("Exit");
        exitButton.addActionListener(this);
        exitButton.setMnemonic('X');
        exitButton.setToolTipText("Exit CSI management utility");


        //Create the certificate table.
        tableModel = new SupportedAlgorithmList();

        sorter = new CertificateTableSorter(tableModel);

        certTable = new CertSelectTable(sorter);
        certTable.getSelectionModel().
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        certTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        tableModel.applyColumnWidths(certTable.getColumnModel());
        sorter.setTableHeader(certTable.getTableHeader());

        //Displays progress bar while certificates are loading.
        loadingPanel = new LoadingPanel();
        scrollPane = new JScrollPane();
        // The loading panel fills the scroll pane's view until showCertificateTable swaps in the
        // table.
        scrollPane.getViewport().add(loadingPanel);

        // On Windows force some buttons to a particular size.
        if (CsiPreferences.isWindows())
        {
            // On Windows each main button gets the same 110 by 23 preferred size. View details and
            // Change password also lose their margins, which leaves the fixed width for their
            // longer labels.
            Dimension bigSize = new Dimension(110, 23);

            setDefaultButton.setPreferredSize(bigSize);
            importButton.setPreferredSize(bigSize);
            exportButton.setPreferredSize(new Dimension(bigSize));
            viewDetailsButton.setPreferredSize(new Dimension(bigSize));
            viewDetailsButton.setMargin(new Insets(0, 0, 0, 0));
            changePasswordButton.setPreferredSize(new Dimension(bigSize));
            changePasswordButton.setMargin(new Insets(0, 0, 0, 0));
            deleteButton.setPreferredSize(new Dimension(bigSize));
            refreshButton.setPreferredSize(new Dimension(bigSize));
            helpButton.setPreferredSize(new Dimension(bigSize));
            advancedButton.setPreferredSize(new Dimension(bigSize));
            exitButton.setPreferredSize(new Dimension(bigSize));        
        }       
        
        searchField.addKeyListener(new KeyListener()
        {
            public void keyTyped(KeyEvent e)
            {
            }

            public void keyPressed(KeyEvent e)
            {
                // Enter in the search field acts as a click on Search.
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    searchButton.doClick();
                }
            }

            public void keyReleased(KeyEvent e)
            {
            }
        });
        
        //Clean up Tab behaviour in table
        removeTabKeys(certTable.getInputMap(JComponent.WHEN_FOCUSED));
        // Tab bindings are stripped from all three table input maps and their parents so the table
        // does not consume Tab itself. The key listener below handles Tab instead.
        removeTabKeys(certTable.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
        removeTabKeys(certTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));  
 
      
        certTable.addKeyListener(new KeyListener()
        {
            public void keyTyped(KeyEvent e)
            {
            }

            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_TAB)
                {
                    // Focus moves backward only when the modifiers equal SHIFT_MASK exactly, so
                    // Shift with Ctrl falls to the forward branch. Backward focus goes to Show all
                    // if it is enabled, otherwise to Search.
                    if (e.getModifiers() == KeyEvent.SHIFT_MASK)
                    {
                        if (showAllButton.isEnabled())
                        {
                            showAllButton.requestFocus();
                        }
                        else
                        {
                            searchButton.requestFocus();
                        }
                    }
                    else
                    {
                        if (setDefaultButton.isEnabled())
                        {
                            // Before Set default takes focus, its accessible name is rebuilt from
                            // the details panel, giving text such as "Current Default is Subject:
                            // <subject> Issuer: <issuer>".
                            setDefaultButton.getAccessibleContext().setAccessibleName("Current Default is " + detailsPanel.subjectLabel.getText()+detailsPanel.subjectField.getText()+detailsPanel.issuerLabel.getText()+detailsPanel.issuerField.getText());
                            
                            setDefaultButton.requestFocus();
                        }
                        else
                        {
                            // Forward Tab skips a disabled Set default and goes to Import.
                            importButton.requestFocus();
                        }
                    }
                }
               else{
                 // Enter and Delete work through doClick, which fires nothing while the button is
                 // disabled, so the same selection rules apply as for mouse clicks.
                 if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    {
                        viewDetailsButton.doClick();
                    }
                    else if (e.getKeyCode() == KeyEvent.VK_DELETE)
                    {
                        deleteButton.doClick();
                    }
               }
            }

            public void keyReleased(KeyEvent e)
            {
                // When Tab lands in a non-empty table with nothing selected, row 0 is selected so
                // that valueChanged enables the row actions. An empty table passes focus on to
                // Import, or back to Search with Shift.
                if (e.getKeyCode() == KeyEvent.VK_TAB)
                {
                   
                    if(sorter.getRowCount() != 0)
                    {
                   
                        if (certTable.getSelectedRowCount() == 0)
                        {
                            certTable.setRowSelectionInterval(0, 0);
                        }
                     }
                    else
                    {
                        if (e.getModifiers() == KeyEvent.SHIFT_MASK)
                        {
                            searchButton.requestFocus();
                        }
                        else
                        {
                            importButton.requestFocus();
                        }
                    }
                }
            }
        });
        
         certTable.addMouseListener(new MouseAdapter() 
        {
            public void mouseClicked(MouseEvent me) 
            {
                // A double-click acts as View details, so it is ignored whenever that button is
                // disabled.
                if (me.getClickCount() == 2) 
                {
                    viewDetailsButton.doClick();
                }
            }
        });
         

        

        // Escape anywhere inside this panel disposes the window, the same as Exit.
        this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke("ESCAPE"), "escapeAction");
        this.getActionMap()
            .put("escapeAction", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                window.dispose();
            }
        });

        setLayout(new BorderLayout());
        JPanel leftSpace = new JPanel(new BorderLayout());
        leftSpace.add(Box.createHorizontalStrut(10));
        JPanel rightSpace = new JPanel(new BorderLayout());
        rightSpace.add(Box.createHorizontalStrut(10));
        JPanel bottomSpace = new JPanel(new BorderLayout());
        bottomSpace.add(Box.createVerticalStrut(10));
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        add(leftSpace, BorderLayout.WEST);
        add(rightSpace, BorderLayout.EAST);
        add(bottomSpace, BorderLayout.SOUTH);
        add(mainPanel, BorderLayout.CENTER);

        JPanel csiLabelPanel = new JPanel();
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEFT);
        csiLabelPanel.setLayout(flowLayout);
        csiLabelPanel.add(new JLabel(csiLogo));

        JPanel certPanel = new JPanel();
        certPanel.setLayout(new BorderLayout());
        certPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.GRAY), 
                "Digital certificates"));

        JPanel searchPanel = new JPanel();
        searchPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        searchPanel.add(searchField);
        searchPanel.add(searchButton);
        searchPanel.add(showAllButton);

        JPanel defaultPanel = new JPanel();
        defaultPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        defaultPanel.add(defaultLabel);
        defaultPanel.add(detailsPanel);
        defaultPanel.add(setDefaultButton);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(importButton);
        buttonPanel.add(exportButton);
        buttonPanel.add(viewDetailsButton);
        buttonPanel.add(changePasswordButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(refreshButton);

        JPanel changePanel = new JPanel();
        changePanel.setLayout(new BoxLayout(changePanel, BoxLayout.Y_AXIS));
        changePanel.add(defaultPanel);
        changePanel.add(buttonPanel);

        certPanel.add(searchPanel, BorderLayout.NORTH);
        certPanel.add(Box.createHorizontalStrut(5), BorderLayout.WEST);
        certPanel.add(scrollPane, BorderLayout.CENTER);
        certPanel.add(Box.createHorizontalStrut(5), BorderLayout.EAST);
        certPanel.add(changePanel, BorderLayout.SOUTH);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));

        JPanel undoPanel = new JPanel();
        undoPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        bottomPanel.add(undoPanel);

        JPanel verticalPanel = new JPanel();
        // One row with any number of columns and 10 pixel gaps between Help and Advanced.
        verticalPanel.setLayout(new GridLayout(1, 0, 10, 10));
        undoPanel.add(verticalPanel);
        verticalPanel.add(helpButton);
        verticalPanel.add(advancedButton);

        JPanel quitPanel = new JPanel();
        quitPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        bottomPanel.add(quitPanel);
        quitPanel.add(exitButton);

        mainPanel.add(csiLabelPanel, BorderLayout.NORTH);
        mainPanel.add(certPanel, BorderLayout.CENTER);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        // The help page shown by showHelp. getResource returns null if the page is not on the
        // class path.
        helpUrl = CertificateManagerPanel.class.getResource(
                "/au/gov/briravik/helppages/MainScreen.htm");
        // The listener is added after layout. clearSelection plus setActionsEnabled(true) then
        // start with every row action disabled.
        certTable.getSelectionModel().addListSelectionListener(this);
        certTable.clearSelection();
        setActionsEnabled(true);

        // Lists the components in their intended Tab order, from the search field through the
        // table and buttons to Exit. The array is passed to the window's traversal policy together
        // with searchField, exitButton and certTable.
        Component comps[] =
            {
                searchField, searchButton, showAllButton, certTable,
                setDefaultButton, importButton, exportButton, viewDetailsButton,
                changePasswordButton, deleteButton, refreshButton, 
                helpButton, advancedButton, exitButton
            };
        window.setFocusTraversalPolicy(
                new ComponentFocusTraversalPolicy(searchField, exitButton, certTable, comps));
    }
    
    //recurses up the parent hierarchy and removes any tab-based key mappings
    private void removeTabKeys(InputMap map)
    {
       // Walks up the parent chain, and the null parent at the top ends the recursion.
       if (map == null)
        {
            return;
        }
       // keys() returns only bindings made directly in this map, and the recursive call handles
       // the parents. Removing entries while looping over this array copy does not disturb the
       // loop.
       KeyStroke[] maps = map.keys();
       if (maps != null)
       {
          for (int i=0;i<maps.length;i++)
          {
             // Matches Tab either as a typed character or as a key code.
             if (maps[i].getKeyChar() == '\t' || maps[i].getKeyCode() == KeyEvent.VK_TAB)
             {
                 map.remove(maps[i]);
             }
          }
       }
       removeTabKeys(map.getParent());     
    }

    /**
     * Shows the current default certificate unless server mode is enabled.
     */
    protected void updateDetails() 
    {
        AbstractSettings csiPreferences = CsiPreferences.getInstance();
        
        // In server mode the details panel and selectedCertificate are left as they were.
        if (!CsiPreferences.getInstance().isServerModeEnabled()) 
        {
            selectedCertificate = csiPreferences.getIdentity();
            detailsPanel.setCertificate(selectedCertificate);
        }
    }

    /**
     * Adds the table of available certificates to the scrollPane panel
     * and removes the progress bar for the loading page.
     */
    void showCertificateTable()
    {
        // Reloads the model first, then replaces the loading panel in the viewport with the table
        // and shows the default certificate.
        tableModel.refreshPolicy();
        scrollPane.getViewport().remove(loadingPanel);
        scrollPane.getViewport().add(certTable);
        updateDetails();

    }
    
    private void importCertificates()
    {
        // Import, export, delete and password change each take a manager from the factory, give it
        // the window and table, and execute it. The selection is not passed separately.
        ActionManager importer = ActionManagerFactory.getManager(1);
        importer.setUiElements(window, certTable);
        importer.execute();  
    }

    private void removeCertificates()
    {

        // The selection is captured before the remover runs, because removal can change the table
        // rows and selection.
        Collection selectedCerts = getSelectedCertificates();

        ActionManager remover = ActionManagerFactory.getManager(2);
        remover.setUiElements(window, certTable);
        remover.execute();  
        
        if (selectedCertificate != null)
        {
            boolean isCurrentCsiDefaultVisible = false;

            try
            {
                CertificateStore certStore = CertificateStore.getInstance();

                // The flag is true when the store no longer holds the default's primary
                // certificate. A CertStoreException leaves it false, so the default is kept.
                isCurrentCsiDefaultVisible =
                    !certStore.containsCertificate(
                        selectedCertificate.getPrimaryCertificate());
            }
            catch (CertStoreException e)
            {
                Logs.log(CsiLogCategory.STORE, "CsiStorePanel.doRemove() - CertStoreException while checking csistore",e);
            }

            if (isCurrentCsiDefaultVisible)
            {
                Iterator iter = selectedCerts.iterator();

                while (iter.hasNext())
                {
                    CertificateSet2 cert = (CertificateSet2) iter.next();

                    // Preferences and the details panel are cleared only when the missing default
                    // was in the selection the user removed. The first match returns.
                    if (cert.equals(selectedCertificate))
                    {
                        selectedCertificate = null;
                        CsiPreferences csiPreferences = CsiPreferences.getInstance();
                        csiPreferences.setAuthenticationCertificate((CsiCertificate)null);
                        csiPreferences.setNonRepudiationCertificate((CsiCertificate)null);
                        detailsPanel.setCertificate(selectedCertificate);

                        return;
                    }
                }
            }
        }
    }

    private Collection getSelectedCertificates()
    {
        Collection col = new LinkedList();

        // getSelectedRows gives view indices in ascending order, and each is mapped to its model
        // row, so the collection follows display order.
        int rows[] = certTable.getSelectedRows();

        for (int i = 0; i < rows.length; i++)
        {

            int r = rows[i];
            CertificateSet2 cert = tableModel.getRow(sorter.toModelRow(r));

            col.add(cert);
        }
        return col;
    }
    
    private void showAdvancedOptions()
    {
        new AdvancedOptionsDialog(window, this, true);
       
    }

    private void exportCertificates()
    {
        ActionManager exporter = ActionManagerFactory.getManager(0);
        exporter.setUiElements(window, certTable);
        exporter.execute(); 
    }

    private void showHelp()
    {
        // The wait cursor covers looking up the help viewer and showing the page, then reverts to
        // the default cursor.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        HelpViewer.getInstance(window).showPage(helpUrl);
        this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    private void showDetails(CertificateSet2 cert)
    {

        // A null certificate opens no dialog.
        if (cert != null)
        {

            new CertificateDetailsDialog(cert, true, window);
        }
    }

    private void changePassword()
    {
        ActionManager passChanger = ActionManagerFactory.getManager(3);
        passChanger.setUiElements(window, certTable);
        passChanger.execute();
    
        
    }

    private void searchCertificates()
    {
        int numberOfRows = 0;

        // An empty search term behaves like Show all.
        if (searchField.getText().equals(""))
        {
            clearSearch();

            return;
        }

        // The term is lowercased before filtering, and the returned row count decides which
        // message follows.
        numberOfRows =
            tableModel.filterRows(searchField.getText().toLowerCase());

        // With no matches only a message appears. Show all is not enabled and the field keeps the
        // term.
        if (numberOfRows == 0)
        {
            OptionDialogs.showMessage(window,
                "No matching digital certificates found.",
                "CSI - Information", JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            showAllButton.setEnabled(true);
            searchField.requestFocus();
        }
    }

    private void clearSearch()
    {
        // Resets the filter with an empty term, empties the field and disables Show all.
        tableModel.filterRows("");
        searchField.setText("");
        showAllButton.setEnabled(false);
    }

    void refreshList()
    {
        // clearSearch runs first, so the reloaded list is shown with an empty search term.
        clearSearch();
        tableModel.refreshPolicy();
    }


    /**
     * Sets the new default CSI certificate.
     */
    void setDefaultCertificate()
    {
        // This refuses a multi-row selection even though setActionsEnabled normally disables the
        // button in that case.
        if (multipleSelected)
        {
            OptionDialogs.showMessage(this,
                "Only one digital certificate may be the default.",
                "CSI - Information", JOptionPane.INFORMATION_MESSAGE);

            return;
        }

        // Relies on one selected row. setActionsEnabled disables this button with no selection,
        // with several CSI rows selected, for a certificate outside its validity range, and in
        // server mode.
        int row = certTable.getSelectedRow();

        CertificateSet2 cert =
            tableModel.getRow(sorter.toModelRow(row));
        CsiCertificate signingCertificate = cert.getSigningCertificate();
        CsiCertificate nonRepudiationCertificate = cert.getNonRepudiationCertificate();

        // With neither usage the certificate is refused. With exactly one usage the user must
        // confirm, and the missing one is named; for example, a signing certificate without a
        // non-repudiation certificate asks about non-repudiation operations. With both usages it
        // is set without asking.
        if((signingCertificate == null)&&(nonRepudiationCertificate == null))
        {
            OptionDialogs.showMessage(this,
                    "The selected digital certificate can not be set as default "
                            + "\nas it can neither be used for authentication nor"
                            + " for non-repudiation.",
                    "CSI - Warning", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if((signingCertificate == null) || (nonRepudiationCertificate == null))
        {
            String missingUsage;
            if (signingCertificate == null) 
            {
                missingUsage = "authentication";
            }
            else
            {
                missingUsage = "non-repudiation";
            }     
            
            int answer =
                OptionDialogs.showConfirmDialog(this, 
                    "The selected digital certificate can not be used for "+
                        missingUsage+" operations\n" +
                        "Are you sure you want to set the selected "+
                        "certificate as default?.",
                    "CSI - Confirmation", JOptionPane.YES_NO_OPTION, 
                        JOptionPane.QUESTION_MESSAGE);

            if (answer != JOptionPane.YES_OPTION)
            {
                return;
            }
        }

        CsiPreferences csiPreferences = CsiPreferences.getInstance();
        // The choice is stored in preferences, shown in the details panel, announced through the
        // button's accessible name and kept in selectedCertificate for later use by
        // removeCertificates.
        csiPreferences.setDefaultIdentity(cert);
        detailsPanel.setCertificate(cert);
        setDefaultButton.requestFocus(true);
        setDefaultButton.getAccessibleContext().setAccessibleName("Current Default is " + detailsPanel.subjectLabel.getText()+detailsPanel.subjectField.getText()+detailsPanel.issuerLabel.getText()+detailsPanel.issuerField.getText());
        this.selectedCertificate = cert;
    }

    void setActionsEnabled(boolean enabled)
    {
        // The general buttons follow enabled directly, but every row action also needs rows and a
        // selection, as the branches below decide.
        importButton.setEnabled(enabled);
        refreshButton.setEnabled(enabled);
        exitButton.setEnabled(enabled);
        helpButton.setEnabled(enabled);
        advancedButton.setEnabled(enabled);
        // With no rows or no selection every row action is disabled, whatever enabled says.
        if ((tableModel.getRowCount() == 0) || (certTable.getSelectedRow() == -1))
        {
            deleteButton.setEnabled(false);
            deleteButton.setToolTipText("Select a CSI store certificate to remove");
            exportButton.setEnabled(false);
            exportButton.setToolTipText("Select a CSI store certificate to export");
            viewDetailsButton.setEnabled(false);
            viewDetailsButton.setToolTipText("Select an certificate to view details");
            changePasswordButton.setEnabled(false);
            changePasswordButton.setToolTipText("Select a CSI store certificate to change password");
            setDefaultButton.setEnabled(false);
            setDefaultButton.setToolTipText("Select a certificate to set as default");
        }
        else
        {
            // A single non-CSI store certificate can only be viewed or made default. Delete,
            // export and password change are refused.
            if(nonCsiSelected)
            {
                deleteButton.setEnabled(false);
                deleteButton.setToolTipText("Can not remove non-CSI store certificate");
                exportButton.setEnabled(false);
                exportButton.setToolTipText("Can not export non-CSI store certificate");
                viewDetailsButton.setEnabled(enabled);
                viewDetailsButton.setToolTipText("Display digital certificate details");
                changePasswordButton.setEnabled(false);
                changePasswordButton.setToolTipText("Can not change password of non-CSI store certificate");
                setDefaultButton.setEnabled(enabled);

            }
            else
            {
                deleteButton.setEnabled(enabled);
                exportButton.setEnabled(enabled);
                // Several selected CSI rows allow only delete and export. View details, Change
                // password and Set default need exactly one row.
                viewDetailsButton.setEnabled(enabled && !multipleSelected);
                changePasswordButton.setEnabled(enabled && !multipleSelected);
                setDefaultButton.setEnabled(enabled && !multipleSelected);

                if(multipleSelected)
                {
                    deleteButton.setToolTipText("Remove these certificates from the CSI store");
                    exportButton.setToolTipText("Export to migrate or backup these certificates");
                    viewDetailsButton.setToolTipText("Can not display multiple certificate details");
                    changePasswordButton.setToolTipText("Can not change password of multiple certificates");
                    setDefaultButton.setToolTipText("Can not set multiple certificates as default");
                }
                else
                {
                    deleteButton.setToolTipText("Remove this certificate from the CSI store");
                    exportButton.setToolTipText("Export to migrate or backup this certificate");
                    viewDetailsButton.setToolTipText("Display certificate details");
                    changePasswordButton.setToolTipText("Change certificate password");
                }
            }
        }
        // Set default stays enabled only for a certificate inside its validity range, checked on
        // the row from getSelectedRow.
        if (setDefaultButton.isEnabled())
        {
            int row = certTable.getSelectedRow();
            if(tableModel.getRow(sorter.toModelRow(row)).isWithinValidityRange())
            {
                setDefaultButton.setToolTipText("Set as default certificate");
            }
            else
           {
               setDefaultButton.setEnabled(false);
               setDefaultButton.setToolTipText("Can not set an invalid certificate as default");
           }
        }
        // Server mode is checked last, so it overrides everything above and disables Set default.
        if(CsiPreferences.getInstance().isServerModeEnabled())
        {
            setDefaultButton.setEnabled(false);
            setDefaultButton.setToolTipText("Can not set a default certificate in Server Mode");
        }
    }

    public void actionPerformed(ActionEvent ae)
    {
        Object obj = ae.getSource();

        // The source is compared against each button in turn. A null source does nothing and skips
        // the state refresh at the end.
        if (obj == null)
        {
            return;
        }
        else if (obj.equals(importButton))
        {
            importCertificates();
        }
        else if (obj.equals(exportButton))
        {
            exportCertificates();
        }
        else if (obj.equals(deleteButton))
        {
            removeCertificates();
        }
        else if (obj.equals(changePasswordButton))
        {
            changePassword();
        }
        else if (obj.equals(exitButton))
        {
            window.dispose();
        }
        else if (obj.equals(searchButton))
        {
            searchCertificates();
        }
        else if (obj.equals(showAllButton))
        {
            clearSearch();
            searchField.requestFocus();
        }
        else if (obj.equals(setDefaultButton))
        {
            setDefaultCertificate();
        }
        else if (obj.equals(refreshButton))
        {
            refreshList();
        }
        else if (obj.equals(viewDetailsButton))
        {
            // Reached only through the enabled View details button, which needs a selected row, so
            // row is not -1 here.
            int row = certTable.getSelectedRow();

            showDetails(tableModel.getRow(sorter.toModelRow(row)));
        }
        else if (obj.equals(helpButton))
        {
            showHelp();
        }
        else if (obj.equals(advancedButton))
        {
            showAdvancedOptions();
        }
        // Button states are recomputed after each action, because imports, removals, searches and
        // default changes can alter the rows or the selection.
        setActionsEnabled(true);
    }

    public void valueChanged(ListSelectionEvent lse)
    {
        // While the selection is still changing, buttons are refreshed with the previous flags.
        // The flags are recomputed only once the change settles.
        if (lse.getValueIsAdjusting())
        {
            setActionsEnabled(true);
            return;
        }

        ListSelectionModel lsm = (ListSelectionModel) lse.getSource();

        int firstSelected = lsm.getMinSelectionIndex();
        int lastSelected = lsm.getMaxSelectionIndex();

        // An empty selection leaves the flags and buttons as they are.
        if (firstSelected != -1) // Selection event.
        {
            // Compares the lowest and highest selected indices: row 3 alone gives 3 and 3, a
            // single selection, while rows 2 and 5 give 2 and 5, a multiple selection.
            multipleSelected = firstSelected != lastSelected;

            // The flag is reset first, so a multi-row selection always takes the CSI store branch
            // in setActionsEnabled. The store check runs only for a single row.
            nonCsiSelected = false;
            
            if (!multipleSelected)
            {
                int row = certTable.getSelectedRow();
    
                nonCsiSelected =
                    !(tableModel.getRow(sorter.toModelRow(row)).isCsiStore());
            }
    
            setActionsEnabled(true);
        }
    }
    
}
