package au.gov.briravik.clapi.crypto.keygen;

/**
 * Is thrown by IdGenerator when a key pair, a self-signed identity or a
 * certificate request cannot be made.
 */
public class IdGenerationException extends Exception {

	/**
	 * @param msg a detailed message about why this exception was thrown.
	 * @param cause the exception that caused it.
	 */
    public IdGenerationException(String msg, Exception cause) {
        // The cause is kept and can be read through getCause.
        super(msg, cause);
    }
}
