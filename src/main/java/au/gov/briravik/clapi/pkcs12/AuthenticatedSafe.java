package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.asn1.SequenceOf;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;

/******************************************************************************/
/**
 * The contents of a PFX: a sequence of ContentInfos, each holding (plain,
 * encrypted or enveloped) SafeContents.
 *
 * <pre>
 * AuthenticatedSafe ::= SEQUENCE OF ContentInfo
 * </pre>
 */
/******************************************************************************/
public class AuthenticatedSafe extends SequenceOf {
    /**
     * Every element of the sequence is decoded as a ContentInfo.
     */
    public AuthenticatedSafe() {
        super(ContentInfo.class);
    }

    /**
     * Null is refused, so this method never adds a null ContentInfo to the sequence.
     */
    public void addContentInfo(ContentInfo contentInfo) {
        if (contentInfo == null)
            throw new IllegalArgumentException("AuthenticatedSafe.addContentInfo"
                                               + "(ContentInfo) - ContentInfo is"
                                               + " null.");
        addComponent(contentInfo);
    }
}
