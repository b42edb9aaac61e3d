package au.gov.briravik.common.asn1;

import au.gov.briravik.clapi.asn1.ASN1Any;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.common.Attribute;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;

/**
 * A Utility class for handling Attributes which contain custom "formats".
 * 
 */
public class CustomAttribute {

	/**
	 * Helper method to build a Custom Attribute
	 * 
	 * @return the built Custom Attribute
	 */
	public static Attribute build(Oid oid, ASN1Object object) throws IOException, ASN1Exception {

		if(oid == null) {
			throw new IllegalArgumentException("Attribute.createCustomAttribute(Oid,ByteArray) - Oid is null.");
		} else if(object == null) {
			throw new IllegalArgumentException("Attribute.createCustomAttribute(Oid,ByteArray) - ByteArray is null.");
		}

		// The object's DER encoding becomes the octet string value of the attribute.
		return new Attribute(oid, new OctetString(new ByteArray(object.encode())));
	}

	/**
	 * A utility to 'PARSE' a custom attribute.  Remember that ASN1Object
	 * provides it's own encode/decode utility for converting to/from byte[].
	 * 
	 * You simply need to build the 'object' using the construction and decode
	 * to get the data.
	 * 
	 * @param attribute the CLAPI attribute you wish to 'PARSE'
	 * @param object the object to unmarshall into
	 */
	public static void parse(Attribute attribute, ASN1Object object) throws IOException, ASN1Exception {

		if(attribute == null)
			throw new IllegalArgumentException("Attribute.parseCustomAttribute(Attribute) - Attribute is null.");

		// Only the first value is read; any further values are ignored.
		ASN1Interface asn1Interface = attribute.getFirstAttributeValue();

		if(asn1Interface instanceof ASN1Any) {
			// The object must be built with the same components it had when it was encoded,
			// because decoding only fills in existing components.
			object.decode(((ASN1Any) asn1Interface).value.getBytes());
		} else {
			// Any value that does not arrive as ASN1Any is rejected.
			throw new IllegalArgumentException("CustomAttribute.parse(Attribute,ASN1Object) - This is not a custom attribute.");
		}
	}
}
