/*
 * Settings page for choosing the server-mode signing certificate and whether its password is kept
 * in the ServerPasswords store. The saved state (cert, passwordStored, storedPassword) comes from
 * CsiPreferences and ServerPasswords in loadSettings. The user's pending choice lives in
 * selectedCert, the checkbox and the password field. showCertificate pushes a certificate and
 * password state into the widgets; hasChanges compares pending against saved; isSettingsValid
 * checks the typed password; saveSettings writes the password store and then the preference.
 * Clicks on the button and checkbox arrive through actionPerformed.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.ServerPasswords;
import au.gov.briravik.common.SelectCertificateFrame;
import au.gov.briravik.common.utils.ArrayUtils;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

final class ServerSigningCertPanel extends HelpPanel implements ActionListener {
  private static boolean modeFlag = false;
  private static HtmlLabel serverModeNote = new HtmlLabel("If running in server mode all transactions are signed using the specified "
      + "signing certificate.");
  private static HtmlLabel passwordNote = new HtmlLabel("The password used to access this digital certificate must be stored by the "
      + "CSI using the password management file or must be set programmatically using the server-side "
      + "password listener.");
  private static HtmlLabel signingCertLabel = new HtmlLabel("Signing certificate for all transactions:");
  CertificateDetailsPanel certDetailsPanel;
  JButton changeButton;
  JCheckBox rememberPasswordBox;
  JPasswordField passwordField;
  /**
   * Certificate as last loaded or saved; hasChanges compares it with selectedCert.
   */
  CsiCertificate cert;
  /**
   * Certificate currently shown, which may differ from cert until saveSettings copies it across.
   */
  CsiCertificate selectedCert;
  /**
   * Whether a password was held for cert at load or at the last save.
   */
  boolean passwordStored;
  /**
   * Password state at load or save: the placeholder when a stored password exists, otherwise the
   * typed text or empty; hasChanges compares it with the field.
   */
  char[] storedPassword;
  // Shown in the password field in place of an already stored password
  static final char[] placeholderPassword = "(;Ga _8sn1!zU-".toCharArray();
  /**
   * Shared zero-length array used to clear the field and to test for an empty entry.
   */
  static final char[] emptyPassword = {};

  /**
   * If building the layout fails, the failure is logged and reported, and loadSettings still runs.
   */
  ServerSigningCertPanel(Window window) {
    super(window, "/au/gov/briravik/helppages/Introduction.htm");
    setName("");
    try {
      buildLayout();
    } catch (Exception e) {
      Logs.log(CsiLogCategory.GUI,
          "A problem has occured while attempting to create the alternative certificate store settings window.",
          e);
      OptionDialogs.showMessage(ownerWindow,
          "An unexpected problem has occurred while creating the alternative certificate store window.",
          "CSI - Error", JOptionPane.ERROR_MESSAGE);
    }
    loadSettings();
  }

  /**
   * Panels holding 10-pixel struts pad the content on each side, both outside and inside the
   * titled border. panel10 is a single-column grid, so the three notes and the three control rows
   * get equal-height cells.
   */
  private void buildLayout() {
    certDetailsPanel = new CertificateDetailsPanel();
    changeButton = new JButton("Change...");
    changeButton.setMnemonic('a');
    changeButton.setToolTipText("Change the signing certificate");
    changeButton.addActionListener(this);

    rememberPasswordBox = new JCheckBox();
    rememberPasswordBox.addActionListener(this);
    passwordField = new JPasswordField(20);
    passwordField.setMaximumSize(new Dimension(120, 23));

    setLayout(new BorderLayout());
    JPanel panel1 = new JPanel(new BorderLayout());
    panel1.add(Box.createHorizontalStrut(10));
    JPanel panel2 = new JPanel(new BorderLayout());
    panel2.add(Box.createHorizontalStrut(10));
    JPanel panel3 = new JPanel(new BorderLayout());
    panel3.add(Box.createVerticalStrut(10));
    JPanel panel4 = new JPanel(new BorderLayout());
    panel4.add(Box.createVerticalStrut(10));
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    add(panel1, BorderLayout.WEST);
    add(panel2, BorderLayout.EAST);
    add(panel3, BorderLayout.NORTH);
    add(panel4, BorderLayout.SOUTH);
    add(mainPanel, BorderLayout.CENTER);
    JPanel panel9 = new JPanel(new BorderLayout());
    panel9.setBorder(BorderFactory.createTitledBorder(
        BorderFactory.createLineBorder(Color.GRAY), "Signing Certificate"));
    JPanel panel12 = new JPanel(new BorderLayout());
    panel12.add(Box.createHorizontalStrut(10));
    JPanel panel13 = new JPanel(new BorderLayout());
    panel13.add(Box.createHorizontalStrut(10));
    JPanel panel14 = new JPanel(new BorderLayout());
    panel14.add(Box.createVerticalStrut(10));
    JPanel panel15 = new JPanel(new BorderLayout());
    panel15.add(Box.createVerticalStrut(10));
    JPanel panel10 = new JPanel();
    panel10.setLayout(new GridLayout(-1, 1));
    panel10.add(serverModeNote);
    panel10.add(passwordNote);
    panel10.add(signingCertLabel);

    HtmlLabel label1 = new HtmlLabel(
        "Remember the certificate password using the password management file");

    JPanel panel1_1 = new JPanel();
    panel1_1.setLayout(new BoxLayout(panel1_1, BoxLayout.X_AXIS));

    panel1_1.add(rememberPasswordBox);
    panel1_1.add(label1);

    JPanel panel11 = new JPanel();
    panel11.setLayout(new BoxLayout(panel11, BoxLayout.X_AXIS));
    panel11.add(certDetailsPanel);
    panel11.add(Box.createHorizontalStrut(10));
    panel11.add(changeButton);

    JPanel panel9_1 = new JPanel();
    panel9_1.setLayout(new BoxLayout(panel9_1, BoxLayout.X_AXIS));
    panel9_1.add(new JLabel("Signing certificate password:"));
    panel9_1.add(passwordField);
    if (!CsiPreferences.isWindows())
      panel9_1.add(Box.createHorizontalStrut(50));

    panel10.add(panel11);
    panel10.add(panel1_1);
    panel10.add(panel9_1);
    panel9.add(panel12, BorderLayout.WEST);
    panel9.add(panel13, BorderLayout.EAST);
    panel9.add(panel14, BorderLayout.NORTH);
    panel9.add(panel15, BorderLayout.SOUTH);
    panel9.add(panel10, BorderLayout.CENTER);

    mainPanel.add(panel9);
    mainPanel.add(Box.createVerticalStrut(10));
  }

  protected void loadSettings() {
    cert = CsiPreferences.getInstance().getAuthenticationCertificate();
    ServerPasswords.reset();
    passwordStored = ServerPasswords.getInstance().hasPassword(cert);
    // When a password exists, the field gets the placeholder rather than the real password, so the
    // stored value is never read into the panel.
    if (passwordStored)
      storedPassword = placeholderPassword;
    else
      storedPassword = new char[] {};
    // selectedCert is set first so that showCertificate sees the same certificate and applies the
    // remember flag and password instead of clearing them.
    selectedCert = cert;
    showCertificate(cert, passwordStored, storedPassword);
  }

  @Override
  protected void saveSettings(CsiPreferences prefs) {
    // Nothing is written, not even the preference, when no difference is found.
    if (!hasChanges())
      return;
    if (rememberPasswordBox.isSelected()) {
      // A field still showing the placeholder keeps the stored password as is. Any other text
      // removes the entry held for the saved cert, then stores the text under the newly selected
      // cert.
      if (!ArrayUtils.arrayEquals(passwordField.getPassword(), placeholderPassword)) {
        if (ServerPasswords.getInstance().hasPassword(cert))
          ServerPasswords.getInstance().removePassword(cert);
        ServerPasswords.getInstance().setPassword(selectedCert,
            passwordField.getPassword());
      }
    } else if (ServerPasswords.getInstance().hasPassword(cert))
      ServerPasswords.getInstance().removePassword(cert);

    // A failed save is logged and shown, but the saved-state fields and the preference below are
    // still updated.
    try {
      ServerPasswords.getInstance().save();
    } catch (IOException e) {
      Logs.log(
          CsiLogCategory.GUI,
          "ServerSigningCertPanel.updatePreferences(): Unexpected IOException while saving password management file.",
          e);
      OptionDialogs.showMessage(ownerWindow,
          "Unable to update the password management file.", "CSI - Error",
          JOptionPane.ERROR_MESSAGE);
    }

    // Saved state now mirrors the widgets, so hasChanges reports false until the user edits again.
    passwordStored = rememberPasswordBox.isSelected();
    storedPassword = passwordField.getPassword();
    cert = selectedCert;
    prefs.setAuthenticationCertificate(cert);
  }

  /**
   * isSame ends true whenever something differs: a different certificate (null against non-null
   * counts), a flipped remember box, or, with the box ticked, field text that no longer matches
   * storedPassword. Example: saved cert A, user picks B, so the result is true.
   */
  protected boolean hasChanges() {
    boolean isSame;
    if (selectedCert == null)
      isSame = cert != null;
    else
      isSame = !selectedCert.equals(cert);
    isSame = isSame || passwordStored != rememberPasswordBox.isSelected();
    if (rememberPasswordBox.isSelected()) {
      // An empty stored password and an empty field count as unchanged, leaving the result as it
      // was.
      if (storedPassword.length == 0 && passwordField.getPassword().length == 0)
        isSame |= false;
      else
        isSame |= !ArrayUtils.arrayEquals(storedPassword, passwordField.getPassword());
    }
    return isSame;
  }

  /**
   * Clears only the pending choice; cert and the stored password stay untouched until
   * saveSettings.
   */
  protected void resetSettings() {
    selectedCert = null;
    showCertificate(selectedCert, false, emptyPassword);
  }

  /**
   * A cancelled chooser (null) leaves everything as it is. Otherwise any password stored for the
   * previous selection is removed from the store at once, before any save, and the new cert is
   * shown with remember off.
   */
  private void chooseCertificate() {
    CsiCertificate cert1 = selectCertificate(false);
    if (cert1 != null) {
      if (ServerPasswords.getInstance().hasPassword(selectedCert))
        ServerPasswords.getInstance().removePassword(selectedCert);
      selectedCert = cert1;
      showCertificate(cert1, false, emptyPassword);
    }
  }

  /**
   * The field is usable only while the box is ticked; unticking also clears its text.
   */
  private void updatePasswordField() {
    passwordField.setEditable(rememberPasswordBox.isSelected());
    passwordField.setEnabled(rememberPasswordBox.isSelected());
    if (!rememberPasswordBox.isSelected())
      passwordField.setText(new String(emptyPassword));
  }

  /**
   * Returns whatever the frame reports as selected after show; chooseCertificate treats null as no
   * choice.
   */
  private CsiCertificate selectCertificate(boolean allowIgnore) {
    SelectCertificateFrame selectCertificateFrame = new SelectCertificateFrame(allowIgnore,
        "Default signing certificate selection");
    selectCertificateFrame.show();
    return selectCertificateFrame.getSelectedCertificate();
  }

  /**
   * Drops only the panel's saved-password state; the ServerPasswords store is not touched here.
   * updatePasswordField runs afterwards so the field matches the now-unticked box.
   */
  void clearStoredPassword() {
    passwordStored = false;
    storedPassword = new char[0];
    showCertificate(selectedCert, passwordStored, storedPassword);
    updatePasswordField();
  }

  /**
   * A null cert unticks and disables everything. For the cert already selected, the given remember
   * flag and password are applied. For a different cert, remember is forced off and the field
   * cleared, whatever was passed. selectedCert is updated last so the equality test sees the
   * previous selection.
   */
  private void showCertificate(CsiCertificate cert1, boolean remember, char[] password) {
    if (cert1 == null) {
      rememberPasswordBox.setSelected(false);
      rememberPasswordBox.setEnabled(false);
      passwordField.setEditable(false);
      passwordField.setEnabled(false);
      updatePasswordField();
    } else {
      rememberPasswordBox.setEnabled(true);
      passwordField.setEditable(true);
      passwordField.setEnabled(true);
      if (cert1.equals(selectedCert)) {
        rememberPasswordBox.setSelected(remember);
        passwordField.setEditable(remember);
        passwordField.setEnabled(remember);
        passwordField.setText(new String(password));
      } else {
        rememberPasswordBox.setSelected(false);
        updatePasswordField();
      }
    }
    selectedCert = cert1;
    certDetailsPanel.setCertificate(cert1);
  }

  @Override
  protected boolean isSettingsValid() {
    // Checks run only while the box is ticked. An empty field is rejected. The placeholder passes
    // without a check. Any other text must pass checkPassword for selectedCert.
    if (rememberPasswordBox.isSelected()) {
      char[] password = passwordField.getPassword();
      if (ArrayUtils.arrayEquals(password, emptyPassword)) {
        OptionDialogs.showMessage(ownerWindow,
            "The password has not been provided.", "CSI - Warning",
            JOptionPane.WARNING_MESSAGE);
        return false;
      }
      if (!ArrayUtils.arrayEquals(password, placeholderPassword)) {
        if (!ServerPasswords.getInstance().checkPassword(selectedCert, password)) {
          OptionDialogs.showMessage(ownerWindow,
              "The supplied password is incorrect.", "CSI - Warning",
              JOptionPane.WARNING_MESSAGE);
          return false;
        }
      }
    }
    return true;
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // The wait cursor covers the handler, so the blocking certificate chooser shows as busy until
    // it returns.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    if (source.equals(changeButton))
      chooseCertificate();
    else if (source.equals(rememberPasswordBox))
      updatePasswordField();
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
}
