package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Boolean;
import au.gov.briravik.clapi.asn1.ASN1String;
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
        addComponent(new Boolean(),	idNonRepudiationSigned);
        addComponent(new ASN1String(), idCsiVersionNumber);
        addComponent(new Boolean(),	idIsUsingServerMode);
        addComponent(new ASN1String(), idCertificateStoreType);
        addComponent(new ASN1String(), idMimeType);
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

        addComponent(new Boolean(signingParameters.isNonRepudiationIntended()), idNonRepudiationSigned);
        addComponent(new ASN1String(CsiPreferences.getInstance().getCsiVersion()), idCsiVersionNumber);
        addComponent(new Boolean(CsiPreferences.getInstance().isServerModeEnabled()), idIsUsingServerMode);
        addComponent(new ASN1String(signingParameters.getSigningCertificate().getStoreType().toString()), idCertificateStoreType);
        addComponent(new ASN1String(signingParameters.getMimeType().toString()), idMimeType);
    }

    public boolean wasNonRepudiationSigned() {
        return ((Boolean)getComponent(idNonRepudiationSigned)).value;
    }

    public boolean wasPasswordListenerUsed() {
        return ((Boolean)getComponent(idIsUsingServerMode)).value;
    }

    public boolean wasServerModeUsed() {
        return wasPasswordListenerUsed();
    }

    public String getCsiVersion() {
        return ((ASN1String)getComponent(idCsiVersionNumber)).value;
    }

    public String getCertificateStoreType() {
        return ((ASN1String)getComponent(idCertificateStoreType)).value;
    }

}
