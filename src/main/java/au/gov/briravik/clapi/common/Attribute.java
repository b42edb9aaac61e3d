/*
 * Models an ASN.1 sequence pairing an attribute type OID with a set of values, where the set is
 * given the type component's name and a static OID-to-class table. The table starts empty and is
 * filled only through the static addMapping, so registrations are shared by every Attribute.
 * Equality compares encodings rather than fields.
 */
package au.gov.briravik.clapi.common;

import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.SetOfAnyDefinedBy;
import au.gov.briravik.common.utils.ArrayUtils;

public class Attribute extends ASN1Sequence {
    private static ASN1AnyDefinedByMapping mapping = null;
    static {
        mapping = new ASN1AnyDefinedByMapping();
    }

    public Attribute()
    {
        addComponent(new ASN1ObjectIdentifier(), "attrType");
        addComponent(new SetOfAnyDefinedBy(this, "attrType", mapping), "attrValue");
    }

    /**
     * Both arguments are required; the value is passed as the initial content of the attrValue
     * set.
     */
    public Attribute(Oid type, ASN1TaggedObject field)
    {
        if(type == null) {
            throw new IllegalArgumentException("Attribute(Oid, ASN1IsATaggedInterface) - Oid is null.");
        } else if(field == null) {
            throw new IllegalArgumentException("Attribute(Oid, ASN1IsATaggedInterface) - ASN1IsATaggedInterface is null.");
        } else {
            addComponent(new ASN1ObjectIdentifier(type), "attrType");
            addComponent(new SetOfAnyDefinedBy(this, "attrType", mapping, field), "attrValue");
            return;
        }
    }

    public Oid getAttributeType()
    {
        return ((ASN1ObjectIdentifier)getComponent("attrType")).oid;
    }

    public ASN1Interface getAttributeValue()
    {
        return getComponent("attrValue");
    }

    public ASN1Interface getFirstAttributeValue()
    {
        SetOfAnyDefinedBy seqof = (SetOfAnyDefinedBy)getAttributeValue();
        // Casts to SetOfAnyDefinedBy, the class both constructors store under attrValue, and asks
        // for index 0.
        return seqof.getComponent2(0);
    }

    public static void addMapping(AttributeOid oid, Class class1)
    {
        mapping.addMapping(oid, class1);
    }

    public static boolean hasMapping(AttributeOid oid)
    {
        return mapping.hasMapping(oid);
    }

    /**
     * Two attributes are equal when their encodings match byte for byte; if either encoding fails,
     * the result is false rather than an exception.
     */
    public boolean equals(Object other)
    {
        if(other == null)
            return false;
        if(other == this)
            return true;
        if(!(other instanceof Attribute))
            return false;
        Attribute otherAttribute = (Attribute)other;
        try
        {
            return ArrayUtils.arrayEquals(encode().getBytes(), otherAttribute.encode().getBytes());
        }
        catch(Exception exception)
        {
            return false;
        }
    }

}
