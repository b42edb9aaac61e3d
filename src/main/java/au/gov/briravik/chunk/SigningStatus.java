package au.gov.briravik.chunk;

import java.security.cert.X509Certificate;

/**
 * SigningStatus is a read-only class used to represent the status and details
 * of the document signing operation.  It provides the status of the
 * certificate used to sign the document.
 */
public final class SigningStatus extends ProcessingInfo
{
    private CertificateStatus signerStatus;
    /*
    * signing certificate status*/

    /**
     * SigningStatus is package private as clients do not instantiate these objects for themselves.
     */
    SigningStatus(X509Certificate signer)
    {
        super();
        assert(signer != null);
        // The signer certificate's checks run here, at construction.
        signerStatus = new CertificateStatus(signer);
    }
  /**
   * Returns the signer status of the message being processed.
   */
    public CertificateStatus getSignerStatus()
    {
        return signerStatus;
    }
}  // SigningStatus
