package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.TokenStoreException;

/**
 * Exception class for the pkcs #12 APIs.
 */
public class Pkcs12Exception extends TokenStoreException
{
  /**
   * Creates a new Pkcs12Exception instance with the specified exception detail message.
   *
   * @param details A String describing the exception.
   */
  public Pkcs12Exception(final String details)
  {
    // The one- and two-argument forms always log under the PKCS12 category.
    super(CsiLogCategory.PKCS12, details);
  }

  /**
   * Creates a new Pkcs12Exception instance with the specified exception detail message and cause Exception.
   *
   * @param details A String describing the exception.
   * @param cause An Exception indicating the cause of the exception.
   */
  public Pkcs12Exception(final String details, final Exception cause)
  {
    super(CsiLogCategory.PKCS12, details, cause);
  }
  
  /**
   * Use this form when the failure should be logged under a different category.
   */
  public Pkcs12Exception(CsiLogCategory csiLogCategory, String details, final Exception cause)
  {
      super(csiLogCategory, details, cause);
  }
}
