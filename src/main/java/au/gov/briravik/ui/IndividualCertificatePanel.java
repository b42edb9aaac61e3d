/*
 * Builds a titled, grey-outlined panel for one certificate. The key usage title sits on top, and a
 * two-column grid below lists the serial number, validity dates and a status computed by checking
 * the certificate against the current time. Each value label gets an accessible name through
 * LabelUtils. The date labels first receive a spoken-form name, so screen readers hear a different
 * form from the displayed text. An expiring certificate is marked twice: by a border on its expiry
 * date and by the wording of its status.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateDisplayInfo;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Shows detailed information about a single certificate.
 */
public class IndividualCertificatePanel extends JPanel
{
// ===========================================================================
// ============================== Class Instances ============================
// ===========================================================================

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "hh:mm aa',' dd/MM/yyyy" );

// ===========================================================================
// ============================== Public Methods =============================
// ===========================================================================

    public IndividualCertificatePanel( CsiCertificate cert )
    {
        if ( cert == null )
        {
            throw new IllegalArgumentException( "PanelIndivCertDetail(CsiCertificate): Certificate is null." );
        }

        buildContent( cert );
    }

// ===========================================================================
// ============================ UI Definition ================================
// ===========================================================================

    private void buildContent( CsiCertificate cert )
    {
        // Panel for non-title details.
        int [] colSpans = new int[]{ 1, 2 };
        // Spans of 1 and 2 mean each addPairRow places a caption in one grid column and its value
        // across two.
        GridBagPanel infoPanel = new GridBagPanel( colSpans );

        // Label for certificate type.
        String keyUse = cert.getKeyUsageString() + " certificate";
        // The title's accessible name is set explicitly to the same text as its visible label.
        JLabel certType = new JLabel( keyUse );
        certType.getAccessibleContext().setAccessibleName(keyUse);

        // Serial number.
        JLabel serialNumEx = new JLabel( cert.getSerialNumber().toString( 16 ).toUpperCase() );
        // The serial is shown as uppercase hexadecimal, so serial 255 reads FF. Passing true
        // spaces out the letters, giving the accessible name "Serial number F F ".
        JLabel desc = LabelUtils.createCaptionLabel("Serial Number: ","Serial number",serialNumEx, true );
        infoPanel.addPairRow( desc, serialNumEx );

        // Start date.
        Date validFrom = cert.getNotBefore();
        // The visible format is 12-hour time with an AM/PM marker, followed by day/month/year. The
        // accessible name uses CertificateDisplayInfo's own format, and LabelUtils then prefixes
        // it with the caption name.
        JLabel validFromEx = new JLabel( dateFormat.format( validFrom ) );
        validFromEx.getAccessibleContext().setAccessibleName( CertificateDisplayInfo.accessibleDateFormat.format( validFrom ) );
        desc = LabelUtils.createCaptionLabel("Valid From: ","Valid From",validFromEx, false );
        infoPanel.addPairRow( desc, validFromEx );

        // Expiry date.
        Date validTo = cert.getNotAfter();
        JLabel validToEx = new JLabel( dateFormat.format( validTo ) );
        validToEx.getAccessibleContext().setAccessibleName( CertificateDisplayInfo.accessibleDateFormat.format( validTo ) );
        // The caption is created now, but the row is added only after the optional border is set,
        // so the highlight appears on the value label.
        desc = LabelUtils.createCaptionLabel("Valid To: ","Valid To",validToEx, false );

        // Highlight a certificate that is due to expire.
        boolean expiringSoon = cert.getCertificateDisplayInfo().expiringSoon;
        if ( expiringSoon ) {
            validToEx.setBorder( CertificateDisplayInfo.expiringSoonBorder );
        }
        infoPanel.addPairRow( desc, validToEx );

        // Status.
        String statusText;
        try
        {
            // checkValidity tests against the current time. The expiring-soon flag changes the
            // wording only when this check passes; expired or not-yet-valid certificates get their
            // own text regardless of the flag.
            cert.checkValidity();
            statusText = expiringSoon ? "Valid, but due to expire" : "Valid";
        }
        catch ( CertificateExpiredException ex )
        {
            statusText = "Expired";
        }
        catch ( CertificateNotYetValidException ex )
        {
            statusText = "Not yet valid";
        }
        JLabel status = new JLabel( statusText );
        desc = LabelUtils.createCaptionLabel("Status: ","Status", status,false);
        infoPanel.addPairRow( desc, status );

        // Build up this panel.
        setLayout( new BorderLayout() );
        add( certType, BorderLayout.NORTH );
        add( infoPanel, BorderLayout.CENTER );

        // The light grey outline separates the panels when several are stacked in a list.
        setBorder( BorderFactory.createLineBorder( Color.lightGray ) );
    }
}
