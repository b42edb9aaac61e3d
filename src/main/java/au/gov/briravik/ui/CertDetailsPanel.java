/*
 * Builds a read-only summary of a certificate set, used by ExportCertDialog: three caption/value
 * rows showing the primary certificate's subject common name, subject organisation and issuer
 * common name. A null set is rejected with IllegalArgumentException, after the GridBagPanel
 * constructor has already run.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import javax.swing.JLabel;

class CertDetailsPanel
    extends GridBagPanel
{
    private static final int[] sectionIds = { 1, 2 };

    /**
     * Create a details panel for the specified certificate set.
     */

    public CertDetailsPanel(final CertificateSet2 certificate)
    {
        super(sectionIds);

        if (certificate == null)
            throw new IllegalArgumentException("CertDetailedInfoPanel: Constructed with null certificate certificate");

        populateDetails(certificate);
    }

    private void populateDetails(CertificateSet2 certificate)
    {
        // Only the primary certificate is shown, even when the set holds several.
        CsiCertificate csiCert = certificate.getPrimaryCertificate();

        JLabel labb = new JLabel(csiCert.getSubjectCommonName());
        addPairRow(LabelUtils.createCaptionLabel("Subject:", "Subject:", labb, false), labb);

        labb = new JLabel(csiCert.getSubjectOrganisation());
        addPairRow(LabelUtils.createCaptionLabel("Organisation:", "Organisation:", labb, false), labb);

        labb = new JLabel(csiCert.getIssuerCommonName());
        addPairRow(LabelUtils.createCaptionLabel("Issuer:", "Issuer:", labb, false), labb);
    }
}
