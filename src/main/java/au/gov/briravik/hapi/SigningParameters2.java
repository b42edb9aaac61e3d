package au.gov.briravik.hapi;

import au.gov.briravik.clapi.crypto.CsiCertificate;

/**
 * This class is used to hold parameters that affect signing a message.
 */
public final class SigningParameters2 {

    /**
     * The certificate that will be used to sign the message.
     */
    public CsiCertificate certificate;

    /**
     * True if the signature is intended for non-repudiation.
     */
    public boolean nonRepudiationIsIntended = false;

    /**
     * True if a detached signature is to be created.
     */
    public boolean detachedSignature = false;


    /**
     * Constructor. The certificate passed in cannot be null.
     *
     * @param cert Represents the CSI certificate the sender wishes to sign the message with.
     */
    public SigningParameters2(CsiCertificate cert) {
        // Null is checked only here. The public certificate field can still be reassigned
        // afterwards without any check.
        if (cert == null)
            throw new IllegalArgumentException("SigningParameters(CsiCertificate) - The supplied CsiCertificate is " +
                    "null.");

        // CmsPackageFormat passes this reference on to the clapi signing parameters.
        certificate = cert;
    }
}
