package au.gov.briravik.clapi.packaging.xml.signature;

import au.gov.briravik.clapi.packaging.xml.XMLException;

/**
 * XMLSignatureException is thrown when an XML signature cannot be built, signed or verified.
 */

public class XMLSignatureException extends XMLException
{
  /**
   * Message-only form, with no cause set. Use the two-argument constructor when wrapping a
   * lower-level exception so its stack trace is kept.
   */
  public XMLSignatureException(String message)
  {
    super(message);
  }

  /**
   * Construct a new Exception with an underlying Throwable.
   * @param message  A String describing the reason for this Exception.
   * @param cause An Throwable specifying the underlying reason for this Exception.
   */

  public XMLSignatureException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
