package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedException;

/**
 * Utility-layer error; the log category and message go straight to LoggedException.
 */
public class UtilException extends LoggedException {
	/**
	 * Creates a new instance of {@link UtilException} with the supplied log
	 * category, message and cause.
	 * 
	 * @param c The log category to associate with the exception.
	 * @param s The description of the exceptional circumstances.
	 * @param t The cause of the exceptional circumstances.
	 */
	public UtilException(CsiLogCategory c, String s, Throwable t) {
		super(c, s, t);
	}

	/**
	 * Creates a new instance of {@link UtilException} with the supplied log
	 * category and message.
	 * 
	 * @param c The log category to associate with the exception.
	 * @param s The description of the exceptional circumstances.
	 */
	public UtilException(CsiLogCategory c, String s) {
		super(c, s);
	}
}
