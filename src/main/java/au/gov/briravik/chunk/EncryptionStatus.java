package au.gov.briravik.chunk;

/**
 * EncryptionStatus is a read-only class used to represent the results and
 * details concerning a particular instance of an encryption operation. It
 * extends ProcessingInfo, and, as such, also contains the service id and
 * CSI version.
 */

public final class  EncryptionStatus extends ProcessingInfo
{   private CertificateStatus[] recipientStats;

    /**
     * EncryptionStatus is package private as clients do not instantiate these objects for their own.
     */

    EncryptionStatus(CertificateStatus [] recipientStats)
    {
        super();

        // These assertions run only when assertions are enabled.
        assert(recipientStats != null);

        // You have to encrypt to somebody.
        assert(recipientStats.length > 0);

        // Kept by reference and returned unchanged by getRecipientStats.
        this.recipientStats = recipientStats;
    }  // EncryptionStatus

  /**
   * <p>Returns the CertificateStatus objects for the list of recipients of the
   * encrypted document the object describes. Do not assume the order of the
   * CertificateStatus objects in the list has any relevance. </p>
   *
   * @return CertificateStatus[] the list of certificates that were used to
   * perform the encryption operation.
   */
    public CertificateStatus[] getRecipientStats()
    {
        return this.recipientStats;
    }
}  // EncryptionStatus
