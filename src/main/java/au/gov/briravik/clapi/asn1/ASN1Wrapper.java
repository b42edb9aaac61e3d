package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;

public abstract class ASN1Wrapper extends ASN1Object implements ASN1TaggedObject
{
	/**
	 * May be null, in which case getPrimitive, getTag and getImplicitlyWrapped return null or
	 * false instead of throwing.
	 */
	public ASN1TaggedObject wrapped;
	/**
	 * When set, decodeFully hands this wrapper to it; when null, decodeFully does nothing.
	 */
	public ASN1InputStream decoder;
	
	protected ASN1Wrapper()
	{
		wrapped = null;
		decoder = null;
	}

	/**
	 * Constructs an ASN1 wrapper for the wrapped ASN.1 object.
	 * 
	 * @param wrapped - the ASN1TaggedObject to wrap.
	 */
	protected ASN1Wrapper(final ASN1TaggedObject wrapped)
	{
		decoder = null;
		
		this.wrapped = wrapped;
	}

    /**
     * Returns the primitive root object of the inner ASN.1 object.  If there
     * is no inner object, then <code>ASN1Wrapper.getPrimitive()</code> 
     * returns <code>null</code>.
     * 
     * @return the ASN1Primitive root object of the inner ASN.1 object or null if
     *         there isn't one.
     */
	public final ASN1Interface getPrimitive()
	{
		if (wrapped != null)
			return wrapped.getPrimitive();
		else
			return null;
	}

	/**
	 * Not final, so ASN1Implicit can return its own tag instead.
	 */
	public Asn1Tag getTag()
	{
		if (wrapped != null)
			return wrapped.getTag();
		else
			return null;
	}

	/**
	 * Passes the flag to the inner object; nothing is recorded when there is none.
	 */
	public void setImplicitlyWrapped(boolean implicitlyWrapped)
	{
		if (wrapped != null)
			wrapped.setImplicitlyWrapped(implicitlyWrapped);
	}

	public boolean getImplicitlyWrapped()
	{
		if (wrapped != null)
			return wrapped.getImplicitlyWrapped();
		else
			return false;
	}

	public void decodeFully() throws IOException, CoderException
	{
		if (decoder != null)
			decoder.decodeWrappedFully(this);
	}
}
