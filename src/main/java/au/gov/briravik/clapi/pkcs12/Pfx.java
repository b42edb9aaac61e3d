package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;

import java.io.IOException;

/******************************************************************************/
/**
 * The top level PKCS#12 structure.
 *
 * <pre>
 * PFX ::= SEQUENCE {
 *     version     INTEGER {v3(3)}(v3,...),
 *     authSafe    ContentInfo,
 *     macData     MacData OPTIONAL }
 * </pre>
 */
/******************************************************************************/
public class Pfx extends ASN1Sequence {
    /**
     * Default constructor, for decoding.
     */
    public Pfx() {
        // Version 3 is the only value the definition allows; decoding overwrites this placeholder.
        addComponent(new Asn1Integer(3), "version");
        addComponent(new ContentInfo(), "authSafe");
        // Wrapped as Optional so that decoding accepts a PFX without a MAC.
        addComponent(new Optional(new MacData()), "macData");
    }

    /**
     * Creates a PFX holding the given (data) ContentInfo and MAC.
     */
    public Pfx(ContentInfo authSafe, MacData macData) {
        if (authSafe == null)
            throw new IllegalArgumentException("Pfx(ContentInfo,MacData) - "
                                               + "ContentInfo is null.");

        addComponent(new Asn1Integer(3), "version");
        addComponent(authSafe, "authSafe");
        // With no MAC, an empty MacData is marked absent. The component still exists under its
        // name, and getMacData returns null.
        if (macData == null)
            addComponent(new Optional(new MacData(), false), "macData");
        else
            addComponent(new Optional(macData), "macData");
    }

    /**
     * Gets the MAC data, null when the PFX has none.
     */
    public MacData getMacData() {
        Optional macData = (Optional)getComponent("macData");
        // Returns null when the MAC is absent, so callers must handle a PFX without integrity
        // data.
        if (macData.exists)
            return (MacData)macData.getPrimitive();

        return null;
    }

    public ContentInfo getAuthSafe() {
        return (ContentInfo)getComponent("authSafe");
    }

    /**
     * Decodes the AuthenticatedSafe held in the data of authSafe.
     */
    public AuthenticatedSafe getAuthenticatedSafe() throws IOException,
                                                           CoderException {
        AuthenticatedSafe authenticatedSafe = new AuthenticatedSafe();
        // Each call decodes afresh into a new object. The authSafe content must hold the encoded
        // AuthenticatedSafe bytes, as a data ContentInfo does.
        authenticatedSafe.decode(getAuthSafe().getContent().getByteArray());
        return authenticatedSafe;
    }
}
