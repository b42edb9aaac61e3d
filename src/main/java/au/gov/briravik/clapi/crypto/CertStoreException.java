/*
 * Wraps certificate store failures in a LoggedException; both constructors pass the ERROR
 * category, and one also keeps the underlying cause.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.exceptions.LoggedException;

public class CertStoreException extends LoggedException
{
  public CertStoreException(String msg)
  {
    super(CsiLogCategory.ERROR, msg);
  }

  public CertStoreException(String msg, Throwable cause)
  {
    super(CsiLogCategory.ERROR, msg, cause);
  }
}
