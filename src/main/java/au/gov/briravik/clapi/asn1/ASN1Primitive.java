package au.gov.briravik.clapi.asn1;

/**
 * The base class of the ASN.1 types whose value is encoded in one piece.
 */
public abstract class ASN1Primitive extends ASN1Object implements ASN1TaggedObject
{
	private final Asn1Tag tag;
	private boolean implicitlyWrapped;

	/**
	 * @param tag the tag of the type; a copy of it is kept, as decoding
	 *            updates the tag in place.
	 */
	protected ASN1Primitive(Asn1Tag tag)
	{
		if (tag == null)
			throw new IllegalArgumentException("ASN1Primitive(ASN1Tag) - The tag is null.");

		// A copy, so decoding into this object never changes a shared constant such as
		// Asn1Tag.INTEGER.
		this.tag = tag.copy();
	}

	public final Asn1Tag getTag()
	{
		return tag;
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
	 * @return true if the object was decoded from (or is to be written in) the
	 *         constructed form.
	 */
	public final boolean isConstructedForm()
	{
		// Follows the tag's form, which decoding can set to constructed.
		return tag.isConstructed();
	}
}
