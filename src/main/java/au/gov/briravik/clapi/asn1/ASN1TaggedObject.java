/*
 * Tagged ASN.1 object; ASN1Implicit sets the implicit flag on objects it wraps.
 */
package au.gov.briravik.clapi.asn1;

public interface ASN1TaggedObject extends ASN1Interface
{
    Asn1Tag getTag();

    boolean getImplicitlyWrapped();

    void setImplicitlyWrapped(boolean wrapped);
}
