package au.gov.briravik.clapi.packaging.xml.signature;

import au.gov.briravik.clapi.packaging.xml.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XMLSignature's Object element.
 */
public class XMLObject extends XMLElement
{
	/**
	 * Create an XMLObject.
	 *
	 * @param doc	parent XML Document
	 * @param content	node to contain in object
	 * @param id	id to place in id attribute
	 */
	public XMLObject(Document doc, Node content, String id)
	{
		super(doc,"Object","http://www.w3.org/2000/09/xmldsig#");

		// content is required and becomes the only child this constructor adds.
		if (content == null)
			throw new IllegalArgumentException("XMLObject(Document, Node, String) - The supplied Node is null.");

		// appendChild moves content if it already has a parent, and fails if the node belongs to a
		// different document.
		getElement().appendChild(content);

		// A null id leaves the element with no Id attribute.
		if (id != null)
			setAttribute("Id",id);
	}

	private XMLObject(Element elt)
	{
		super(elt);
	}

	/**
	 * Give back the id attribute's value.
	 */
	public String getId()
	{
		return getAttribute("Id");
	}

	/**
	 * Make an XMLObject from a DOM Element.
	 *
	 * @param elt	DOM element containing an Object
	 * @return XMLObject representation of DOM element
	 */
	public static XMLObject getInstance(Element elt)
	{
		if (elt == null)
			throw new IllegalArgumentException("XMLObject.getInstance(Element) - The supplied Element is null.");

		String ns = elt.getNamespaceURI();

		if (ns == null || !ns.equals("http://www.w3.org/2000/09/xmldsig#"))
			throw new IllegalArgumentException("XMLObject.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");

		String nm = elt.getLocalName();

		if (! nm.equals("Object"))
			throw new IllegalArgumentException("XMLObject.getInstance(Element) - The supplied Element is not an Object.");

		// Only the namespace and local name are checked; the content is not inspected.
		return new XMLObject(elt);
	}
}
