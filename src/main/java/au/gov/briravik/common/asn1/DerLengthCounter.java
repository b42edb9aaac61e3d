/*
 * Measures only the content octets of an ASN.1 object, leaving out its own tag and length field.
 * Integers, octet strings and strings add their raw byte count. Sequences add the full encoded
 * length of each element, got from a DerEncodingLength, so nested sequences recurse between the
 * two classes. Visits add with +=, so takeLength must be called between objects.
 */
package au.gov.briravik.common.asn1;

import java.io.IOException;
import java.util.Iterator;

final class DerLengthCounter implements AsnVisitor
{

	public DerLengthCounter()
	{
		length = 0;
	}

	public final int takeLength()
	{
		int result = length;
		length = 0;
		return result;
	}

	public void visitInteger(ASN1Integer i) throws IOException, ASN1Exception
	{
		length += i.toByteArray().length;
	}
	public void visitOctetString(ASN1OctetString os) throws IOException, ASN1Exception
	{
		length += os.getValue().length;
	}
	public void visitString(ASN1String aString) throws IOException, ASN1Exception
	{
		length += aString.getValueEncoding().length;
	}

	public void visitSequence(ASN1Sequence s) throws IOException, ASN1Exception
	{
		Iterator i = s.iterator();
		// Made per call, not held as a field, because DerEncodingLength already holds a
		// DerLengthCounter; two such fields would recurse forever on construction.
		DerEncodingLength visitor = new DerEncodingLength();
		while (i.hasNext())
		{
			((ASN1Object) i.next()).accept(visitor);
			// Taking the length per element resets the shared visitor; elements encoding to 3 and
			// 5 bytes give a content length of 8.
			int length = visitor.takeLength();
			if (length == -1)
				throw new ASN1Exception("DERGetLengthOfValue.visit(ASN1Sequence) - DER does not support Indefinate Length Encodings.");

			this.length += length;
		}
	}

	private int length;
}
