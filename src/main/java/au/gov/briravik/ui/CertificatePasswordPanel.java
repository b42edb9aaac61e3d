package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.SoftCertTokenProxy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * A password entry panel for a single certificate.
 */
class CertificatePasswordPanel
    extends JPanel
    implements Validatable
{
  private CsiCertificate certificate;
  private JPasswordField passwordField;

  CertificatePasswordPanel(CsiCertificate certificate, JLabel issuerLabel)
  {
    this.certificate = certificate;
    buildLayout(issuerLabel);
  }


  /**
   * Returns the field's array to the caller, who may clear it after use.
   */
  char[] getPassword()
  {
    return this.passwordField.getPassword();
  }


  /**
   * Tests whether the password entered on the panel is correct for the
   * certificate.
   *
   * @return a Collection of MessageEntry objects
   */
  public Collection getErrors()
  {
    // Both checks always run, so an empty password can produce two messages.
    Collection errs = new LinkedList();
    char[] password = this.passwordField.getPassword();
    if (password.length == 0)
    {
      errs.add(new MessageEntry(
        this.passwordField,
        "<html><body>" +
        "No password supplied.<br>" +
        "</body></html>"
      ));
    }

    if (!SoftCertTokenProxy.checkPassword(new ImportSession(), this.certificate, password))
    {
      errs.add(new MessageEntry(
        this.passwordField,
        "<html><body>" +
        "Incorrect password supplied.<br>" +
        "</body></html>"
      ));
    }
    return errs;
  }


  /**
   * Lays out a summary of the certificate and the certificate password
   * field.
   *
   * @param issuerLabel
   */
  private void buildLayout(JLabel issuerLabel)
  {
    // One column with as many rows as needed: three labels followed by the field.
    setLayout(new GridLayout(0, 1));

    add(new JLabel("Subject: " + this.certificate.getSubjectCommonName()));
    add(new JLabel("Issuer: " + this.certificate.getIssuerCommonName()));
    add(new JLabel("Usage: " + this.certificate.getKeyUsageString()));
    this.passwordField = new JPasswordField();
    add(this.passwordField);
    setBorder(BorderFactory.createLineBorder(Color.GRAY));
    setPreferredSize(new Dimension(200, 100));
  }
}
