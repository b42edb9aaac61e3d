package au.gov.briravik.chunk;

/**
 *  Result of a signature verification.
 */
public final class VerificationStatus extends ProcessingInfo {

    /**
     * Stays false unless the verifier found a signer certificate.
     */
    private boolean signatureVerified = false;
    private Chunk chunk = null;
    /**
     * Null until set, and it stays null when no signer was found.
     */
    private CertificateStatus[] verifyingChainStatus = null;

    // ===========================
    //        Constructors
    // ===========================
    /**
     *  Constructor.
     */
    VerificationStatus(Chunk chunk) {
        // Checked only with assertions enabled; the verifier always passes a chunk.
        assert chunk != null;

        this.chunk = chunk;
    }

    // ===========================
    //     Accessors/Mutators
    // ===========================
    /**
     *  For getting whether the signature was verified or not.
     */
    public boolean isSignatureVerified() {
        return signatureVerified;
    }

    /**
     *  Sets the flag indicating that a signature was successfully verified.
     */
    void setSignatureVerified() {
        this.signatureVerified = true;
    }

    /**
     *  For getting the chunk.
     */
    public Chunk getChunk() {
        return this.chunk;
    }

    /**
     *  For getting the verifying chain status: the status of the certificates used to
     *  verify the signature, or null if the signature was not verified.
     */
    public CertificateStatus[] getVerifyingChainStatus() {
        return this.verifyingChainStatus;
    }

    /**
     * For setting the verifying, chain status. This is an array with all the status information
     * for the passed in certificates.
     *
     * @param chainStatus The status of the certificates used to verify the signature.
     */
    void setVerifyingChainStatus(CertificateStatus[] chainStatus) {
        // Checked only with assertions enabled. The verifier passes a one-element array holding
        // the signer's status.
        assert chainStatus != null;
        assert chainStatus.length != 0;

        // The array is stored as given, not copied.
        this.verifyingChainStatus = chainStatus;
    }
}
