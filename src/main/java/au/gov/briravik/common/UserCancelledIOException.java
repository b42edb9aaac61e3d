package au.gov.briravik.common;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedIOException;

/**
 * Thrown when the user cancels an operation.
 */
public class UserCancelledIOException extends LoggedIOException {
	
	/**
	 * Stays 0 when the two-argument constructor is used.
	 */
	private int m_invalidPasswordAttempts = 0;
	
  /**
   * Constructs a new {@code UserCancelledIOException} with the specified detail message,
   * cause and number of invalid password attempts.
   *
   * @param  message
   *         The detail message
   *
   * @param  cause
   *         The cause
   *
   * @param  invalidPasswordAttempts
   *         The number of invalid password attempts made
   */
  public UserCancelledIOException(final String message,
						                 final Throwable cause,
						                 final int invalidPasswordAttempts) {
    // Logged under the GENERAL category, like the other constructor.
    super(CsiLogCategory.GENERAL, message, cause);
	m_invalidPasswordAttempts = invalidPasswordAttempts;
  }
  
  public UserCancelledIOException(final String message,
							                    final Throwable cause) {
	super(CsiLogCategory.GENERAL, message, cause);
  }
  
  public int getInvalidPasswordAttempts() {
	  return m_invalidPasswordAttempts;
  }

}
