package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * The base class of the constructed ASN.1 types: an element holds a list of
 * components.  A decoded element reads its components from the attached
 * decoder when they are first needed; an element being encoded keeps its
 * encoder, so that a stopped encoding can be resumed.
 */
public abstract class ASN1Element extends ASN1Object implements ASN1TaggedObject
{
	private final Asn1Tag tag;
	private boolean implicitlyWrapped;

	/**
	 * Public and in encoding order; Vector is synchronised per call only.
	 */
	public final Vector<ASN1Interface> components = new Vector<ASN1Interface>();
	public ASN1InputStream decoder;
	public ASN1OutputStream encoder;

	/**
	 * When set, a BER encoding of this element writes the tag and an
	 * indefinite length and stops; the rest is written when the encoding
	 * is resumed.
	 */
	public boolean stopEncodingAt;

	/**
	 * @param tag the tag of the type; a copy of it is kept, as decoding
	 *            updates the tag in place.
	 */
	protected ASN1Element(Asn1Tag tag)
	{
		if (tag == null)
			throw new IllegalArgumentException("ASN1Element(ASN1Tag) - The tag is null.");

		// A copy, so decoding into this element never changes a shared constant such as
		// Asn1Tag.SEQUENCE.
		this.tag = tag.copy();
	}

	public final Asn1Tag getTag()
	{
		return tag;
	}

	public boolean getImplicitlyWrapped()
	{
		return implicitlyWrapped;
	}

	public void setImplicitlyWrapped(boolean wrapped)
	{
		this.implicitlyWrapped = wrapped;
	}

	public final boolean isConstructedForm()
	{
		return tag.isConstructed();
	}

	public void addComponent(ASN1Interface component)
	{
		if (component == null)
			throw new IllegalArgumentException("ASN1Element.addComponent(ASN1Interface) - The component is null.");

		components.addElement(component);
	}

	public final void clearComponents()
	{
		components.removeAllElements();
	}

	/**
	 * @return the number of components held now, without decoding any.
	 */
	public int getComponentCount()
	{
		return components.size();
	}

	/**
	 * @return the number of components, after decoding all of them.
	 */
	public int countComponents()
	{
		decodeAll();
		return components.size();
	}

	/**
	 * Returns the component at the given index, decoding it if needed.
	 */
	public ASN1Interface getComponent(int index) throws IOException, CoderException
	{
		// Decodes only when the index is not held yet; an index still out of range afterwards
		// throws ArrayIndexOutOfBoundsException from elementAt.
		if (index >= components.size())
			decodeFully();

		return components.elementAt(index);
	}

	public Iterator<ASN1Interface> iterator()
	{
		decodeAll();
		return components.iterator();
	}

	public void decodeFully() throws IOException, CoderException
	{
		// With no decoder attached, every component is already held.
		if (decoder != null)
			decoder.decodeFully(this);
	}

	/**
	 * Writes the parts of this element that were not written yet by the
	 * attached encoder.
	 */
	public final void resume() throws IOException, CoderException
	{
		// Only an element passed to encode has an encoder; one that was not is an error here,
		// unlike finishEncoding.
		if (encoder == null)
			throw new IllegalStateException("ASN1Element.resume() - The element is not being encoded.");

		encoder.writeObject(this);
	}

	/**
	 * Completes a stopped (streamed) encoding: the rest of the element and its
	 * end-of-contents octets are written (the stream returned by encode is
	 * flushed by the caller).  Nothing is done for an element that is not
	 * being encoded.
	 */
	public void finishEncoding() throws IOException, CoderException
	{
		if (encoder == null)
			return;

		resume();
	}

	public void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1Element.accept(ASN1Visitor) - The ASN1Visitor is null.");

		visitor.visit(this);
	}

	private void decodeAll()
	{
		try
		{
			decodeFully();
		}
		catch (IOException e)
		{
			// Checked exceptions are wrapped so that iterator() and countComponents() need no
			// throws clause.
			throw new ASN1RuntimeException("ASN1Element.decodeFully()", e);
		}
		catch (CoderException e)
		{
			throw new ASN1RuntimeException("ASN1Element.decodeFully()", e);
		}
	}
}
