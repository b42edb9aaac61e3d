package au.gov.briravik.clapi.crypto.keygen;

/**
 * Is thrown by the IdGenerator constructor (and recovery methods) when the
 * user cancels an import password enter dialog.
 */
public class UserCancelledException extends Exception {

	
	/**
	 * Creates a new instance of <code>UserCancelledException</code> with the
     * specified detail message.
	 *
     * @param msg a detailed message about why this exception was thrown.
	 */
    public UserCancelledException(String msg) {
        // Only a message is kept; getNewPassword throws this when the dialog returns null.
        super(msg);
    }
}
