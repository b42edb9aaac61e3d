package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.exceptions.LoggedRuntimeException;

/**
 * A CertificateUsageException is thrown when a certificate cannot be used for a specific purpose. 
 */
public class CertificateUsageException extends LoggedRuntimeException {

	/**
	 * Create exception
	 * @param errorMessage
	 */
	public CertificateUsageException(String errorMessage) {
		// The error message is passed to the superclass unchanged; this constructor adds nothing
		// else.
		super(errorMessage);
	}
	
}
