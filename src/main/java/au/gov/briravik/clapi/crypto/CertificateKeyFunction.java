package au.gov.briravik.clapi.crypto;

/**
 * Extracts the key by which certificates are grouped.
 */
interface CertificateKeyFunction
{
	/**
	 * @param certificate The certificate for which a key is required.
	 * @return the object used as the grouping elements
	 */
	Object keyOf(CsiCertificate certificate);
}
