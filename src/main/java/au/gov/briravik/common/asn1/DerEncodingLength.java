/*
 * Computes the full DER encoded length of one ASN.1 object, counting tag, length octets and value.
 * Each visit method hands the object to measure, which runs a DerLengthCounter over it to get the
 * value length alone. It then adds one tag octet and the size of the length field. The total stays
 * in the length field until takeLength reads and clears it.
 */
package au.gov.briravik.common.asn1;

import au.gov.briravik.clapi.asn1.coders.TagEncoder;

import java.io.IOException;

final class DerEncodingLength implements AsnVisitor
{

	public DerEncodingLength()
	{
		length = 0;
	}

	/**
	 * Clearing on read lets one instance be reused across objects, as
	 * DerLengthCounter.visitSequence does for each element; without the reset, totals would carry
	 * over.
	 */
	public final int takeLength()
	{
		int result = length;
		length = 0;
		return result;
	}

	/**
	* Visits ASN1Integer objects.
	*/
	public void visitInteger(ASN1Integer i) throws IOException, ASN1Exception
	{
		measure((ASN1Object) i);
	}

	/**
	* Visits ASN1OctetString objects.
	*/
	public void visitOctetString(ASN1OctetString os) throws IOException, ASN1Exception
	{
		measure((ASN1Object) os);
	}

	/**
	* Visits ASN1String objects.
	*/
	public void visitString(ASN1String aString) throws IOException, ASN1Exception
	{
		measure((ASN1Object) aString);
	}

	/**
	* ASN1Sequence objects.
	*/
	public void visitSequence(ASN1Sequence s) throws IOException, ASN1Exception
	{
		measure((ASN1Object) s);
	}

	private void measure(ASN1Object A) throws IOException, ASN1Exception
	{
		if (A == null)
			throw new IllegalArgumentException(
				"DERGetLengthOfEncoding.getLengthOfEncoding(ASN1Interface) - The supplied object is null.");

		// lengthCounter holds only the value bytes of A; nested sequences recurse back into this
		// class through the counter.
		A.accept(lengthCounter);

		int n = lengthCounter.takeLength();
		// -1 marks an indefinite length, which DER forbids, so it is rejected before any sum is
		// formed.
		if (n == -1)
			throw new ASN1Exception("DERGetLengthOf.getLengthOfEncoding(ASN1Interface) - DER does not support indefinite length encoding.");

		// The 1 assumes a single-octet tag; for example, a 3-byte value gives 1 +
		// getLengthOfLength(3) + 3.
		length = 1 + TagEncoder.getLengthOfLength(n) + n;
	}

	private int length;
	private final DerLengthCounter lengthCounter = new DerLengthCounter();
}
