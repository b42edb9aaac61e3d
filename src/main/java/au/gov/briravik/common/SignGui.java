/*
 * Shows a signing confirmation window: the text to be signed sits in a read-only scrolling area,
 * above a grid describing the chosen certificate, with Sign, Cancel, Details, Certificate and Help
 * buttons below. init checks its inputs, builds the terms, certificate and button panels, fills in
 * the certificate fields, then packs and centres the window. Every button reports to
 * actionPerformed, which picks the action by event source. Sign and Cancel record the outcome in
 * m_doSign and dispose the window, and closing the window counts as Cancel. The Certificate button
 * can replace m_cert with one picked through CertSelectGui, so callers read both doSign and
 * getSigningCertificate after dismissal.
 */
package au.gov.briravik.common;

import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.CertificateDisplayInfo;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.manager.ReadOnlyTextArea;
import au.gov.briravik.common.utils.CertDetailsGui;
import au.gov.briravik.common.utils.HelpViewer;
import au.gov.briravik.common.utils.ModalWindow;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

final class SignGui extends ModalWindow implements ActionListener {
  /**
   * The terms and conditions panel.  This contains the text being signed and can be scrolled up and down to read
   * the whole text.
   */
  private JPanel m_termsConditionsPanel;

  /**
   * The panel containing the information about the identity being used for signing.
   */
  private JPanel m_certPanel;

  /**
   * The panel containing the terms and conditions panel as well as the certificate information panel.
   */
  private JPanel m_infoPanel;

  /**
   * The control panel at the bottom containing the action buttons.
   */
  private JPanel m_controlPanel;
  private JLabel m_certInfoLabel;

  /**
   * Each value label in these pairs starts empty and is filled by updateCertInfo from m_cert; its
   * caption label points to it through setLabelFor.
   */
  private JLabel m_commonNameLabel;
  private JLabel m_commonNameValue;

  private JLabel m_orgLabel;
  private JLabel m_orgValue;

  private JLabel m_abnLabel;
  private JLabel m_abnValue;

  private JLabel m_issuerLabel;
  private JLabel m_issuerNameValue;

  private JLabel m_validToLabel;
  private JLabel m_validToValue;

  private JButton m_signButton;
  private JButton m_cancelButton;
  private JButton m_changeButton;
  private JButton m_detailButton;
  private JButton m_helpButton;

  /**
   * The certificate used for the signing - this can only be changed using the change button.
   */
  private CsiCertificate m_cert;

  /**
   * The text for the terms and conditions.
   */
  private String m_termsConditions;

  /**
   * Set to true when the "sign" button is clicked.
   */
  private boolean m_doSign = false;

  /**
   * Flags whether or not the signing request is for a non-repudiation certificate.
   */
  private boolean m_isNonRepudiation;

  /**
   * The ABN we must filter on if the certificate is changed.
   */
  private String m_abnFilter;

  /**
   * Passes a null abnFilter, so construction skips the ABN consistency check and CertSelectGui
   * later receives null as its filter.
   */
  SignGui(CsiCertificate cert, String termsConditions, boolean isNonRepudiation) {
    super("CSI signing confirmation");
    init(cert, termsConditions, isNonRepudiation, null);
  }

  /**
   * A non-null abnFilter must equal the certificate's ABN, or init throws
   * IllegalArgumentException.
   */
  SignGui(CsiCertificate cert, String termsConditions, boolean isNonRepudiation, String abnFilter) {
    super("CSI signing confirmation");
    init(cert, termsConditions, isNonRepudiation, abnFilter);
  }

