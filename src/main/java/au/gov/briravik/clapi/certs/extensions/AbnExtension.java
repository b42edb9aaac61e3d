package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.IA5String;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.cert.CertificateException;

/**
 * Represents the Australian Business Number X509 certificate extension.
 * The certificate extension contains a string representation of the
 * ABN.
 */
public final class AbnExtension extends IA5String {

    /**
     * Constructs an AbnExtension object from a ByteArray.
     * @param raw the ByteArray.
     * @throws IllegalArgumentException if the supplied ByteArray
     *         is null.
     * @throws CertificateException if the ByteArray is malformed (i.e. does
     *         not represent an X509 Australian Business Number
     *         certificate extension).
     */
    public AbnExtension(ByteArray raw) throws CertificateException {
        // A null array is rejected before any decoding is attempted.
        if (raw == null) {
            throw new IllegalArgumentException("AbnExtension(ByteArray) - The supplied ByteArray is null.");
        }
        try {
            // Decoding fills the inherited value with the ABN text.
            this.decode(raw);
        } catch (IOException e) {
            // Only the message of the decode failure is carried over.
            throw new CertificateException("AbnExtension(ByteArray) - " + e.getMessage());
        } catch (CoderException e) {
            throw new CertificateException("AbnExtension(ByteArray) - " + e.getMessage());
        }
    }

     /**
      * Decodes an IA5String from a ByteArray and then returns the
      * String value of the IA5String.  The ABN string value is
      * represented by the returned String.
      * @param raw a ByteArray containing an ASN.1 encoded IA5 string.
      * @return the string value of the decoded IA5 string.
      * @throws IllegalArgumentException if the supplied ByteArray
      *         is null.
      * @throws CertificateException if the ByteArray is malformed (i.e. does
      *         not represent an ASN.1 encoded IA5 string).
      */
    static public String getABN(ByteArray raw) throws CertificateException {
        // Decodes into a throwaway IA5String and returns just its string value, without building
        // an AbnExtension.
        if (raw == null) {
            throw new IllegalArgumentException("AbnExtension.getABN(ByteArray) - The supplied ByteArray is null.");
        }
        try {
            IA5String extension = new IA5String();
            extension.decode(raw);
            // The string is returned as decoded. Its digits and format are not checked here.
            return extension.value;
        } catch (IOException e) {
            throw new CertificateException("AbnExtension.getABN(ByteArray) - " + e.getMessage());
        } catch (CoderException e) {
            throw new CertificateException("AbnExtension.getABN(ByteArray) - " + e.getMessage());
        }
    }

    /**
     * Overrides the toString method.
     * @return a string describing this Australian Business Number
     *         certificate extension.
     */
    public String toString() {
        return "Australian Business Number = " + this.value;
    }

}
