package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;

/**
 * This a class implementation of the ASN.1 type BOOLEAN.
 */
public class ASN1Boolean extends ASN1Primitive
{
	/**
	 * The DER value octets of TRUE and FALSE.
	 */
	public static final ByteArray TRUE_BYTES = new ByteArray((byte)0xFF);
	/**
	 * DER allows only 0xFF for TRUE and 0x00 for FALSE as the single value octet.
	 */
	public static final ByteArray FALSE_BYTES = new ByteArray((byte)0x00);

	/**
	 * Public and unchecked, so it can be set without setValue.
	 */
	public boolean value;

	/**
	 * Constructs an <code>ASN1Boolean</code> with the value false.
	 */
	public ASN1Boolean()
	{
		this(false);
	}

	public ASN1Boolean(boolean value)
	{
		super(Asn1Tag.BOOLEAN);

		setValue(value);
	}

	public final void setValue(boolean value)
	{
		this.value = value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}

	public final boolean equals(Object other)
	{
		if (!(other instanceof ASN1Boolean))
			return false;

		return this.value == ((ASN1Boolean)other).value;
	}

	public int hashCode()
	{
		// Follows equals: equal values give equal hashes.
		return value ? 1 : 0;
	}

	public final void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1Boolean.accept(ASN1Visitor) - The ASN1Visitor is null.");

		visitor.visit(this);
	}
}
