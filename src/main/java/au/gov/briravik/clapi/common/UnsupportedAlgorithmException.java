/*
 * A LoggedException raised when an algorithm OID cannot be handled, for example by
 * SignatureOid.getDigestOid.
 */
package au.gov.briravik.clapi.common;

import au.gov.briravik.common.exceptions.LoggedException;

public class UnsupportedAlgorithmException extends LoggedException {
    public UnsupportedAlgorithmException(String message) {
        super(message);
    }

    public UnsupportedAlgorithmException(String message, Throwable e) {
        super(message, e);
    }
}