  /**
   * Fields are assigned before validation, so a rejected call still leaves them set on the
   * discarded object; the build order matters because updateCertInfo writes into labels that
   * constructCertPanel creates.
   */
  private void init(CsiCertificate cert, String termsConditions, boolean isNonRepudiation, String abnFilter) {
    m_cert = cert;
    m_termsConditions = termsConditions;
    m_isNonRepudiation = isNonRepudiation;
    m_abnFilter = abnFilter;

    //Validate
    if(m_cert == null ||
        CertificateStore.getInstance() == null ||
        m_termsConditions == null) {
      throw new IllegalArgumentException("SignGui constructed with null data.");
    }

    // The filter's equals is called with the certificate's ABN, so a certificate with a null ABN
    // fails whenever a filter is given.
    if(abnFilter != null && (!abnFilter.equals(m_cert.getAbn()))) {
      throw new IllegalArgumentException("SignGui certificate ABN is not consistent with the specified abnFilter");
    }

    //Terms and conditions
    JTextArea textView = new ReadOnlyTextArea(m_termsConditions);
    // Five rows by twenty-five columns only sets the preferred size; longer text scrolls inside
    // the JScrollPane.
    textView.setRows(5);
    textView.setColumns(25);

    JScrollPane scrollPane = new JScrollPane(textView);

    m_termsConditionsPanel = new JPanel();
    // Makes the terms panel, not the scroll viewport, the accessible parent of the text area.
    textView.getAccessibleContext().setAccessibleParent(m_termsConditionsPanel);
    m_termsConditionsPanel.setLayout(new BorderLayout());
    m_termsConditionsPanel.add(scrollPane, BorderLayout.CENTER);

    //Certificate information
    constructCertPanel();
    // Must run after constructCertPanel; before it, the value labels are still null and populating
    // them would throw NullPointerException.
    updateCertInfo();

    //Info panel
    m_infoPanel = new JPanel();
    m_infoPanel.setLayout(new BorderLayout());
    m_infoPanel.add(m_termsConditionsPanel, BorderLayout.CENTER);
    m_infoPanel.add(m_certPanel, BorderLayout.SOUTH);
    m_infoPanel.setBorder(new EmptyBorder(15, 10, 15, 10));

    //The control panel.
    constructControlPanel();

    //Put the whole thing in the frame
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(m_infoPanel, BorderLayout.CENTER);
    getContentPane().add(m_controlPanel, BorderLayout.SOUTH);

    //Handle the close button
    addWindowListener(new WindowAdapter() {
      // Routes the window's close control through cancel, so m_doSign stays false and the window
      // is disposed.
      public void windowClosing(WindowEvent e) {
        cancel();
      }
    });

    //Sort out the frame size.
    pack();
    // Focus starts on Sign once the layout has been packed.
    m_signButton.requestFocusInWindow();
    // Records the packed size in the inherited minHeight and minWidth fields.
    minHeight = getHeight();
    minWidth = getWidth();

    //Center the frame on the screen.
    center();

    //set name
    setName("Signing_Terms_and_Conditions");
  }

  /**
   * Registers this window as the listener of all five buttons, which actionPerformed then tells
   * apart by source.
   */
  private void constructControlPanel() {
    //Create the action buttons.
    m_signButton = new JButton("Sign");
    m_cancelButton = new JButton("Cancel");
    m_detailButton = new JButton("Details...");
    m_changeButton = new JButton("Certificate...");
    m_helpButton = new JButton("Help");

    //Set mnemonics and tooltips.
    m_signButton.setMnemonic(KeyEvent.VK_S);
    m_signButton.setToolTipText("Sign this transaction");
    m_signButton.addActionListener(this);

    m_cancelButton.setMnemonic(KeyEvent.VK_C);
    m_cancelButton.setToolTipText("Cancel without signing");
    m_cancelButton.addActionListener(this);

    m_detailButton.setMnemonic(KeyEvent.VK_D);
    m_detailButton.setToolTipText("Show certificate details");
    m_detailButton.addActionListener(this);

    // The Certificate button uses E because Cancel already has C.
    m_changeButton.setMnemonic(KeyEvent.VK_E);
    m_changeButton.setToolTipText("Change signing certificate");
    m_changeButton.addActionListener(this);

    m_helpButton.setMnemonic(KeyEvent.VK_H);
    m_helpButton.setToolTipText("Show help information");
    m_helpButton.addActionListener(this);

    //Put buttons in a panel.
    m_controlPanel = new JPanel();
    m_controlPanel.setLayout(new FlowLayout());
    m_controlPanel.add(m_signButton, null);
    m_controlPanel.add(m_cancelButton, null);
    m_controlPanel.add(m_detailButton, null);
    m_controlPanel.add(m_changeButton, null);
    m_controlPanel.add(m_helpButton, null);

    // Gives each button a fixed component name separate from its visible caption.
    m_signButton.setName("btnSign");
    m_cancelButton.setName("btnCancel");
    m_detailButton.setName("btnCertDetails");
    m_changeButton.setName("btnChangeCert");
    m_helpButton.setName("btnHelpForT&C");
  }

