package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.math.BigInteger;

/**
 * This a class implementation of the ASN.1 type INTEGER.
 */
public class Asn1Integer extends ASN1Primitive
{
	/**
	 * Public, so it can be set to null without going through setValue's check.
	 */
	public BigInteger value;

	/**
	 * Constructs an <code>Asn1Integer</code> with the value 0.
	 */
	public Asn1Integer()
	{
		this(BigInteger.ZERO);
	}

	/**
	 * @throws IllegalArgumentException if the value is null.
	 */
	public Asn1Integer(BigInteger value)
	{
		super(Asn1Tag.INTEGER);

		setValue(value);
	}

	public Asn1Integer(int value)
	{
		this(BigInteger.valueOf(value));
	}

	public Asn1Integer(long value)
	{
		this(BigInteger.valueOf(value));
	}

	/**
	 * @throws IllegalArgumentException if the value is null.
	 */
	public final void setValue(BigInteger value)
	{
		if (value == null)
			throw new IllegalArgumentException("ASN1Integer.setValue(BigInteger) - The value is null.");

		this.value = value;
	}

	/**
	 * @return the value octets: the shortest two's-complement form of the value.
	 */
	public final ByteArray getValueEncoding()
	{
		// BigInteger.toByteArray gives the minimal two's-complement form: 128 gives 00 80, -1
		// gives FF and 0 gives 00.
		return new ByteArray(value.toByteArray(), false);
	}

	public String toString()
	{
		return value.toString();
	}

	public final boolean equals(Object other)
	{
		if (!(other instanceof Asn1Integer))
			return false;

		// Compares the values only, so INTEGERs with the same value are equal.
		return this.value.equals(((Asn1Integer)other).value);
	}

	public int hashCode()
	{
		return value.hashCode();
	}

	public final void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1Integer.accept(ASN1Visitor) - The ASN1Visitor is null.");

		visitor.visit(this);
	}
}
