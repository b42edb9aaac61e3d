/*
 * Shows the subject and issuer common names of one certificate as a single read-only row. Each
 * label sits before its text field in a horizontal box, and setCertificate fills both fields or
 * blanks them.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class CertificateDetailsPanel extends JPanel {
  private JTextField subjectField = new JTextField();
  private JTextField issuerField = new JTextField();
  private JLabel subjectLabel = new JLabel("Subject: ");
  private JLabel issuerLabel = new JLabel(" Issuer: ");

  CertificateDetailsPanel() {
    layoutComponents();
  }

  private void layoutComponents() {
    subjectLabel.setLabelFor(subjectField);
    subjectField.setEditable(false);
    subjectField.setEnabled(false);
    // Caps the field size so the horizontal box does not stretch it across the whole row.
    subjectField.setMaximumSize(new Dimension(120, 22));
    issuerLabel.setLabelFor(issuerField);
    issuerField.setEditable(false);
    issuerField.setEnabled(false);
    issuerField.setMaximumSize(new Dimension(120, 22));
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    add(subjectLabel);
    add(subjectField);
    add(issuerLabel);
    add(issuerField);
  }

  void setCertificate(CsiCertificate cert) {
    // A null certificate blanks both fields rather than leaving the previous names shown.
    if (cert == null) {
      subjectField.setText("");
      issuerField.setText("");
    } else {
      subjectField.setText(cert.getSubjectCommonName());
      issuerField.setText(cert.getIssuerCommonName());
    }
  }

  /**
   * Keeps keyboard focus from stopping on the panel itself.
   */
  public boolean isFocusTraversable() {
    return false;
  }

  /**
   * Only the two labels follow the flag; both fields were disabled at layout and stay disabled,
   * and the panel's own enabled state is left as it was.
   */
  public void setEnabled(boolean enabled) {
    subjectLabel.setEnabled(enabled);
    issuerLabel.setEnabled(enabled);
  }
}
