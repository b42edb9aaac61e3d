/*
 * Shows the subject and issuer names of one certificate in two read-only text fields beside their
 * labels, laid out in a centred row. setCertificate fills both fields, or clears them for null.
 * The fields and labels are public so that the owning panel can read their text when it builds an
 * accessible name.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.crypto.CertificateSet2;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Provides details of an digital certificate. 
 * 
 */
final class CertDetailsPanel extends JPanel
{
    public JTextField      subjectField = new JTextField();
    public JTextField      issuerField = new JTextField();
    public JLabel          subjectLabel = new JLabel("Subject: ");
    public JLabel          issuerLabel = new JLabel(" Issuer: ");

    /**
     * Default constructor
     */
    CertDetailsPanel()
    {
        layoutComponents();
    }
    
    private void layoutComponents()
    {
        subjectLabel.setLabelFor(subjectField);
        subjectField.setPreferredSize(new Dimension(150, 22));
        // The field is read-only but stays enabled, so its text is not drawn in the greyed-out
        // disabled style.
        subjectField.setEditable(false);
        subjectField.setEnabled(true);

        issuerLabel.setLabelFor(issuerField);
        issuerField.setPreferredSize(new Dimension(120, 22));
        issuerField.setEditable(false);
        issuerField.setEnabled(true);

        this.setLayout(new FlowLayout(FlowLayout.CENTER));

        this.add(subjectLabel);
        this.add(subjectField);
        this.add(issuerLabel);
        this.add(issuerField);
    }

    /**
     * Sets the details of the specified digital certificate.
     * 
     * @param certificate the CSI certificate.
     */
    void setCertificate(CertificateSet2 certificate)
    {
        // A null certificate blanks both fields so no earlier names stay on screen.
        if (certificate == null)
        {
            subjectField.setText("");
            issuerField.setText("");
        }
        else
        {
            subjectField.setText(certificate.getSubjectName());
            issuerField.setText(certificate.getIssuerName());
        }
    }
    
    /**
     * Keeps the panel itself out of keyboard focus traversal.
     */
    public boolean isFocusTraversable()
    {
       return false;
    }

    /**
     * Only the two labels follow the enabled state. The read-only fields keep the state set in
     * layoutComponents.
     */
    public void setEnabled(boolean enabled)
    {
        subjectLabel.setEnabled(enabled);
        issuerLabel.setEnabled(enabled);
    }
}
