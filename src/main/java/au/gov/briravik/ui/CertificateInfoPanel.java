/*
 * Lays out a two-column summary of a set's primary certificate, with captions in a one-cell column
 * and values in a two-cell column. Subject and issuer each take three rows (common name, unit and
 * organisation), and only the first row of each is captioned. These are followed by the ABN, an
 * optional CAN, an optional type and the store location. Each caption is linked to its value label
 * through LabelUtils, which also rewrites the value's accessible name.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.utils.Utils;

import java.awt.Component;

import javax.swing.JLabel;

/** Shows details about a certificate.
 */
class CertificateInfoPanel extends GridBagPanel
{
    /**
     * Two entries mean addRow needs exactly two components per row. The spans add up to three grid
     * columns, with the value taking two.
     */
    private static final int [] COLUMN_SPANS = new int []{1,2} ;

    public CertificateInfoPanel( CertificateSet2 certGroup )
    {
        super( COLUMN_SPANS );

        if ( certGroup == null )
            throw new IllegalArgumentException(
                    "CertDetailedInfoPanel: Constructed with null certificate certificate" );

        // Only the primary certificate of the set is summarised in this panel.
        CsiCertificate cert = certGroup.getPrimaryCertificate() ;
        addCertificateDetails( cert );
    }

    private void addCertificateDetails( CsiCertificate cert )
    {
        JLabel text = new JLabel( cert.getSubjectCommonName() );
        Component label = LabelUtils.createCaptionLabel("Subject: ", "Subject", text, false );
        addRow( new Component[]{label, text} );

        text = new JLabel( cert.getSubjectOrganisationalUnit() );
        // The empty caption and accessible name keep the row aligned under Subject. The value's
        // accessible name becomes a leading space followed by its text.
        label = LabelUtils.createCaptionLabel("", "", text, false );
        addRow( new Component[]{label, text} );

        text = new JLabel( cert.getSubjectOrganisation() );
        label = LabelUtils.createCaptionLabel("", "", text, false );
        addRow( new Component[]{label, text} );

        // Passing true spaces out the value for screen readers. For example, a formatted value
        // "123" becomes "1 2 3 ", giving the accessible name "A B N 1 2 3 ".
        String abn = Utils.formatAbn( cert.getAbn() );
        text = new JLabel( abn );
        label = LabelUtils.createCaptionLabel("A.B.N.: ", "A B N" , text, true );
        addRow( new Component[]{label, text} );

        String can = cert.getCan();
        // The CAN row is left out when the value is null or empty, so the number of rows varies
        // between certificates.
        if ( can != null && can.length() > 0 )            
        {
            text = new JLabel( can );
            label = LabelUtils.createCaptionLabel("C.A.N.: ", "C A N" , text, true );
            addRow( new Component[]{label, text} );
        }
        
        text = new JLabel( cert.getIssuerCommonName() );
        label = LabelUtils.createCaptionLabel("Issuer: ", "Issuer"  , text, false );
        addRow( new Component[]{label, text} );

        text = new JLabel( cert.getIssuerOrganisationalUnit() );
        label = LabelUtils.createCaptionLabel("", "", text, false );
        addRow( new Component[]{label, text} );

        text = new JLabel( cert.getIssuerOrganisation() );
        label = LabelUtils.createCaptionLabel("", "", text, false );
        addRow( new Component[]{label, text} );
        
        String type = cert.getCertificateTypeString();
        // Only a null type skips the row; an empty string still adds a captioned blank value.
        if ( type != null )
        {
            text = new JLabel(type);
            label = LabelUtils.createCaptionLabel("Type: ","Type", text, false );
            addRow(new Component[]{label, text});
        }

        text = new JLabel( cert.getStoreType().toFriendlyString() );
        label = LabelUtils.createCaptionLabel("Location: ", "Location"  , text, false );
        addRow( new Component[]{label, text} );
    }
}
