/*
 * Stacks one detail panel per certificate vertically. With no type given it shows every
 * certificate in the set; otherwise it shows just the set's certificate of that type.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Panel for detailed certificate information for each certificate held in a <CODE>CertGroup</CODE>.
 */
class GroupSpecificDetailsPanel extends JPanel
{
    public GroupSpecificDetailsPanel( CertificateSet2 certGroup, String certType )
    {
        if ( certGroup == null )
            throw new IllegalArgumentException(
                    "PanelGroupSpecificDetails(PersonalCertGroup): PersonalCertGroup is null." );

        populate( certGroup, certType );
    }

    private void populate( CertificateSet2 certGroup, String certType )
    {
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

        if ( certType == null )
        {
            // Iterates the raw collection and casts each element, so any element that is not a
            // CsiCertificate raises ClassCastException.
            Iterator iterator = certGroup.toCertificateCollection().iterator();
            while ( iterator.hasNext() )
            {
                CsiCertificate currCert = ( CsiCertificate ) iterator.next();
                add( new IndividualCertificatePanel( currCert ) );
            }
        }
        else
        {
            // If the lookup returns null for this type, IndividualCertificatePanel rejects it with
            // IllegalArgumentException.
            add( new IndividualCertificatePanel( certGroup.getCertificateByType( certType ) ) );
        }
    }
}
