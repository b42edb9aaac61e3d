/*
 * Unchecked logged exception, built from a message alone, for an unsupported algorithm.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.exceptions.LoggedRuntimeException;

public class UnsupportedAlgorithmException extends LoggedRuntimeException {

	public UnsupportedAlgorithmException(String message) {
		super(message);
	}

}
