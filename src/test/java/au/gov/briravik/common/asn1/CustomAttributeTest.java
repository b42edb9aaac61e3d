/*
 * Encodes an integer, a UTF-8 string and an octet string as a DER sequence with the local ASN1
 * classes, and checks the bytes equal the clapi.asn1 encoding of the same structure. It then wraps
 * the sequence as a custom attribute, decodes that with the engine's Attribute and parses the
 * value back into a typed template.
 */
package au.gov.briravik.common.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.Utf8String;
import au.gov.briravik.clapi.common.Attribute;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.common.ByteArray;

class CustomAttributeTest
{
	@Test
	void aCustomAttributeSurvivesEncodingAndParsesBackToItsValues() throws Exception
	{
		ASN1Sequence value = new ASN1Sequence();
		// -129 needs two content bytes in two's complement, 0xFF 0x7F, so both the sign and a
		// multi-byte length are exercised.
		value.addComponent(new ASN1Integer(BigInteger.valueOf(-129)));
		value.addComponent(new ASN1UTF8String("Zoë"));
		value.addComponent(new ASN1OctetString(new byte[] { 0, (byte)0xFF }));

		// the small DER model writes the same bytes as the engine does for the same structure
		au.gov.briravik.clapi.asn1.ASN1Sequence same = new au.gov.briravik.clapi.asn1.ASN1Sequence();
		same.addComponent(new Asn1Integer(-129));
		same.addComponent(new Utf8String("Zoë"));
		same.addComponent(new OctetString(new byte[] { 0, (byte)0xFF }));
		assertArrayEquals(same.encode().getBytes(), value.encode());

		byte[] encoded = CustomAttribute.build(new Oid("1.3.6.1.4.1.99999.1"), value).encode().getBytes();
		Attribute attribute = new Attribute();
		attribute.decode(new ByteArray(encoded));
		assertEquals(new Oid("1.3.6.1.4.1.99999.1"), attribute.getAttributeType());

		ASN1Sequence back = new ASN1Sequence();
		// parse fills the template's empty components in order, so their types must follow the
		// encoded order.
		back.addComponent(new ASN1Integer());
		back.addComponent(new ASN1UTF8String());
		back.addComponent(new ASN1OctetString());
		CustomAttribute.parse(attribute, back);
		assertEquals(BigInteger.valueOf(-129), ((ASN1Integer)back.getComponent(0)).getValue());
		assertEquals("Zoë", ((ASN1UTF8String)back.getComponent(1)).getValue());
		assertArrayEquals(new byte[] { 0, (byte)0xFF }, ((ASN1OctetString)back.getComponent(2)).getValue());
	}
}
