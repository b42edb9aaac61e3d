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
 * XMLSignature's SignatureValue element.
 */
public class SignatureValue extends XMLElement
{
	/**
	 * Create a SignatureValue.
	 *
	 * @param doc parent XML Document
	 */
	public SignatureValue(Document doc)
	{
		super(doc,"SignatureValue","http://www.w3.org/2000/09/xmldsig#");
	}

	private SignatureValue(Element elt)
	{
		super(elt);
	}

	/**
	 * Set the value of the SignatureValue.
	 *
	 * @param data	value to set the signature value to
	 */
	public void setValue(ByteArray data)
		throws XMLSignatureException
	{
		if (data == null)
			throw new IllegalArgumentException("SignatureValue.setValue(ByteArray) - The supplied ByteArray is null.");

		Element elt = getElement();

		NodeList nl = elt.getChildNodes();

		// The element may hold only the one text node that is replaced below. Anything more is
		// refused rather than overwritten.
		if (nl.getLength() > 1)
			throw new XMLSignatureException("SignatureValue.setValue(ByteArray) - The SignatureValue has more than one child !");

		// Encode value
		try
		{
			// The signature bytes are stored as Base64 text.
			data = Base64.encode(data);
		}
		catch (IOException e)
		{
			throw new XMLSignatureException("SignatureValue.setValue(ByteArray)",e);
		}

		// Without a child a text node is appended. Otherwise the first child's value is
		// overwritten, so calling setValue again replaces the value instead of adding to it.
		if (nl.getLength() == 0)
			elt.appendChild(XMLUtils.getOwnerDocument(elt).createTextNode(data.toString()));
		else nl.item(0).setNodeValue(data.toString());
	}

	/**
	 * Give the value of the SignatureValue.
	 *
	 * @return signature value
	 */
	public ByteArray getValue()
	{
		Node node = getElement().getFirstChild();

		// An empty SignatureValue gives an empty ByteArray, not null.
		if (node == null)
			return new ByteArray();
		else return Base64.decode(node.getNodeValue());
	}

	/**
	 * Make a SignatureValue from a DOM element.
	 *
	 * @param elt	the DOM element containing the SignatureValue
	 * @return SignatureValue representation of the element
	 */
	public static SignatureValue getInstance(Element elt)
	{
		if (elt == null)
			throw new IllegalArgumentException("SignatureValue.getInstance(Element) - The supplied Element is null.");

		String ns = elt.getNamespaceURI();

		if (ns == null || !ns.equals("http://www.w3.org/2000/09/xmldsig#"))
			throw new IllegalArgumentException("SignatureValue.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");

		// Only the name and namespace are checked. The content is decoded only when getValue is
		// called.
		String nm = elt.getLocalName();

		if (! nm.equals("SignatureValue"))
			throw new IllegalArgumentException("SignatureValue.getInstance(Element) - The supplied Element is not a SignatureValue.");

		return new SignatureValue(elt);
	}
}
