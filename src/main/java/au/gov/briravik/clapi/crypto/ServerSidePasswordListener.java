package au.gov.briravik.clapi.crypto;

import java.security.cert.X509Certificate;

/**
 * Supplies the password for a given certificate.
 */
public interface ServerSidePasswordListener {
	/**
	 * Returns the password for the given certificate.
	 * @param cert The certificate a password is needed for.
	 * @return The password for the given certificate.
	 */
	char[] getPassword(X509Certificate cert);
}
