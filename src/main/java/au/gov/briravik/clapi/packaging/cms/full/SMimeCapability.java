/*
 * Builds an SMIMECapability sequence: an object identifier naming a capability, plus optional
 * parameters. The parameters component is bound to this sequence and to the capabilityId name,
 * using a mapping shared by all instances. This links the parameters to the identifier stored
 * alongside them.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.common.Oid;

/**
 * SMIMECapability ASN1 sequence.
 * <p/>
 * SMIMECapability ::= SEQUENCE {
 * capabilityId OID,
 * params ANY DEFINED BY capabilityId OPTIONAL
 * }
 **/
public final class SMimeCapability extends ASN1Sequence {

    private static final String idCapability	= "capabilityId";
    private static final String idParams		= "capabilityParams";

    private static final ASN1AnyDefinedByMapping mapping = new ASN1AnyDefinedByMapping();

    public SMimeCapability() {

        super();

        addComponent(new ASN1ObjectIdentifier(), idCapability);
        addComponent(new Optional(new ASN1AnyDefinedBy(this, idCapability, mapping)), idParams);
    }

    public SMimeCapability(Oid capabilityID, ASN1TaggedObject params) {

        super();

        if (capabilityID == null)
            throw new IllegalArgumentException("SMimeCapability(Oid, ASN1IsATaggedInterface) : " +
                    "Oid is null.");

        addComponent(new ASN1ObjectIdentifier(capabilityID), idCapability);

        // A null params value produces an Optional marked absent, so the capability carries its
        // identifier alone. A null identifier is rejected above instead.
        if (params != null)
            addComponent(new Optional(new ASN1AnyDefinedBy(this, idCapability, mapping, params)), idParams);
        else
            addComponent(new Optional(null, false), idParams);
    }

}
