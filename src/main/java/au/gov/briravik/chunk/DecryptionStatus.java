package au.gov.briravik.chunk;

import java.security.cert.X509Certificate;

/**
 * DecryptionStatus is a read-only class used to represent the status of a
 * decryption operation on a document.  It contains the certificate status
 * information of the recipient (as a single CertificateStatus object), and
 * information about the decryption algorithm that was used for the operation.
 */

public final class DecryptionStatus extends ProcessingInfo
{
    private CertificateStatus recipientStatus;
    /*
    * Status of the recipient's certificate*/

    private EncryptionAlgorithm decryptionAlgorithm;

    /**
     * DecryptionStatus is package private.
     */

    DecryptionStatus(X509Certificate recipient,
                     EncryptionAlgorithm decryptionAlgorithm)
    {
        // super() reads the CSI version from CsiPreferences when the object is built.
        super();

        assert(recipient != null);
        assert(decryptionAlgorithm != null);

        // The recipient certificate's validity and signature checks run here, at construction.
        this.recipientStatus = new CertificateStatus(recipient);
        this.decryptionAlgorithm = decryptionAlgorithm;
    }


  /**
   * <p>Returns the Certificate Status of the recipient of the document
   * processed in the decryption operation. Please see the
   * CertificateStatus class for details. </p>
   */

    public CertificateStatus getRecipientStatus()
    {
        return (this.recipientStatus);
    }

  /**
   * <p>Returns the algorithm used in the decryption operation.   </p>
   */

    public EncryptionAlgorithm getDecryptionAlgorithm()
    {
        return (this.decryptionAlgorithm);
    }
}  // DecryptionStatus
