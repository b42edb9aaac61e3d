package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;

/**
 * A sequence of an object identifier and a value whose type is selected by that identifier.
 *
 * ContentTypeMapping ::= SEQUENCE { oid OBJECT IDENTIFIER, mapping ANY DEFINED BY oid }
 *
 */
public class ContentTypeMapping extends ASN1Sequence
{
    /**
     * One table shared by every instance; the mapping component looks up its type here by the
     * value of the oid component.
     */
    private static final ASN1AnyDefinedByMapping mappings = new ASN1AnyDefinedByMapping();

    public ContentTypeMapping()
    {
        addComponent(new ASN1ObjectIdentifier(), "oid");
        // Refers to the oid component by name, so that component must be added first and keep the
        // name "oid".
        addComponent(new ASN1AnyDefinedBy(this, "oid", mappings), "mapping");
    }
}
