/*
 * Carries the settings for encrypting data: a required secret key, a content type that defaults to
 * Oids.data, and optional unprotected attributes. Callers outside the package can only set values,
 * because the getters are package-private and are read by code in this package.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.crypto.SecretKeyMaterial;

/**
 * Holds the parameters used when encrypting data.
 */
public final class EncryptingParameters {

    private Oid							contentType					= Oids.data;
    private SecretKeyMaterial			secretKeyMaterial			= null;
    private Attributes					unprotectedAttrs			= null;


    /**
     * Creates a default EncryptingParameters object.
     *
     * @param secretKeyMaterial - SecretKeyMaterial for encrypting.
     * @throws IllegalArgumentException secretKeyMaterial == null
     */
    public EncryptingParameters(SecretKeyMaterial secretKeyMaterial) {

        super();

        // Rejecting null here means getSecretKeyMaterial never returns null for a constructed
        // object.
        if (secretKeyMaterial == null)
            throw new IllegalArgumentException("EncryptingParameters(SecretKeyMaterial) : " +
                    "SecretKeyMaterial is null.");

        this.secretKeyMaterial = secretKeyMaterial;
    }

    // --- Accessors ---

    Oid getContentType() {
        return contentType;
    }

    public void setContentType(Pkcs7DataOid oid) {
        if (oid == null)
            throw new IllegalArgumentException("EncryptingParameters.setContentType(Pkcs7DataOid) : " +
                    "Pkcs7DataOid is null.");

        contentType	= oid;
    }

    SecretKeyMaterial getSecretKeyMaterial() {
        return secretKeyMaterial;
    }

    Attributes getUnprotectedAttrs() {
        return unprotectedAttrs;
    }

    /**
     * No check is made, so passing null clears any earlier attributes, and an empty Attributes
     * object still makes hasAttributes return true.
     */
    public void setUnprotectedAttrs(Attributes unprotectedAttrs) {
        this.unprotectedAttrs	= unprotectedAttrs;
    }

    protected boolean hasAttributes(){
        return unprotectedAttrs != null;
    }
}
