package au.gov.briravik.common;

import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateTableSorter;
import au.gov.briravik.clapi.crypto.CertificateColumn;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CertificateTypeList;
import au.gov.briravik.clapi.crypto.CertificateGrouper;
import au.gov.briravik.common.utils.HelpViewer;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.ModalWindow;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.ui.CertificateDetailsDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal frame for viewing certificates.
 */
public final class ViewCertificatesFrame extends ModalWindow {

  /**
   * Model row index (not view row) of the selection, or -1 when nothing is selected.
   */
  private int m_rowSelection = -1;

  /**
   * Collection of CertificateSets.
   */
  private List m_certificates;

  private JLabel m_messageLabel = new JLabel();
  private JScrollPane m_tablePanel;
  private JPanel m_controlPanel;

  private JButton m_okButton;
  private JButton m_detailButton;
  private JButton m_helpButton;

  private CertSelectTable m_table = null;
  private CertificateTypeList m_tableModel;
  private ListSelectionModel m_rowSM;
  private CertificateTableSorter m_tableSorter;

  /**
   * Create the selector with the {@link CertificateCollection certificates} to display.
   *
   * @param certificates   {@link CertificateCollection} certificates to display.
   *
   * @param title the title for this dialog
   *
   * @param requestMessage The message to be shown above the certificate table.
   */
  public ViewCertificatesFrame(final CertificateCollection certificates,
                               String title,
                               String requestMessage) {
    this(certificates, title, requestMessage, false);
  }

  /**
   * Create the selector with the {@link CertificateCollection certificates} to display.
   *
   * @param certificates   {@link CertificateCollection} certificates to display.
   *
   * @param title the title for this dialog
   *
   * @param requestMessage The message to be shown above the certificate table.
   */
  public ViewCertificatesFrame(final CertificateCollection certificates,
                                String title,
                                String requestMessage,
                                boolean showAdditionalCols) {
      // Groups the raw collection into certificate sets, then delegates to the list constructor.
      this(CertificateGrouper.getInstance().groupCertificates(certificates),
               title,
               requestMessage,
               showAdditionalCols);
  }

  /**
   * Create the selector with the list of certificate sets to display.
   *
   * @param certificates   list of certificate sets to display.
   *
   * @param title the title for this dialog
   *
   * @param requestMessage The message to be shown above the certificate table.
   */
  public ViewCertificatesFrame(final java.util.List certificates,
                                String title,
                                String requestMessage,
                                boolean showAdditionalCols) {
    // Elements of the list are cast to CertificateSet2 in doDetails.
    super(title);

    //Store the certificate list.
    m_certificates = certificates;

    init(requestMessage, showAdditionalCols);
  }

  /**
   * With an empty list the user gets an information message and the window is disposed without
   * ever being shown. A null list fails here.
   */
  public void show() {
    if (m_certificates.size() < 1) {
      OptionDialogs.showMessage(findDefaultFrame(),
                                "No digital certificates are available for viewing.",
                                "CSI - Information",
                                JOptionPane.INFORMATION_MESSAGE);
      doOK();
    }
    else {
        super.show();
    }

  }

