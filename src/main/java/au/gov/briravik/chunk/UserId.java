package au.gov.briravik.chunk;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 *  User identification data.
 */
public final class UserId {

    private byte[] encodedCertificate = null;
    private String email = null;

    // ===========================
    //        Constructors
    // ===========================
    /**
     *  Constructor.
     */
    public UserId() {
    }

    /**
     *  Constructor.
     *
     *  @param cert The user's certificate encoded as a byte array.
     *  @param userEmail The user's email address.
     */
    public UserId(byte[] cert, String userEmail) {
        // Going through the setter applies the null and empty checks to this constructor too. The
        // email is not checked.
        setEncodedCertificate(cert);
        setEmail(userEmail);
    }

    // ===========================
    //     Accessors/Mutators
    // ===========================
    /**
     *  For getting the ASN.1 DER encoded certificate representation.
     */
    public byte[] getEncodedCertificate() {
        return encodedCertificate;
    }

    /**
     *  @param cert The user's certificate encoded as a byte array.
     */
    public void setEncodedCertificate(byte[] cert) {
        // A null array is refused, so the field is never cleared back to null once set.
        if (cert == null) {
            throw new IllegalArgumentException("UserId.setEncodedCertificate(byte[]): " +
                "byte[] is null.");
        }

        if (cert.length == 0) {
            throw new IllegalArgumentException("UserId.setEncodedCertificate(byte[]): " +
                "byte[] has zero length.");
        }

        // The array is stored as given, not copied; later changes to the caller's array change
        // this certificate.
        this.encodedCertificate = cert;
    }

    /**
     *  For getting the user's email address.
     */
    public String getEmail() {
        return email;
    }

    /**
     *  @param userEmail The user's email address.
     */
    public void setEmail(String userEmail) {
        this.email = userEmail;
    }

    /**
     *  For getting the user's certificate.
     *  <b>Requires an end entity certificate !</b>
     *
     *  @return The user's X509Certificate.
     *  @throws java.io.IOException If there is some IO related problem.
     *  @throws au.gov.briravik.clapi.asn1.coders.CoderException If there is some coding related problem.
     */
    X509Certificate getCertificate() throws IOException, CoderException {
        // The no-argument constructor leaves the certificate unset, so this guard is needed.
        if (encodedCertificate == null || encodedCertificate.length == 0) {
            throw new IllegalArgumentException("UserId.getCertificate(): encoded certificate " +
                "has not been set.");
        }

        // The certificate is decoded afresh on every call.
        return Tools.decodeCertificate(encodedCertificate);
    }
}
