/*
 * Holds an ENUMERATED value as a plain int under the universal tag 10. Both constructors pass
 * through setValue, so a negative value is refused at construction. The accept method hands the
 * object to a visitor, which does the encoding or decoding.
 */
package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;

/**
 * This a class implementation of the ASN.1 type ENUMERATED, for values >= 0.
 */
public class Enumerated extends ASN1Primitive
{
	public int value;

	public Enumerated()
	{
		this(0);
	}

	public Enumerated(int value)
	{
		super(Asn1Tag.ENUMERATED);

		setValue(value);
	}

	/**
	 * @throws IllegalArgumentException if the value is < 0.
	 */
	public final void setValue(int value)
	{
		if (value < 0)
			throw new IllegalArgumentException("ASN1Enumerated.setValue(int) - The value cannot be < 0.");

		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}

	public final boolean equals(Object other)
	{
		if (!(other instanceof Enumerated))
			return false;

		return this.value == ((Enumerated)other).value;
	}

	public int hashCode()
	{
		// The value itself serves as the hash, so equal values give equal hashes, as equals needs.
		return value;
	}

	public final void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1Enumerated.accept(ASN1Visitor) - The ASN1Visitor is null.");

		visitor.visit(this);
	}
}
