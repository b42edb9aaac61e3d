/*
 * Marks certificate failures as a kind of CsiGeneralException; both constructors pass every
 * argument unchanged to the superclass, which builds the message and keeps the code.
 */
package au.gov.briravik.hapi;

import au.gov.briravik.clapi.certs.CsiLogCategory;

/**
 * A CSI certificate exception has occurred.
 * 
 */
public class CsiCertificateException extends CsiGeneralException
{
   public CsiCertificateException(ErrorCode errorCode,
         CsiLogCategory logCategory, String message)
   {
      super(errorCode, logCategory, message);
   }

   public CsiCertificateException(ErrorCode errorCode,
         CsiLogCategory logCategory, String message, Throwable cause)
   {
      super(errorCode, logCategory, message, cause);
   }
}
