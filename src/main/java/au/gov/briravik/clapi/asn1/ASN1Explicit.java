package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;

public class ASN1Explicit extends ASN1Wrapper
{
    private final Asn1Tag tag;

    /**
     * Construct an instance of <code>ASN1Explicit</code> with the wrapped 
     * ASN1TaggedObject tagged with the value in taggedValue, the class set to
     * context specific and the constructed bit set: the encoding of the
     * wrapped object is the value of the explicit tag.
     * 
     * @param wrapped
     *            the ASN.1 object to tag.
     * @param taggedValue
     *            the tagged value.
     * 
     * @throws IllegalArgumentException - if <code>wrapped</code> is null.
     * @throws IllegalArgumentException - if <code>taggedValue</code> is < 0.
     */
    public ASN1Explicit(ASN1TaggedObject wrapped, int taggedValue)
    {
    	// The superclass constructor has to be called first, so null is only rejected after it.
    	super(wrapped);

    	if (wrapped == null)
    		throw new IllegalArgumentException("ASN1Explicit(ASN1IsATaggedInterface, int) - The object cannot be null.");

    	if (taggedValue < 0)
    		throw new IllegalArgumentException("ASN1Explicit(ASN1IsATaggedInterface, int) - The taggedValue cannot be < 0.");

    	// The constructed bit is always set because the content is the whole encoding of the
    	// wrapped object; for example [0] gives the identifier octet 0xA0 (0x80 | 0x20 | 0).
    	this.tag = new Asn1Tag(Asn1Tag.CONTEXT_SPECIFIC, Asn1Tag.CONSTRUCTED, taggedValue);
    }

    public final Asn1Tag getTag()
    {
    	return tag;
    }

    public final boolean getImplicitlyWrapped()
    {
        return false;
    }

    public final void setImplicitlyWrapped(boolean wrapped)
    {
    	// Only true is refused; false matches what getImplicitlyWrapped always returns.
    	if (wrapped)
    		throw new IllegalStateException("ASN1Explicit.setImplicitlyWrapped(boolean) - You cannot implicitly wrap an ASN1Explicit.");
    }

	public final ASN1TaggedObject getWrapped()
	{
		return wrapped;
	}

    /**
     * Determine whether this <code>ASN1Explicit</code> and <code>other</code>
     * have the same tag and contain the same value.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object other)
    {
    	if (!(other instanceof ASN1Explicit))
    		return false;

    	ASN1Explicit explicit = (ASN1Explicit)other;

    	// Tag equality compares class and number only; the form is ignored.
    	if (!(this.getTag()).equals(explicit.getTag()))
    		return false;

    	return wrapped.equals(explicit.getWrapped());
    }

	public final void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1Explicit.accept(ASN1Visitor) - The ASN1Visitor is null.");

		visitor.visit(this);
	}
}
