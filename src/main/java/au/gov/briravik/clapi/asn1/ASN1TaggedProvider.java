/*
 * Tagged object that also supplies an ASN1Interface, with its own visitor overload.
 */
package au.gov.briravik.clapi.asn1;

public interface ASN1TaggedProvider extends ASN1TaggedObject
{
	ASN1Interface getHasATaggedInterface();
}
