package au.gov.briravik.common.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Writes DER tag-length-value encodings. Every byte, including inherited array writes, goes
 * through write(int) to the wrapped stream.
 */
final class DerOutputStream extends OutputStream implements AsnVisitor
{

	public DerOutputStream(OutputStream out)
	{
		if (out == null)
			throw new IllegalArgumentException(
				"DEROutputStream(OutputStream) - The supplied OutputStream is null.");

		this.out = out;
	}

	/**
	* Visit (ASN1Integer) method.
	*/
	public void visitInteger(ASN1Integer i) throws IOException, ASN1Exception
	{
		if (i == null)
			throw new IllegalArgumentException(
				"DEROutputStream.visit(ASN1Integer) - The supplied ASN1Integer is null.");

		// Write the correct ASN.1 tag.
		writeTag(i);

		// Determine the length of the integer value then write the length encoding and integer value.
		i.accept(lengthCounter);
		// Taken before writing so the counter is empty for later visits.
		int valueLength = lengthCounter.takeLength();
		writeLength(valueLength);
		// This is a second call to toByteArray, and its length matches valueLength from the
		// counter.
		byte b[] = i.toByteArray();
		write(b, 0, valueLength);
	}

	/**
	* Visit (ASN1OctetString) method.
	*/
	public void visitOctetString(ASN1OctetString os) throws IOException, ASN1Exception
	{
		if (os == null)
			throw new IllegalArgumentException(
				"DEROutputStream.visit(ASN1OctetString) - The supplied ASN1OctetString is null.");

		// Write the correct ASN.1 tag.	
		writeTag(os);

		// Write the OctetString length and value.
		os.accept(lengthCounter);
		int valueLength = lengthCounter.takeLength();
		writeLength(valueLength);
		write(os.getValue(), 0, valueLength);
	}

	/**
	* Visit (ASN1String) method.
	*/
	public void visitString(ASN1String aString) throws IOException, ASN1Exception
	{
		if (aString == null)
			throw new IllegalArgumentException(
				"DEROutputStream.visit(ASN1String) - The supplied ASN1String is null.");

		// Write the correct ASN.1 tag.	
		writeTag(aString);

		// Write the String length and value.
		byte[] b = aString.getValueEncoding();
		// Strings bypass the counter: the encoded bytes give both the length and the content.
		writeLength(b.length);
		write(b);
	}

	/**
	* Visit (ASN1Sequence) method.
	*/
	public void visitSequence(ASN1Sequence s) throws IOException, ASN1Exception
	{
		if (s == null)
			throw new IllegalArgumentException(
				"DEROutputStream.visit(ASN1Sequence) - The supplied ASN1Sequence is null.");

		// Write the correct ASN.1 tag.
		writeTag(s);

		// Determine the length of the ASN1Sequence then write the length encoding and the ASN1Sequence value.
		s.accept(lengthCounter);
		// The whole content length must be written before the children, since DER has no end
		// marker. Taking it also empties the counter before the children reuse it.
		int valueLength = lengthCounter.takeLength();
		writeLength(valueLength);

		Iterator i = s.iterator();
		while (i.hasNext())
		{
			ASN1Object o = (ASN1Object) i.next();
			// Each child writes its own tag, length and content.
			o.accept(this);
		}
	}

	public void write(int i) throws IOException
	{
		out.write(i);
	}

	private void writeTag(ASN1Object object) throws IOException
	{
		// Tags are written as a single byte; only the low 8 bits reach the stream.
		write(object.tag);
	}

	/**
	* Encodes then writes an octet length of an ASN.1 object.
	*/
	private int writeLength(int length) throws IOException
	{
		if (length == -1)
			throw new IllegalArgumentException(
				"DEROutputStream.encodeLength(int) - DER does not support Indefinite Length Encoding.");

		// Short form: lengths up to 127 fit in one byte with the top bit clear.
		if (length <= 127)
		{
			write(length & 0x7f);
		}
		else
		{
			// Long form is 0x80 | count, then count big-endian bytes with no leading zeros; five
			// bytes cover a full int. For example, 300 becomes 0x82 0x01 0x2C.
			byte[] b = new byte[5];
			int count = 0;
			while (length > 0)
			{
				b[4 - count] = (byte) (length & 0xFF);
				length >>>= 8;
				count += 1;
			}
			b[4 - count] = (byte) (0x80 | count);
			write(b, 4 - count, count + 1);
		}

		return length;
	}

	private OutputStream out;
	private final DerLengthCounter lengthCounter = new DerLengthCounter();
}
