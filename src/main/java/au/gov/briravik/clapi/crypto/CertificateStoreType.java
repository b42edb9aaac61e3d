package au.gov.briravik.clapi.crypto;

/**
 * Type safe enumeration type for cerificate store type. The definitive list of
 * certificate store types.
 *
 */
public final class CertificateStoreType {
	/**
	 * These five are the only instances, since the constructor is private, so identity comparison
	 * is enough to tell store types apart.
	 */
	public static final CertificateStoreType CAPI_STORE = new CertificateStoreType("CAPI STORE", "Windows certificate store");
	public static final CertificateStoreType PKCS11_STORE = new CertificateStoreType("PKCS11 STORE", "Hardware token");
	public static final CertificateStoreType CSI_STORE = new CertificateStoreType("CSI STORE", "CSI certificate store");
	public static final CertificateStoreType PKCS12_STORE = new CertificateStoreType("PKCS12 STORE", "ECI certificate store");
	public static final CertificateStoreType UNKNOWN_STORE = new CertificateStoreType("UNKNOWN STORE", "Unknown");
	
	private final String m_certificateStoreTypeName;
	private final String m_friendlyName;

	/**
	 * Private constructor
	 * 
	 * @param certificateStoreTypeName
	 */
	private CertificateStoreType(String certificateStoreTypeName, String friendlyName) {
		this.m_certificateStoreTypeName = certificateStoreTypeName;
		this.m_friendlyName = friendlyName;
	}

	/**
	 * Override the inherited {@link Object#toString()} to return the name of
	 * the certificate store type.
	 * 
	 * @return toString of the object
	 */
	@Override
	public String toString() {
		// Returns the internal name with its space, such as "CAPI STORE", not the friendly name.
		return m_certificateStoreTypeName;
	}

	/**
	 * Gets a friendly name for this certificate store.
	 * 
	 * @return Friendly name for the certificate store type
	 */
	public String toFriendlyString() {
		return m_friendlyName;
	}

	/**
	 * Determines if two CertificateStoreType objects are equal. Given the
	 * nature of enum-classes, we can safely use identity equality.
	 * 
	 * @param rhs
	 *            The CertificateStoreType object to compare this one to.
	 * @return true if the containing type is the same as the parameter.
	 */
	public boolean equals(CertificateStoreType rhs) {
		// This overloads rather than overrides Object.equals; calls through an Object reference
		// use the inherited identity check, which gives the same result.
		return this == rhs;
	}
}