  /**
   * Lays out a two-column grid: column 0 holds captions at natural width, and column 1 holds
   * values that take all spare width (weightx 1.0). Row 0 is the heading, row 1 a blank spacer,
   * and rows 2 to 6 are subject, organisation, ABN, issuer and expiry. The two constraint objects
   * are reused because GridBagLayout.setConstraints stores a copy.
   */
  private void constructCertPanel() {
    //Construct the certificate panel.  It will contain information about the certificate being used for signing.
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints labelConstraints = new GridBagConstraints();
    GridBagConstraints valueConstraints = new GridBagConstraints();
    m_certPanel = new JPanel();
    m_certPanel.setLayout(layout);

    labelConstraints.fill = GridBagConstraints.NONE;
    labelConstraints.anchor = GridBagConstraints.WEST;
    labelConstraints.weightx = 0.0;
    labelConstraints.weighty = 0.0;
    labelConstraints.insets = new Insets(0, 5, 0, 5);
    labelConstraints.gridx = 0;

    valueConstraints.fill = GridBagConstraints.HORIZONTAL;
    valueConstraints.anchor = GridBagConstraints.WEST;
    valueConstraints.weightx = 1.0;
    valueConstraints.weighty = 0.0;
    valueConstraints.insets = new Insets(0, 5, 0, 5);
    valueConstraints.gridx = 1;

    //Construct the label.
    labelConstraints.gridy = 0;
    // The heading spans both columns.
    labelConstraints.gridwidth = 2;
    m_certInfoLabel = new JLabel("This transaction will be signed using the following digital certificate:");
    m_certInfoLabel.setBorder(new EmptyBorder(15, 0, 0, 0));
    layout.setConstraints(m_certInfoLabel, labelConstraints);
    m_certPanel.add(m_certInfoLabel);

    //spacer
    labelConstraints.gridy = 1;
    labelConstraints.gridwidth = 2;
    JLabel spacer = new JLabel(" ");
    layout.setConstraints(spacer, labelConstraints);
    m_certPanel.add(spacer);
    // Resets to one column after the spacer, otherwise every caption below would also span the
    // value column.
    labelConstraints.gridwidth = 1;

    //Common name
    labelConstraints.gridy = 2;
    m_commonNameLabel = new JLabel("Subject:  ");
    layout.setConstraints(m_commonNameLabel, labelConstraints);
    m_certPanel.add(m_commonNameLabel);

    valueConstraints.gridwidth = 1;
    valueConstraints.gridy = 2;
    m_commonNameValue = new JLabel("");
    m_commonNameLabel.setLabelFor(m_commonNameValue);
    layout.setConstraints(m_commonNameValue, valueConstraints);
    m_certPanel.add(m_commonNameValue);

    //Organisation
    labelConstraints.gridwidth = 1;
    labelConstraints.gridy = 3;
    m_orgLabel = new JLabel("Organisation:  ");
    layout.setConstraints(m_orgLabel, labelConstraints);
    m_certPanel.add(m_orgLabel);

    valueConstraints.gridwidth = 1;
    valueConstraints.gridy = 3;
    m_orgValue = new JLabel("");
    m_orgLabel.setLabelFor(m_orgValue);
    layout.setConstraints(m_orgValue, valueConstraints);
    m_certPanel.add(m_orgValue);

    //ABN
    labelConstraints.gridwidth = 1;
    labelConstraints.gridy = 4;
    m_abnLabel = new JLabel("A.B.N.:  ");
    // Gives screen readers "ABN" instead of the dotted caption text.
    m_abnLabel.getAccessibleContext().setAccessibleName("ABN");
    layout.setConstraints(m_abnLabel, labelConstraints);
    m_certPanel.add(m_abnLabel);

    valueConstraints.gridwidth = 1;
    valueConstraints.gridy = 4;
    m_abnValue = new JLabel("");
    m_abnLabel.setLabelFor(m_abnValue);
    layout.setConstraints(m_abnValue, valueConstraints);
    m_certPanel.add(m_abnValue);

    //Issuer
    labelConstraints.gridy = 5;
    m_issuerLabel = new JLabel("Issuer:  ");
    layout.setConstraints(m_issuerLabel, labelConstraints);
    m_certPanel.add(m_issuerLabel);

    valueConstraints.gridy = 5;
    m_issuerNameValue = new JLabel("");
    m_issuerLabel.setLabelFor(m_issuerNameValue);
    layout.setConstraints(m_issuerNameValue, valueConstraints);
    m_certPanel.add(m_issuerNameValue);

    //Valid to
    labelConstraints.gridy = 6;
    m_validToLabel = new JLabel("Expires:");
    layout.setConstraints(m_validToLabel, labelConstraints);
    m_certPanel.add(m_validToLabel);

    valueConstraints.gridy = 6;
    m_validToValue = new JLabel("");
    m_validToLabel.setLabelFor(m_validToValue);
    layout.setConstraints(m_validToValue, valueConstraints);
    m_certPanel.add(m_validToValue);
  }

