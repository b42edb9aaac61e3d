/*
 * Exception logged under a log category, PASSWORD by default, that can carry a numeric code.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedException;

public class PasswordException extends LoggedException {

    /**
     * Stays 0 unless the message-and-code constructor sets it.
     */
    public int code = 0;

    public PasswordException(String msg) {
        super(CsiLogCategory.PASSWORD, msg);
    }

    public PasswordException(CsiLogCategory logCat, String msg) {
        super(logCat, msg);
    }

    public PasswordException(String msg, int code) {
        super(CsiLogCategory.PASSWORD, msg);

        this.code = code;
    }
}  //public class PasswordException extends LoggedException {
