package au.gov.briravik.clapi.packaging.xml;

/**
 * XMLDetailException is a subclass of XMLException and is thrown when more details of a XMLException or a subclass needs to be included.
 */

public class XMLDetailException extends XMLException
{
  public XMLDetailException(String message)
  {
    super(message);
  }

  /**
   * Construct a new Exception whose message includes the description of an underlying Throwable.
   * @param message  A String describing the reason for this Exception.
   * @param cause An Throwable specifying the underlying reason for this Exception which may be null if the cause if not an exception.
   */

  public XMLDetailException(String message, Throwable cause)
  {
    // The cause is folded into the message text and not kept as a cause. A null message or cause
    // becomes empty, so (null, null) gives " - ".
    super((message == null ? "" : message) + " - " + (cause == null ? "" : cause.toString()));
  }
}