  /**
   * Initialise the frame with the certificates.
   *
   * @param message The message to display in a label above the the certificate collection.
   */
  private void init(String message, boolean showAdditionalCols) {
    m_messageLabel.setText(message);
    m_rowSelection = -1;

    //Format the message label.
    m_messageLabel.setBorder(new EmptyBorder(10, 10, 10, 0));

    //Create the table model from the certificateCollection
    m_tableModel = new CertificateTypeList(m_certificates);
    // Extra columns must be added before the sorter wraps the model and before the column widths
    // are applied.
    if (showAdditionalCols) {
        m_tableModel.addType(CertificateColumn.STORE);
        m_tableModel.addType(CertificateColumn.AUTHENTICATION_SIGNING);
        m_tableModel.addType(CertificateColumn.NON_REPUDIATION_SIGNING);
        m_tableModel.addType(CertificateColumn.ENCRYPTION);
    }
    m_tableSorter = new CertificateTableSorter(m_tableModel);

    //Create a table
    m_table = new CertSelectTable(m_tableSorter);
    // Linking the header lets column clicks drive the sorter.
    m_tableSorter.setTableHeader(m_table.getTableHeader());

    // Auto-resize is turned off so the widths from applyColumnWidths are kept. Wide tables scroll
    // horizontally instead.
    m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    m_tableModel.applyColumnWidths(m_table.getColumnModel());

    m_rowSM = m_table.getSelectionModel();
    m_rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    //Put the table in a scrolling panel.
    m_tablePanel = new JScrollPane();
    m_tablePanel.getViewport().add(m_table);

    //Create the action buttons.
    m_okButton = new JButton("OK");
    m_detailButton = new JButton("Details...");
    m_helpButton = new JButton("Help");

    //Put buttons in a panel.
    m_controlPanel = new JPanel();
    m_controlPanel.setLayout(new FlowLayout());
    m_controlPanel.add(m_okButton);
    m_controlPanel.add(m_detailButton);

    //don't show help button in server mode
    if (!CsiPreferences.getInstance().isServerModeEnabled()) {
        m_controlPanel.add(m_helpButton);
    }

    //Put everything in the frame.
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(m_messageLabel, BorderLayout.NORTH);
    getContentPane().add(m_tablePanel, BorderLayout.CENTER);
    getContentPane().add(m_controlPanel, BorderLayout.SOUTH);

    //Create a KeyListener to prevent the tab from going into the table.
    m_table.addKeyListener(new KeyListener() {
      public void keyTyped(KeyEvent e) {
        //Ignore keyTyped events.
      }

      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_TAB) {
          if (e.getModifiers() == InputEvent.SHIFT_MASK) {
            m_helpButton.requestFocus();
          }
          else {
            m_okButton.requestFocus();
          }
        }
      }

      public void keyReleased(KeyEvent e) {
        //No default action.
      }
    });

    //Handle the buttons on the control panel.
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source.equals(m_okButton)) {
          doOK();
        }
        else if (source.equals(m_detailButton)) {
          doDetails();
        }
        else if (source.equals(m_helpButton)) {
          help();
        }
      }
    };

    m_okButton.setMnemonic('O');
    m_okButton.setToolTipText("Return to main window");
    m_okButton.addActionListener(listener);

    m_detailButton.setMnemonic(KeyEvent.VK_D);
    m_detailButton.setToolTipText("Show certificate details");
    m_detailButton.addActionListener(listener);

    m_helpButton.setMnemonic(KeyEvent.VK_H);
    m_helpButton.setToolTipText("Show help information");
    m_helpButton.addActionListener(listener);

    //Handle row selection.
    m_rowSM.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Ignores intermediate events while a selection drag is in progress.
        if (e.getValueIsAdjusting()) {
          return;
        }
        ListSelectionModel rowSM = (ListSelectionModel)e.getSource();
        // Converts the view index to a model index so sorting cannot make Details open the wrong
        // set.
        m_rowSelection = m_tableSorter.toModelRow(rowSM.getMinSelectionIndex());
        updateButtonEnablement();
      }
    });

    //Handle the close button.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        doOK();
      }
    });

    //Create a mouse listener to detect double clicking on rows.
    m_table.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent event) {
        if(event.getClickCount() == 2) {
          // doClick acts through the button, so a double click does nothing while Details is
          // disabled.
          m_detailButton.doClick();
        }
      }
    });

    // Starts with Details disabled because m_rowSelection is -1.
    updateButtonEnablement();

    pack();
    // Sets the minimum after pack(), then centres the window and raises it 50 pixels. For example,
    // on a 1080-high screen with a 400-high window, y = (1080 - 400) / 2 - 50 = 290.
    minWidth = 500;
    minHeight = 250;
    Dimension myDim = getSize();
    Dimension screenDim = getToolkit().getScreenSize();
    setLocation(
            (screenDim.width - myDim.width) / 2,
            (screenDim.height - myDim.height) / 2 - 50);
  }

  /**
   * Executes the OK function.
   */
  private void doOK() {
    dispose();
  }

  /**
   * Executes the Details function.
   */
  private void doDetails() {
    // Rechecks the range because the selection may be -1 or cleared.
    if (m_rowSelection >= 0 && m_rowSelection < m_certificates.size()) {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      CertificateSet2 set = (CertificateSet2) m_certificates.get(m_rowSelection);
      new CertificateDetailsDialog(set, true, findDefaultFrame());

      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  /**
    * Executes the Help function.
    */
  private void help() {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    HelpViewer viewer;
    viewer = HelpViewer.getInstance(window);
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    {
      // Help is resolved through the SelectCertificateFrame class. The leading "/" makes the
      // lookup independent of that class's package.
      final Class currentClass = selectCertificateFrameClass == null ? (selectCertificateFrameClass = loadClass("au.gov.briravik.common.SelectCertificateFrame")) : selectCertificateFrameClass;
      viewer.showPage(
              currentClass.
              getResource("/au/gov/briravik/helppages/IdentitySelectionScreen.htm"));
    }
  }

  private void updateButtonEnablement() {
    // Details is enabled only when a row within the list is selected.
    if (m_rowSelection >= 0 && m_rowSelection < m_certificates.size()) {
      m_detailButton.setEnabled(true);
    }
    else {
      m_detailButton.setEnabled(false);
    }
  }

  public void componentShown(ComponentEvent e) {
    // Puts focus in the table once the window is shown, so arrow keys select rows immediately.
    super.componentShown(e);
    m_table.requestFocus();
  }

  private void updateButtonEnablement(final boolean enabled) {
    //Enable/disable buttons
    m_okButton.setEnabled(enabled);
    m_detailButton.setEnabled(enabled);
    m_helpButton.setEnabled(enabled);
  }

  static Class selectCertificateFrameClass;
  /**
   * Same conversion as in SignGui: ClassNotFoundException becomes NoClassDefFoundError carrying
   * the cause.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe) {
      NoClassDefFoundError ncdfe = new NoClassDefFoundError();
      ncdfe.initCause(cnfe);
      throw ncdfe;
    }
  }
}
