/*
 * Represents the XSLT Transform element so that it can be created in a document or read from one,
 * but running it always throws TransformException.
 */
package au.gov.briravik.clapi.packaging.xml.signature.transforms;

import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XsltTransform extends Transform
{

	public XsltTransform(Document document)
	{
		super(document, "http://www.w3.org/TR/1999/REC-xslt-19991116");
	}

	private XsltTransform(Element element)
	{
		super(element);
	}

	public ResourceContext transform(ResourceContext resourcecontext, TransformHistory transformhistory)
			throws TransformException
	{
		// Fails whatever the input, so any Transforms chain containing this step fails when it
		// reaches it.
		throw new TransformException("XSLTTransform.transform(ResourceContext) - This Transform is not supported");
	}

	/**
	 * Uses the same exact Algorithm match as the other subclasses before wrapping the element.
	 */
	public static Transform getInstance(Element element)
	{
		if(element == null)
			throw new IllegalArgumentException("XSLTTransform.getInstance(Element) - The supplied Element is null.");
		String uri = element.getAttribute("Algorithm");
		if(uri != null && uri.equals("http://www.w3.org/TR/1999/REC-xslt-19991116"))
			return new XsltTransform(element);
		else
			throw new IllegalArgumentException("XSLTTransform.getInstance(Element) - The supplied Transform is not an XSLTTransform.");
	}
}