  /**
   * Returns the certificate in effect now, which the Certificate button may have replaced since
   * construction.
   */
  public CsiCertificate getSigningCertificate() {
    return(m_cert);
  }

  /**
   * True only after Sign was pressed; Cancel, closing the window, or no action at all leaves it
   * false.
   */
  public boolean doSign() {
    return(m_doSign);
  }

  private void sign() {
    m_doSign = true;
    dispose();
  }

  private void cancel() {
    m_doSign = false;
    dispose();
  }

  /**
   * Refreshes the fields for a newly chosen certificate, lowers the recorded minimum size from the
   * packed values to 10 by 10, and calls setVisible(true) again on the open window.
   */
  private void updateAndRedraw() {
    //(Re)populate the info fields and redraw.
    updateCertInfo();
    minHeight = 10;
    minWidth = 10;
    setVisible(true);
  }

  /**
   * Reads every displayed value from m_cert, so it must be called again whenever m_cert changes.
   */
  private void updateCertInfo() {
    //Populate the fields.
    m_commonNameValue.setText(m_cert.getSubjectCommonName());
    m_orgValue.setText(m_cert.getSubjectOrganisation());
    m_abnValue.setText(m_cert.getAbn());
    m_issuerNameValue.setText(m_cert.getIssuerCommonName());

    Date notAfter = m_cert.getNotAfter();

    // The expiry date is shown in one format and announced to accessibility tools in another.
    m_validToValue.setText(CertificateDisplayInfo.expiryDateFormat.format(notAfter));
    m_validToValue.getAccessibleContext().setAccessibleName(CertificateDisplayInfo.accessibleDateFormat.format(notAfter));
    // The expired border is applied only when the certificate's display info flags it as expired.
    if(m_cert.getCertificateDisplayInfo().expired) {
      m_validToValue.setBorder(CertificateDisplayInfo.expiredBorder);
    }
  }

  private void updateButtonEnablement(boolean enabled) {
    m_signButton.setEnabled(enabled);
    m_cancelButton.setEnabled(enabled);
    m_changeButton.setEnabled(enabled);
    m_detailButton.setEnabled(enabled);
    m_helpButton.setEnabled(enabled);
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // Compares the event source against each button field in turn; a source that matches none does
    // nothing.
    if(source.equals(m_signButton)) {
      sign();

    } else if(source.equals(m_cancelButton)) {
      cancel();

    } else if(source.equals(m_detailButton)) {
      // The wait cursor covers only the construction of the details dialog and is restored before
      // the dialog is shown.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      ModalWindow dialog = new CertDetailsGui(findFrame(this),
                                              m_cert,
                                              true);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      //Show the window
      dialog.setVisible(true);

    } else if(source.equals(m_changeButton)) {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // The selector is limited by the same non-repudiation flag and ABN filter given at
      // construction.
      CertSelectGui certSelectGui = new CertSelectGui(m_isNonRepudiation,
                                                      m_abnFilter);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

      CertificateSet2 certSet = certSelectGui.showDialog();

      // A null set means nothing was chosen, so the current certificate and its displayed fields
      // stay as they were.
      if(certSet != null) {
        // Takes the non-repudiation certificate from the chosen set when this request is for
        // non-repudiation, and its signing certificate otherwise.
        if(m_isNonRepudiation) {
          m_cert = certSet.getNonRepudiationCertificate();
        } else {
          m_cert = certSet.getSigningCertificate();
        }

        m_cert = m_isNonRepudiation ? certSet.getNonRepudiationCertificate() : certSet.getSigningCertificate();

        //Update and redraw
        updateAndRedraw();
      }
      // Focus returns to Sign whether or not the certificate changed.
      m_signButton.requestFocus();

    } else if(source.equals(m_helpButton)) {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // window is an inherited field passed to the shared help viewer.
      HelpViewer viewer = HelpViewer.getInstance(window);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      {
        // Loads the Class by name on first use and caches it in the static signGuiClass. The
        // absolute resource path then resolves from the classpath root, whatever this class's
        // package.
        final Class currentClass = signGuiClass == null ? (signGuiClass = loadClass("au.gov.briravik.common.SignGui")) : signGuiClass;
        viewer.showPage(currentClass.
                        getResource("/au/gov/briravik/helppages/TermsConditionsConfirmation.htm"));
      }
    }
  }

  static Class signGuiClass;
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError with the original as its cause, so
   * callers need no checked-exception handling.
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
