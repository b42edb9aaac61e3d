/*
 * Encodes a five-field ASN.1 sequence. It records whether signing was for non-repudiation, the
 * library version, whether server mode was on, the signing certificate's store type and the
 * content MIME type. Fields are registered by name and read back through getComponent by the same
 * names, so the identifier constants tie construction to the accessors. One constructor fills the
 * values from SigningParameters and the preferences singleton, and the other registers the same
 * fields with no values.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1Boolean;
import au.gov.briravik.clapi.asn1.Utf8String;
import au.gov.briravik.common.utils.CsiPreferences;

/**
 * CSI Information ASN1 Sequence.
 *
 *  CsiInformation ::= SEQUENCE {
 *  		nonRepudiationSigned 		BOOLEAN,
 *  		csiVersionNumber			ASN1String,
 *  		isUsingServerMode 			BOOLEAN,
 *			certificateStoreType		ASN1String,
 *			mimeType					ASN1String
 *  }
 *
 */
public class CsiInformation extends ASN1Sequence {

    private static final String idNonRepudiationSigned	= "nonRepudiationSigned";
    private static final String idCsiVersionNumber	    = "csiVersionNumber";
    private static final String idIsUsingServerMode	    = "isUsingServerMode";
    private static final String idCertificateStoreType	= "certificateStoreType";
    private static final String idMimeType				= "mimeType";

    public CsiInformation() {
        // Adds the same five fields, with the same names and in the same order as the other
        // constructor, but without values.
        addComponent(new ASN1Boolean(),	idNonRepudiationSigned);
        addComponent(new Utf8String(), idCsiVersionNumber);
        addComponent(new ASN1Boolean(),	idIsUsingServerMode);
        addComponent(new Utf8String(), idCertificateStoreType);
        addComponent(new Utf8String(), idMimeType);
    }

    /**
     * Creates a CSIInformation object initialised with the non-repudiation
     * flag, the CsiLib version number, the server mode flag, the certificate
     * store type and the mime type.
     *
     * @param signingParameters - SigningParamaters object containing data for
     * 		the signature.
     */
    public CsiInformation(SigningParameters signingParameters) {

        if (signingParameters == null)
            throw new IllegalArgumentException("CsiInformation(SigningParameters) : " +
                    "SigningParameters is null.");

        addComponent(new ASN1Boolean(signingParameters.isNonRepudiationIntended()), idNonRepudiationSigned);
        addComponent(new Utf8String(CsiPreferences.getInstance().getVersion()), idCsiVersionNumber);
        addComponent(new ASN1Boolean(CsiPreferences.getInstance().isServerModeEnabled()), idIsUsingServerMode);
        // The signing certificate and the MIME type must both be non-null here. Their results are
        // dereferenced, so a null would throw NullPointerException rather than the
        // IllegalArgumentException above.
        addComponent(new Utf8String(signingParameters.getSigningCertificate().getStoreType().toString()), idCertificateStoreType);
        addComponent(new Utf8String(signingParameters.getMimeType().toString()), idMimeType);
    }

    public boolean wasNonRepudiationSigned() {
        return ((ASN1Boolean)getComponent(idNonRepudiationSigned)).value;
    }

    /**
     * Reads the isUsingServerMode field, and wasServerModeUsed delegates here, so both methods
     * return the same flag.
     */
    public boolean wasPasswordListenerUsed() {
        return ((ASN1Boolean)getComponent(idIsUsingServerMode)).value;
    }

    public boolean wasServerModeUsed() {
        return wasPasswordListenerUsed();
    }

    public String getCsiVersion() {
        return ((Utf8String)getComponent(idCsiVersionNumber)).value;
    }

    public String getCertificateStoreType() {
        return ((Utf8String)getComponent(idCertificateStoreType)).value;
    }

}
