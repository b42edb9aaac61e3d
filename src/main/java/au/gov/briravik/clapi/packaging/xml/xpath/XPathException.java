package au.gov.briravik.clapi.packaging.xml.xpath;

import au.gov.briravik.clapi.packaging.xml.XMLException;

/**
 * XPathException is thrown when an XPath expression cannot be evaluated.
 */

public class XPathException extends XMLException
{
  /**
   * Message-only form. The two-argument constructor keeps the underlying cause when an evaluation
   * failure is wrapped.
   */
  public XPathException(String message)
  {
    super(message);
  }

  /**
   * Construct a new Exception with an underlying Throwable.
   * @param message  A String describing the reason for this Exception.
   * @param cause An Throwable specifying the underlying reason for this Exception.
   */

  public XPathException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
