package au.gov.briravik.clapi.packaging.xml.signature.transforms;

import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;

/**
 * TransformException is thrown when a Transform cannot be applied to a resource.
 */

public class TransformException extends XMLSignatureException
{
  /**
   * Message-only form. The transforms here use the cause constructor when wrapping lower-level
   * failures, so the original exception stays attached.
   */
  public TransformException(String message)
  {
    super(message);
  }

  /**
   * Construct a new Exception with an underlying Throwable.
   * @param message  A String describing the reason for this Exception.
   * @param cause An Throwable specifying the underlying reason for this Exception.
   */

  public TransformException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
