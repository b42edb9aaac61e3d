package au.gov.briravik.clapi.packaging.xml;

import au.gov.briravik.common.exceptions.LoggedException;

/**
 * This class is the super class of all XML exceptions. It simply extends a LoggedException.
 */

public class XMLException extends LoggedException
{
  /**
   * The message is passed on unchanged, with no cause.
   */
  public XMLException(String message)
  {
    super(message);
  }

  /**
   * Construct a new Exception with an underlying Throwable.
   * @param message  A String describing the reason for this Exception.
   * @param cause An Throwable specifying the underlying reason for this Exception which may be null if the cause if not an exception.
   */

  public XMLException(String message, Throwable cause)
  {
    // The cause is handed to LoggedException unchanged and may be null.
    super(message, cause);
  }
}
