package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;

/**
 * An ASN.1 value held as its tag and raw content bytes, without decoding the content.
 */
public class ASN1Any extends ASN1Object implements ASN1TaggedObject
{
	/**
	 * Set by an enclosing ASN1Implicit when it takes over the tag; false until then.
	 */
	private boolean implicitlyWrapped;
    private Asn1Tag tag;
    public ByteArray value;

    /**
     * Constructs an instance of <code>ASN1Any</code> with the <code>tag</code>
     * and <code>value</code> initialized to the <code>null</code> value.
     */
    public ASN1Any()
    {
        // Both stay null until setTag and setValue are called, so getLengthOfValueEncoding throws
        // on a fresh instance.
        this.tag = null;
        this.value = null;
    }

    /**
     * Constructs an instance of <code>ASN1Any</code> with the <code>tag</code> and 
     * <code>value</code> initialized.
     * 
     * @param tag
     *            the tag for this object.
     * @param value
     *            the bytes of the value for this object.
     *            
     * @throws IllegalArgumentException if <code>tag</code> is <code>null</code>.
     * @throws IllegalArgumentException if <code>value</code> is <code>null</code>.
     */
    public ASN1Any(Asn1Tag tag, ByteArray value)
    {
    	if (tag == null)
    		throw new IllegalArgumentException("ASN1Any(ASN1Tag, ByteArray) - The tag parameter is null.");
    			
    	if (value == null)
    		throw new IllegalArgumentException("ASN1Any(ASN1Tag, ByteArray) - The value parameter is null.");
    			
        // The setters repeat the null checks; the checks above only give messages that name this
        // constructor.
        setTag(tag);
        
        setValue(value);
    }

    public final Asn1Tag getTag()
    {
        return this.tag;
    }

    public final void setTag(Asn1Tag tag)
    {
    	if (tag == null)
    		throw new IllegalArgumentException("ASN1Any.setTag(ASN1Tag) - The tag parameter is null.");
    	
        this.tag = tag;
    }

    /**
     * Set the value of the <code>ASN1Any</code>.
     * 
     * @param value
     *            the value for this <code>ASN1Any</code>.
     * 
     * @throws IllegalArgumentException if the parameter value is <code>null</code>.
     */
    public final void setValue(ByteArray value)
    {
    	if (value == null)
    		throw new IllegalArgumentException("ASN1Any.setValue(ByteArray) - value is null.");

    	this.value = value;
    }

    /**
     * Returns the number of bytes of the value, excluding the tag and the
     * length values.
     * 
     * @return Length of the encoded value content.
     * 
     * @throws ASN1RuntimeException if the value is <code>null</code>.
     */
    public final int getLengthOfValueEncoding()
    {
        if (value == null)
            throw new ASN1RuntimeException("ASN1Any.getLengthOfValueEncoding() - value is null.");

        // Counts content bytes only; a 3-byte value gives 3 whatever the size of the tag and
        // length octets.
        return value.length();
    }

	public final boolean getImplicitlyWrapped()
	{
		return implicitlyWrapped;
	}

	public final void setImplicitlyWrapped(boolean wrapped)
	{
		this.implicitlyWrapped = wrapped;
	}

    /**
     * Determine whether this <code>ASN1Any</code> and <code>other</code>
     * contain the same value.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object other)
    {
    	if (other == null)
    		return false;

    	if (!(other instanceof ASN1Any))
    		return false;

    	// Tags are compared before bytes, so equal bytes under different tags are not equal.
    	if (!(this.getTag()).equals(((ASN1Any)other).getTag()))
    		return false;

    	return value.equals(((ASN1Any)other).value);
    }

	public final void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1Any.accept(ASN1Visitor) - The ASN1Visitor is null.");

		// The overload visit(ASN1Any) is chosen from the static type of this, which gives double
		// dispatch.
		visitor.visit(this);
	}
}
