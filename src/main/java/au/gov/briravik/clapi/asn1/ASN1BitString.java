package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.UtilException;
import au.gov.briravik.common.utils.Utils;

import java.io.IOException;

/**
 * This a class implementation of the ASN.1 type BIT STRING.
 */
public class ASN1BitString extends ASN1Primitive
{
    /**
     * Content octets; the low-order bits of the last octet that are counted by insignificantBits
     * are padding.
     */
    public ByteArray bytes;
    /**
     * Range 0 to 7: the unused trailing bits in the final byte. For example, 10 significant bits
     * stored in 2 bytes give 6 insignificant bits.
     */
    public int insignificantBits;
    
    /**
     * Constructs an <code>ASN1BitString</code> with an empty
     * <code>ByteArray</code> and 0 numberOfInsignificantBits.
     */
    public ASN1BitString()
    {
    	// Empty content can only carry 0 unused bits.
    	this(new ByteArray(), 0);
    }

    /**
     * Constructs an <code>ASN1BitString</code> with the given initial value and 
     * the number of insignificant bits.
     * 
     * @param value
     *            the initial <code>ByteArray</code> value.
     *            
     * @param numberOfInsignificantBits
     *            the number of insignificant bits.
     *            
     * @throws IllegalArgumentException
     *             if <code>value</code> is null.
     * @throws IllegalArgumentException
     *             if <code>numberOfInsignificantBits</code> is < 0 or > 7.
     */
    public ASN1BitString(ByteArray value, int numberOfInsignificantBits)
    {
    	super(Asn1Tag.BIT_STRING);
    	
    	if (value == null)
    		throw new IllegalArgumentException("ASN1BitString.ASN1BitString(ByteArray, int) - The value is null.");

    	if (numberOfInsignificantBits < 0 || numberOfInsignificantBits > 7)
    		throw new IllegalArgumentException("ASN1BitString.ASN1BitString(ByteArray, int) - The numberOfInsignificantBits"
    				+ " must be >= 0 && <= 7");
    	
        setValue(value, numberOfInsignificantBits);
    }

    /**
     * Assigns the given byte array and numberOfInsignificantBits to the ASN1BitString. 
     * 
     * @param bytes
     *            the <code>ByteArray</code> value.
     *            
     * @param numberOfInsignificantBits
     *            the number of insignificant bits.
     *            
     * @throws IllegalArgumentException
     *             if <code>bytes</code> is null.
     * @throws IllegalArgumentException
     *             if <code>numberOfInsignificantBits</code> is < 0 or > 7.
     */
    public void setValue(ByteArray bytes, int numberOfInsignificantBits)
    {
    	if (bytes == null)
    		throw new IllegalArgumentException("ASN1BitString.setValue(ByteArray, int) - The value is null.");

    	if (numberOfInsignificantBits < 0 || numberOfInsignificantBits > 7)
    		throw new IllegalArgumentException("ASN1BitString.setValue(ByteArray, int) - The numberOfInsignificantBits"
    				+ " must be >= 0 && <= 7");
    	
    	// Stored as given, not copied.
    	this.bytes = bytes;
    	this.insignificantBits = numberOfInsignificantBits;
    }

	public String toString()
	{
		// Only the bytes are printed, so values that differ only in the padding count print alike.
		return bytes.toHexString();
	}

	/**
	 * This method returns boolean[] representation of this BitString
	 * 
	 * @exception DecodeException - When the inner value cannot be converted.
	 */
	public final boolean[] toBooleanArray() throws DecodeException
	{
		try
		{
			return Utils.toBooleanArray(bytes, insignificantBits);
		} 
		catch (UtilException e)
		{
            // The UtilException is kept as the cause.
            throw new DecodeException("ASN1BitString.toBooleanArray()", e);
		}
	}
	
	/**
	 * This method tests the equality of an ASN.1 bit string against the given object. The two
	 * objects are equal if and only if the specified object is an instance of ASN1BitString and
	 * have the same value as this one. This overrides <code>Object.equals</code>.
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public final synchronized boolean equals(Object other)
	{
		if (other == null)
			return false;

		if (!(other instanceof ASN1BitString))
			return false;

		// Both the bytes and the padding count must match; the same bytes with a different count
		// are unequal.
		return this.bytes.equals(((ASN1BitString)other).bytes) && this.insignificantBits == ((ASN1BitString)other).insignificantBits;
	}

	public final void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1BitString.accept(ASN1Visitor) - The ASN1Visitor is null.");

		visitor.visit(this);
	}
}
