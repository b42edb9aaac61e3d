/*
 * Builds and shows a details window for a certificate set. A summary of the primary certificate
 * sits at the top, and a scrolling list of per-certificate panels fills the rest. The assembled
 * panel goes into the centre of the DetailsDialog frame, which already holds the OK and Help
 * buttons. The window is packed, centred and shown before the constructor returns.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/** 
 * Dialog window to show details about a <CODE>CsiCertificate</CODE>.
 **/

public final class CertificateDetailsDialog extends DetailsDialog
{
// ===========================================================================
// ============================= Public Methods ==============================
// ===========================================================================
    /**
     * Create a new dialog to show information about a certificate.
     */
    public CertificateDetailsDialog( CertificateSet2 certSet, boolean modal, Object owner )
    {
        // A null type makes the lower list show every certificate in the set rather than one type.
        this( certSet, null, modal, owner );
    }

    public CertificateDetailsDialog( CertificateSet2 certSet,
                                     String certType,
                                     boolean modal,
                                     Object owner )
    {
        // The base class builds its frame and button panel first, because populateContent adds the
        // assembled panel into it through setContent. "ViewDetails" is the help page name passed
        // on.
        super( "Certificate details", "ViewDetails", modal, owner );

        // The null check runs after the base window exists, so a null set still constructs the
        // frame before the exception is thrown.
        if ( certSet == null ) throw new IllegalArgumentException( "DialogGroupDetails constructed with null data." );

        populateContent( certSet, certType );
    }
// ===========================================================================
// =========================== Private Methods ===============================
// ===========================================================================
    private void populateContent( CertificateSet2 certGroup, String certType )
    {
        // General details.
        JComponent infoPanel = new CertificateInfoPanel( certGroup );
        infoPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );

        // Detailed certificate info.
        JComponent groupDetailsPanel = new GroupSpecificDetailsPanel( certGroup, certType );
        groupDetailsPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );

        // Make the certificate details scrollable.
        JScrollPane scrollingDetails = new JScrollPane( groupDetailsPanel );
        // The detail panels can outgrow the window, so only they scroll while the summary above
        // stays fixed.
        scrollingDetails.setAutoscrolls( true );

        //Now combine the two panels.
        JPanel detailsDialogPane = new JPanel( new BorderLayout() );
        detailsDialogPane.add( infoPanel, BorderLayout.NORTH );
        detailsDialogPane.add( scrollingDetails, BorderLayout.CENTER );

        setContent( detailsDialogPane );
        // Called last so the packed size includes both panels. Calling it before setContent would
        // size and show an empty frame.
        this.hasModalDialogOpen();
    }
}
