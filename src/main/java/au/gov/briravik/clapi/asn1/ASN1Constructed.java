package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;
import java.util.Vector;

/**
 * A constructed type whose components are named and kept in order, such as a
 * SEQUENCE.
 */
public abstract class ASN1Constructed extends ASN1Element
{
	/**
	 * Parallel to components: names.elementAt(i) names components.elementAt(i).
	 */
	private final Vector<String> names = new Vector<String>();

	protected ASN1Constructed(Asn1Tag tag)
	{
		super(tag);
	}

	/**
	 * Adds a named component.  A component already held under the same name is
	 * replaced in place; otherwise the component is appended.
	 * 
	 * @throws IllegalArgumentException if the component or the name is null.
	 */
	public void addComponent(ASN1Interface component, String name)
	{
		if (component == null)
			throw new IllegalArgumentException("ASN1Constructed.addComponent(ASN1Interface, String) - The component is null.");

		if (name == null)
			throw new IllegalArgumentException("ASN1Constructed.addComponent(ASN1Interface, String) - The name is null.");

		// clearComponents empties components but not names, so stale names are cut off first;
		// otherwise a name could point past the last component.
		if (names.size() > components.size())
			names.setSize(components.size());

		final int index = names.indexOf(name);
		if (index != -1)
		{
			// Replacing in place keeps the component's position, and so its place in the encoding.
			components.setElementAt(component, index);
		}
		else
		{
			names.addElement(name);
			super.addComponent(component);
		}
	}

	/**
	 * Adds an unnamed component.
	 */
	public void addComponent(ASN1Interface component)
	{
		// The name is "#" plus the position, for example "#2" for the third component; a
		// caller-chosen name of that form counts as the same name.
		addComponent(component, "#" + names.size());
	}

	/**
	 * Returns the named component, decoding it if needed, or <code>null</code>
	 * if there is no component of that name.
	 * 
	 * @throws ASN1RuntimeException if the component cannot be decoded.
	 */
	public ASN1Interface getComponent(String name)
	{
		final int index = names.indexOf(name);
		if (index == -1)
			return null;

		try
		{
			return getComponent(index);
		}
		catch (IOException e)
		{
			throw new ASN1RuntimeException("ASN1Constructed.getComponent(String)", e);
		}
		catch (CoderException e)
		{
			throw new ASN1RuntimeException("ASN1Constructed.getComponent(String)", e);
		}
	}

	/**
	 * Returns the component at the index, decoding the components up to it if
	 * a decoder is attached.
	 */
	public ASN1Interface getComponent(int index) throws IOException, CoderException
	{
		// With a decoder attached, it decides how far to decode before returning the component.
		if (decoder != null)
			return decoder.getComponent(this, index);

		return components.elementAt(index);
	}
}
