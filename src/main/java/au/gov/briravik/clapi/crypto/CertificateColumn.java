package au.gov.briravik.clapi.crypto;

/** A type of attribute of a certificate that may be displayed in a
 *  list */
public class CertificateColumn
{
	/** Column telling whether the certificate is valid */
	public static final CertificateColumn VALID = new CertificateColumn("Valid", 50, 0);
	/** Column containing the certificate subject */
	public static final CertificateColumn SUBJECT = new CertificateColumn("Subject", 150, 2);
	/** Column containing the certificate's owner's organisation */
	public static final CertificateColumn ORGANISATION = new CertificateColumn("Organisation", 150, 3);
	/** Column containing the certificate issuer */
	public static final CertificateColumn ISSUER = new CertificateColumn("Issuer", 150, 4);
	/** Column containing the owner's business' ABN */
	public static final CertificateColumn ABN = new CertificateColumn("ABN", 100, 5);
	/** Column containing the certificate's expiry */
	public static final CertificateColumn EXPIRES = new CertificateColumn("Expires", 70, 8);
	/** Column indicating whether the certificate can be used for
	 *  authentication signing */
	public static final CertificateColumn AUTHENTICATION_SIGNING = new CertificateColumn("Authentication Signing", 60, 9);
	/** Column indicating whether the certificate can be used for
	 *  non-repudiation signing */
	public static final CertificateColumn NON_REPUDIATION_SIGNING = new CertificateColumn("Non-Repudiation Signing", 60,
			10);
	/** Column indicating whether the certificate can be used for
	 *  encryption */
	public static final CertificateColumn ENCRYPTION = new CertificateColumn("Encryption", 60,
			11);
	/** Column containing the store the certificate originates from */
	public static final CertificateColumn STORE = new CertificateColumn("Store", 50, 1);
	/** Column containing the certificate's subject CAN */
	public static final CertificateColumn CAN = new CertificateColumn("CAN", 50, 6);
	/** Column indicating whether a password is asked for */
	public static final CertificateColumn PASSWORD_PROMPT = new CertificateColumn("Password?", 45, 7);

	/** The column's title in the table */
	public String title;
	/** The column's initial size in the table */
	public int width;
	/** The key used to look up this column's value in a certificate's table data */
	public int key;

	/**
	 * The constructor is private, so the constants above are the only columns. Each uses a
	 * distinct key, and that key differs from declaration order.
	 */
	private CertificateColumn(String title, int width, int key)
	{
		// The fields are public and not final. Changing one on a shared constant affects every
		// table that uses that column.
		this.title = title;
		this.width = width;
		this.key = key;
	}
}
