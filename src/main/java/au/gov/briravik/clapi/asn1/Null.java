/*
 * Models the value-less ASN.1 NULL: all instances are equal, hash to 0 and print as NULL, and
 * coding goes through a visitor.
 */
package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;

/**
 * This a class implementation of the ASN.1 type NULL.
 */
public class Null extends ASN1Primitive
{
	public Null()
	{
		super(Asn1Tag.NULL);
	}

	public String toString()
	{
		return "NULL";
	}

	public final boolean equals(Object other)
	{
		return other instanceof Null;
	}

	/**
	 * This is a constant, matching equals, which makes all Null instances equal.
	 */
	public int hashCode()
	{
		return 0;
	}

	public final void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1Null.accept(ASN1Visitor) - The ASN1Visitor is null.");

		visitor.visit(this);
	}
}
