package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedException;

/**
 * Generic exception for the Pkcs11Token implementation.
 */
public class TokenStoreException extends LoggedException {

	/**
	 * Constructor which sets the error string to "".
	 */
	public TokenStoreException() {
		// Constructors without a category log under TOKEN_STORE.
		super(CsiLogCategory.TOKEN_STORE, "");
	}

	/**
	 * Constructor which sets the error string to object parameter.
	 */
	public TokenStoreException(String e) {
		super(CsiLogCategory.TOKEN_STORE, e);
	}

	/**
	 * Constructor which sets the error string to object parameter.
	 */
	public TokenStoreException(CsiLogCategory cat, String e) {
		// Lets callers log under another category; for example, Pkcs11Token uses PKCS11 when the
		// native library fails to load.
		super(cat, e);
	}

	/**
	 * Constructor which sets the error string and causing exception.
	 */
	public TokenStoreException(CsiLogCategory cat, String e, Throwable cause) {
		super(cat, e, cause);
	}

}
