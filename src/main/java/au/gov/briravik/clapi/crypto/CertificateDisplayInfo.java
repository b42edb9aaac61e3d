package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.utils.AppIcon;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Utils;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.border.Border;

/** The table cells that show one certificate, indexed by the keys of
 *  {@link CertificateColumn} */
public class CertificateDisplayInfo
{
	/** An empty cell */
	public static final JLabel BLANK_LABEL = new JLabel();

	/** Format of the expiry date shown in tables and dialogs */
	public static final SimpleDateFormat expiryDateFormat = new SimpleDateFormat("dd/MM/yyyy");

	/** Format of a date as read out by a screen reader */
	public static final SimpleDateFormat accessibleDateFormat = new SimpleDateFormat("d MMMM yyyy");

	/** Border marking the expiry date of an expired certificate */
	public static final Border expiredBorder = BorderFactory.createLineBorder(Color.RED);

	/** Border marking the expiry date of a certificate that expires soon */
	public static final Border expiringSoonBorder = BorderFactory.createLineBorder(Color.ORANGE);

	/** Number of cells: one per column key */
	private static final int CELLS = 12;

	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. The long literal keeps the product in long
	 * arithmetic.
	 */
	private static final long MILLIS_PER_WEEK = 7L * 24 * 60 * 60 * 1000;

	/** True if the certificate is past its expiry date */
	public final boolean expired;

	/** True if the certificate expires within the configured number of weeks */
	public final boolean expiringSoon;

	/**
	 * One cell per column key, at indices 0 to CELLS - 1. Index 7 must stay a JCheckBox because
	 * updatePasswordStatus casts it.
	 */
	private final Object[] labels = new Object[CELLS];

	public CertificateDisplayInfo(CsiCertificate cert)
	{
		if (cert == null) {
			throw new IllegalArgumentException("CertificateDisplayInfo(CsiCertificate): certificate is null.");
		}

		Date now = new Date();
		Date notAfter = cert.getNotAfter();
		// Expiry is strict: at notAfter itself the certificate is not yet expired.
		expired = notAfter.before(now);
		long weeks = CsiPreferences.getInstance().getExpiryWeeks();
		// For example, 4 weeks gives 2,419,200,000 ms. An expired certificate is never also
		// expiring soon, and 0 weeks turns the warning off.
		expiringSoon = !expired && notAfter.getTime() - now.getTime() < weeks * MILLIS_PER_WEEK;
		// Valid means not expired and not before notBefore.
		boolean valid = !expired && !cert.getNotBefore().after(now);

		labels[0] = iconLabel(valid ? AppIcon.CERT_VALID_ICON : AppIcon.CERT_INVALID_ICON,
				valid ? "Valid" : "Not valid");
		// A certificate without a store type gets the shared blank cell.
		labels[1] = cert.getStoreType() == null ? BLANK_LABEL
				: iconLabel(AppIcon.getStoreIcon(cert.getStoreType()), cert.getStoreType().toString());
		labels[2] = textLabel(cert.getSubjectCommonName());
		labels[3] = textLabel(cert.getSubjectOrganisation());
		labels[4] = textLabel(cert.getIssuerCommonName());
		labels[5] = textLabel(Utils.formatAbn(cert.getAbn()));
		labels[6] = textLabel(cert.getCan());

		JCheckBox passwordPrompt = new JCheckBox();
		// Starts as prompted; updatePasswordStatus clears it once a stored password is known.
		passwordPrompt.setSelected(true);
		passwordPrompt.getAccessibleContext().setAccessibleName("Password prompted");
		labels[7] = passwordPrompt;

		SortKey expiry = new SortKey(expiryDateFormat.format(notAfter), notAfter);
		expiry.getAccessibleContext().setAccessibleName(accessibleDateFormat.format(notAfter));
		if (expired) {
			expiry.setBorder(expiredBorder);
		} else if (expiringSoon) {
			expiry.setBorder(expiringSoonBorder);
		}
		labels[8] = expiry;

		labels[9] = usageLabel(cert.canDoAuthenticationSigning());
		labels[10] = usageLabel(cert.canDoNonRepudiationSigning());
		labels[11] = usageLabel(cert.canDoEncryption());
	}

	/** Returns the cell for the given column key */
	public Object getLabel(int column)
	{
		// Out-of-range columns read as the shared blank cell instead of throwing, whereas setLabel
		// throws for them.
		if (column < 0 || column >= CELLS) {
			return BLANK_LABEL;
		}
		return labels[column];
	}

	/** Replaces the cell for the given column key */
	public void setLabel(Object display, int column)
	{
		if (column < 0 || column >= CELLS) {
			throw new IllegalArgumentException("CertificateDisplayInfo.setLabel(Object,int): no column " + column + ".");
		}
		labels[column] = display;
	}

	/** Records whether a server password is stored for the certificate, so
	 *  that no password is prompted for. Returns true if the cell changed. */
	public boolean updatePasswordStatus(boolean hasPassword)
	{
		JCheckBox passwordPrompt = (JCheckBox) labels[7];
		// Selected means prompted, the opposite of hasPassword. If that already holds, nothing
		// changes.
		if (passwordPrompt.isSelected() != hasPassword) {
			return false;
		}
		passwordPrompt.setSelected(!hasPassword);
		return true;
	}

	private static JLabel textLabel(String text)
	{
		// A null text shows as empty and sets no tooltip.
		JLabel label = new JLabel(text == null ? "" : text);
		label.setToolTipText(text);
		return label;
	}

	private static JLabel iconLabel(Icon icon, String description)
	{
		JLabel label = new JLabel(icon);
		label.setToolTipText(description);
		label.getAccessibleContext().setAccessibleName(description);
		return label;
	}

	private static JLabel usageLabel(boolean available)
	{
		return iconLabel(available ? AppIcon.AVAILABLE_ICON : AppIcon.UNAVAILABLE_ICON,
				available ? "Available" : "Unavailable");
	}
}
