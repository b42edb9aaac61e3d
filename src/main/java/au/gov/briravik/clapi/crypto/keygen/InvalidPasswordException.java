package au.gov.briravik.clapi.crypto.keygen;

/**
 * Is thrown by IdGenerator constructor (recovery from failed importIdentities)
 * when the user enters an invalid password on three occasions.
 */
public class InvalidPasswordException extends Exception {

	
	/**
	 * Creates a new instance of <code>InvalidPasswordException</code> with the
     * specified detail message.
	 *
     * @param msg a detailed message about why this exception was thrown.
	 */
    public InvalidPasswordException(String msg) {
        // Only a message is kept; no cause is attached.
        super(msg);
    }
}
