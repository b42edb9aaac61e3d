package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;

/**
 *  A mapping of an object identifier to an object.
 */
public class OidMapping extends ASN1Sequence {

    /** Constructor. */
    public OidMapping() {
        // Add components.
        addComponent(new ASN1ObjectIdentifier(), "oid");
        // The mapping value's type is looked up by the preceding oid, but mappings is empty, so no
        // oid resolves to a registered class.
        addComponent(new ASN1AnyDefinedBy(this, "oid", OidMapping.mappings), "mapping");
    }

    // No mappings are registered.
    private static final ASN1AnyDefinedByMapping mappings = new ASN1AnyDefinedByMapping();
}
