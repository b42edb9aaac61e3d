package au.gov.briravik.chunk;

import java.security.cert.X509Certificate;

/**
 * CertificateId is a read-only class used to represent the identity of a
 * certificate. All that is needed to let users identify the certificate in a
 * list format is for them to see the certificate issuer and the certificate
 * serial number.
 */
public final class CertificateId {

    /**
     * Holds only the low 64 bits of the serial. For example, 2^64+5 and 5 both give 5, and such
     * ids compare equal when their issuers match.
     */
    private long serialNumber;

    private String issuer;

  /**
   * <p>Creates an immutable {@code CertificateId} representing the identity
   * the supplied {@code X509Certificate}. It contains the certificate's issuer
   * and serial number.</p>
   *
   * @param certificate X509Certificate the certificate to be identified.
   */
    CertificateId(X509Certificate certificate)
    {
        super();

        // Checked only when assertions are enabled. Otherwise a null certificate fails with
        // NullPointerException at getIssuerDN.
        assert(certificate != null);

        // The object stores the certificate issuer and the serial number in
        // its private variables. It overrides equals() so that a test for
        // equality between two CertificateId objects will determine true only
        // if they have the same issuer and serial number.
        this.issuer = certificate.getIssuerDN().toString();
        this.serialNumber = certificate.getSerialNumber().longValue();
    }

  /**
   * <p>Returns the issuer of the certificate.</p>
   *
   * @return String contains the Distinguished Name (DN) of the issuer of the
   * certificate.
   */
    public String getIssuer()
    {
        return(this.issuer);
    }

  /**
   * <p>Returns the serial number of the certificate.</p>
   *
   * @return long contains the serial number of the certificate.
   */
    public long getSerialNumber()
    {
        return(this.serialNumber);
    }

  /**
   * <p>Compares this CertificateId with the supplied Object and returns true
   * if the two objects represent the same (or equivalent)
   * CertificateIds.</p>
   *
   * @param otherObject Object whose contents are to have their value compared.
   *
   * @return boolean a flag set to true if the two CertificateIds have the same
   * serial number and issuer and false otherwise.
   */
    public boolean equals(Object otherObject)
    {
        // The serial numbers are compared first. The issuers must then match as exact,
        // case-sensitive strings.
        if (otherObject == null)
        {
            // You can't get equality with objects that are undefined.
            return(false);
        }
        else if (otherObject == this)
        {
            // It's reflexive - the CertificateId is equal to itself regardless
            // of it's issuer or serial number.
            return(true);
        }
        else if (!(otherObject instanceof CertificateId))
        {
            // If it's not the right sort of object then you can't handle them
            // with equality.
            return(false);
        }

        // Now it must be safe to cast the object so that you can compare
        // individual serial numbers and individual issuers.
        CertificateId other = (CertificateId)otherObject;

        // When the serial numbers are not the same you can conclude that the
        // two CertificateIds represent different certificates.
        if (other.getSerialNumber() != this.getSerialNumber())
        {
            // different certificate
            return(false);
        }
        else
        {
            // When the issuers are not the same you can conclude that the two
            // CertificateIds represent different certificates.
            return(other.getIssuer().equals(this.getIssuer()));
        }
    }

    /**
     * Combines the same two fields that equals compares, so equal ids hash equally.
     */
    public int hashCode()
    {
        return Long.hashCode(this.getSerialNumber()) ^ this.getIssuer().hashCode();
    }
}
