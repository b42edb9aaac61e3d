package au.gov.briravik.clapi.packaging.xml.signature;

import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.XMLUtils;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.base64.Base64;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLSignature's DigestValue element.
 */
public class DigestValue extends XMLElement
{
	/**
	 * Create a DigestValue.
	 *
	 * @param doc parent XML Document
	 */
	public DigestValue(Document doc)
	{
		super(doc,"DigestValue","http://www.w3.org/2000/09/xmldsig#");
	}

	private DigestValue(Element elt)
	{
		super(elt);
	}

	/**
	 * Set the value of the DigestValue.
	 *
	 * @param data	value to set digest to
	 */
	public void setValue(ByteArray data)
		throws XMLSignatureException
	{
		if (data == null)
			throw new IllegalArgumentException("DigestValue.setValue(ByteArray) - The supplied ByteArray is null.");

		Element elt = getElement();

		NodeList nl = elt.getChildNodes();

		// The value must be a single text child. With more than one child this throws before
		// anything is changed.
		if (nl.getLength() > 1)
			throw new XMLSignatureException("DigestValue.setValue(ByteArray) - The DigestValue has more than one child !");

		// Encode value
		try
		{
			// The digest is stored as Base64 text, which getValue decodes again.
			data = Base64.encode(data);
		}
		catch (IOException e)
		{
			throw new XMLSignatureException("DigestValue.setValue(ByteArray)",e);
		}

		// An empty element gets a new text node; otherwise the value of its one child is
		// overwritten.
		if (nl.getLength() == 0)
			elt.appendChild(XMLUtils.getOwnerDocument(elt).createTextNode(data.toString()));
		else nl.item(0).setNodeValue(data.toString());
	}

	/**
	 * Give the value of the DigestValue.
	 *
	 * @return digest value
	 */
	public ByteArray getValue()
	{
		Node node = getElement().getFirstChild();

		// An element with no child yields an empty ByteArray, never null.
		if (node == null)
			return new ByteArray();
		else return Base64.decode(node.getNodeValue());
	}

	/**
	 * Make a DigestValue from a DOM element.
	 *
	 * @param elt	the DOM element containing the DigestValue
	 * @return DigestValue representation of the element
	 */
	public static DigestValue getInstance(Element elt)
	{
		if (elt == null)
			throw new IllegalArgumentException("DigestValue.getInstance(Element) - The supplied Element is null.");

		String ns = elt.getNamespaceURI();

		if (ns == null || !ns.equals("http://www.w3.org/2000/09/xmldsig#"))
			throw new IllegalArgumentException("DigestValue.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");

		String nm = elt.getLocalName();

		if (! nm.equals("DigestValue"))
			throw new IllegalArgumentException("DigestValue.getInstance(Element) - The supplied Element is not a DigestValue.");

		return new DigestValue(elt);
	}
}
