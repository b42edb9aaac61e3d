package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertificateStoreType;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import javax.swing.ImageIcon;

/**
 * <p>
 * An enumeration of the different icons that may be required within the
 * applications within this framework.
 */
public final class AppIcon extends ImageIcon {

	/**
	 * Defines the location of the standard logo in the resources.
	 */
	public static final String LOGO_PATH = "au/gov/briravik/images/logo.gif";

	/**
	 * Defines the location of the medium logo in the resources.
	 */
	public static final String LOGO_MEDIUM_PATH = "au/gov/briravik/images/logo-medium.gif";

	/** Small certificate valid icon. */
	public static final AppIcon CERT_VALID_ICON = new AppIcon(
			"au/gov/briravik/images/certificate_valid.gif");

	/** Small certificate invalid icon. */
	public static final AppIcon CERT_INVALID_ICON = new AppIcon(
			"au/gov/briravik/images/certificate_invalid.gif");

	/** Standard CSI logo icon. */
	public static final AppIcon CSI_ICON = new AppIcon("au/gov/briravik/images/csi-icon.gif");

	/** Standard logo icon. */
	public static final AppIcon LOGO_ICON = new AppIcon("au/gov/briravik/images/logo.gif");

	/** Medium sized logo icon. */
	public static final AppIcon LOGO_MEDIUM_ICON = new AppIcon("au/gov/briravik/images/logo-medium.gif");

	/** Other icon: a padlock */
	public static final AppIcon PADLOCK_ICON = new AppIcon("au/gov/briravik/images/password_entry.gif");

	/** Store icon: CSI */
	public static final AppIcon CSI_STORE_ICON = new AppIcon("au/gov/briravik/images/store_csi.gif");

	/** Store icon: CAPI */
	public static final AppIcon CAPI_STORE_ICON = new AppIcon("au/gov/briravik/images/store_capi.gif");

	/** Store icon: PKCS#11 */
	public static final AppIcon PKCS11_STORE_ICON = new AppIcon("au/gov/briravik/images/store_p11.gif");

	/** Store icon: PKCS#12 */
	public static final AppIcon PKCS12_STORE_ICON = new AppIcon("au/gov/briravik/images/store_p12.gif");

	/** Unknown icon */
	public static final AppIcon UNKNOWN_ICON = new AppIcon(createBlankImage());

	/** Small green tick mark indicating a valid item */
	public static final AppIcon AVAILABLE_ICON = new AppIcon(
			"au/gov/briravik/images/small-green-tick.gif");

	/** Small black dash indicating an invalid item */
	public static final AppIcon UNAVAILABLE_ICON = new AppIcon(
			"au/gov/briravik/images/small-black-dash.gif");

	// Add descriptions to the icons
	static {
		// This block comes after every icon field, so all of them are already built when it runs;
		// moved above them, it would see nulls. CSI_ICON, LOGO_MEDIUM_ICON and UNKNOWN_ICON are
		// given no description.
		CERT_VALID_ICON.setDescription("Certificate Valid Icon");
		CERT_INVALID_ICON.setDescription("Certificate Invalid Icon");
		LOGO_ICON.setDescription("Australian Government Logo");
		PADLOCK_ICON.setDescription("Padlock icon");
		CSI_STORE_ICON.setDescription("CSI Store Icon");
		CAPI_STORE_ICON.setDescription("CAPI Store Icon");
		PKCS11_STORE_ICON.setDescription("PKCS#11 Store Icon");
		PKCS12_STORE_ICON.setDescription("ATO ECI Store Icon");
		AVAILABLE_ICON.setDescription("Available");
		UNAVAILABLE_ICON.setDescription("Unavailable");
	}

	/**
	 * Creates a new instance of {@link AppIcon} using an existing image as
	 * content.
	 * 
	 * @param image The content to use as the icon.
	 */
	private AppIcon(Image image) {
		setImage(image);
	}

	/**
	 * Creates a new instance of {@link AppIcon} using a resource defined by the
	 * supplied path.
	 * 
	 * @param resourcePath The path to the resource containing the icon.
	 */
	private AppIcon(String resourcePath) {
		// A missing or unreadable resource gives the grey placeholder, so building the static
		// icons never fails over absent images.
		byte[] imageData = ResourceUtils.getResourceBytes(resourcePath);

		if (imageData == null) {
			setImage(createBlankImage());
		} else {
			// ImageIcon decodes the bytes, and only its Image is kept.
			setImage(new ImageIcon(imageData).getImage());
		}
	}

	/**
	 * Create a placeholder image
	 * 
	 * @return A 16 by 16 image filled with dark grey
	 */
	private static Image createBlankImage() {
		// Pixels are stored row by row at index i + j * w, so pixel (3, 2) lands at 3 + 2 * 16 =
		// 35. The 0xff top byte makes every pixel fully opaque.
		int i, j, w = 16, h = 16;
		int[] rgbArray = new int[w * h];
		for (i = 0; i < w; i++) {
			for (j = 0; j < h; j++) {
				rgbArray[i + (j * w)] = 0xff444444;
			}
		}

		return Toolkit.getDefaultToolkit().createImage(
				new MemoryImageSource(w, h, rgbArray, 0, w));
	}

	/**
	 * Obtains the icon associated with the specified store type.
	 * 
	 * @param st The store type to be expressed as an icon.
	 * @return The icon associated with the supplied store type.
	 */
	public static ImageIcon getStoreIcon(CertificateStoreType st) {
		// Add the store instance icon
		ImageIcon ii = null;
		// st must not be null, because st.equals would then throw. Any type not listed is logged
		// and gets UNKNOWN_ICON, so this never returns null.
		if (st.equals(CertificateStoreType.CSI_STORE)) {
			ii = AppIcon.CSI_STORE_ICON;
		} else if (st.equals(CertificateStoreType.CAPI_STORE)) {
			ii = AppIcon.CAPI_STORE_ICON;
		} else if (st.equals(CertificateStoreType.PKCS11_STORE)) {
			ii = AppIcon.PKCS11_STORE_ICON;
		} else if (st.equals(CertificateStoreType.PKCS12_STORE)) {
			ii = AppIcon.PKCS12_STORE_ICON;
		} else {
			String message = "Unknown store type (" + st.toString() + ").";
			Logs.log(CsiLogCategory.LOOKUP_FAILED, message);
			ii = AppIcon.UNKNOWN_ICON;
		}

		return ii;
	}
}
