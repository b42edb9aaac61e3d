package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;

/**
 * IMPLICIT tagging: the wrapped object's own tag is replaced by a context-specific one.
 */
public class ASN1Implicit extends ASN1Wrapper
{
    private Asn1Tag tag;

    /**
     * Construct an instance of <code>ASN1Implicit</code> with the wrapped 
     * ASN1TaggedObject tagged with the value in taggedValue and with the class 
     * to context specific.  The constructed bit is set if the inner ASN.1
     * object's tag is constructed.
     * 
     * @param wrapped
     *            the ASN.1 object to tag.
     * @param taggedValue
     *            the tagged value.
     * 
     * @throws IllegalArgumentException - if <code>wrapped</code> is null.
     * @throws IllegalArgumentException - if <code>wrapped</code> is 
     *             an instance of <code>ASN1Optional</code>.
     * @throws IllegalArgumentException - if <code>wrapped</code> is 
     *             an instance of <code>ASN1Default</code>.
     * @throws IllegalArgumentException - if <code>wrapped</code> is
     *             an instance ASN1Implicit.
     * @throws IllegalArgumentException - if <code>wrapped</code> is
     *             an instance ASN1Explicit.
     * @throws IllegalArgumentException - if <code>wrapped</code> is 
     *             an instance of <code>Choice</code>.
     * @throws IllegalArgumentException - if <code>taggedValue</code> is < 0.
     */
    public ASN1Implicit(ASN1TaggedObject wrapped, int taggedValue)
    {
    	// Java requires the super call first, so the object is stored before validation.
    	super(wrapped);
    	
    	if (wrapped == null)
    		throw new IllegalArgumentException("ASN1Implicit(ASN1IsATaggedInterface, int) - The object cannot be null.");
    	
    	if (taggedValue < 0)
    		throw new IllegalArgumentException("ASN1Implicit(ASN1IsATaggedInterface, int) - The taggedValue cannot be < 0.");
    	
    	// Optional and ASN1Default must be outermost, and wrappers that already carry their own
    	// tag are refused. An untagged CHOICE has no single tag to replace, so it is refused too.
    	if (wrapped instanceof Optional)
    		throw new IllegalArgumentException("ASN1Implicit(ASN1IsATaggedInterface, int) - An ASN1Optional cannot be "+
    				"wrapped inside an ASN1Implicit, the ASN1Optional must be the outer most ASN.1 object.");

    	if (wrapped instanceof ASN1Default)
    		throw new IllegalArgumentException("ASN1Implicit(ASN1IsATaggedInterface, int) - An ASN1Default cannot be " +
    				"wrapped inside an ASN1Implicit, the ASN1Default must be the outer most ASN.1 object.");

    	if (wrapped instanceof ASN1Implicit)
    		throw new IllegalArgumentException("ASN1Implicit(ASN1IsATaggedInterface, int) - An ASN1Implicit cannot be "+
    				"wrapped inside an ASN1Implicit.");

    	if (wrapped instanceof ASN1Explicit)
    		throw new IllegalArgumentException("ASN1Implicit(ASN1IsATaggedInterface, int) - An ASN1Explicit cannot be "+
    				"wrapped inside an ASN1Implicit.");

    	if (wrapped instanceof Choice)
    		throw new IllegalArgumentException("ASN1Implicit(ASN1IsATaggedInterface, int) - An ASN1Choice cannot be "+
				"wrapped inside an ASN1Implicit.");

    	// Context-specific class; the constructed form follows the wrapped object's tag.
    	this.tag = new Asn1Tag(Asn1Tag.CONTEXT_SPECIFIC, (wrapped.getTag().isConstructed() ? Asn1Tag.CONSTRUCTED : Asn1Tag.PRIMITIVE), taggedValue);

    	// Flags the inner object so code reading getImplicitlyWrapped knows its own tag is
    	// replaced by this one. For example, tag 3 over a SEQUENCE gives a constructed
    	// context-specific [3], and over an INTEGER a primitive [3].
    	wrapped.setImplicitlyWrapped(true);
    }

    public final Asn1Tag getTag()
    {
    	return tag;
    }

    public final boolean isConstructed()
    {
        return tag.isConstructed();
    }

    /**
     * Always false, because the constructor refuses to wrap an ASN1Implicit in another.
     */
    public final boolean getImplicitlyWrapped()
    {
        return false;
    }

    public final void setImplicitlyWrapped(boolean wrapped)
    {
        throw new IllegalStateException("ASN1Implicit.setImplicitlyWrapped(boolean) - You cannot implicitly wrap an ASN1Implicit.");
    }

	/**
	 * Keeps the existing tag, including its constructed bit, and sets no flag on the new object.
	 */
	public void setWrapped(ASN1TaggedObject wrapped)
	{
		this.wrapped = wrapped;
	}

	public final ASN1TaggedObject getWrapped()
	{
		return wrapped;
	}

    /**
     * Determine whether this <code>ASN1Implicit</code> and <code>other</code>
     * contain the same value.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object other)
    {
    	if (other == null)
    		return false;

    	if (!(other instanceof ASN1Implicit))
    		return false;

    	ASN1Implicit implicit = (ASN1Implicit)other;

    	// Tag check
    	if (!(this.getTag()).equals(implicit.getTag()))
    		return false;

    	return wrapped.equals(implicit.getWrapped());
    }

	public final void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1Implicit.accept(ASN1Visitor) - The ASN1Visitor is null.");

		visitor.visit(this);
	}
}
