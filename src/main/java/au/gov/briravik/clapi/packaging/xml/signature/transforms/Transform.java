/*
 * Base for the XML Signature Transform elements. Each subclass is a Transform element in the dsig
 * namespace whose Algorithm attribute selects its behaviour, and each one turns one
 * ResourceContext into another. One factory wraps an existing element after checking its
 * namespace, local name and Algorithm, then hands it to the matching subclass's getInstance. The
 * other factory builds a new element in a document for a given algorithm URI. Bad or unsupported
 * input is reported with IllegalArgumentException.
 */
package au.gov.briravik.clapi.packaging.xml.signature.transforms;

import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Transform extends XMLElement
{
	public static final String BASE64_URI = "http://www.w3.org/2000/09/xmldsig#base64";
	public static final String ENVELOPED_SIGNATURE_URI = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
	public static final String XSLT_URI = "http://www.w3.org/TR/1999/REC-xslt-19991116";
	public static final String XPATH_URI = "http://www.w3.org/TR/1999/REC-xpath-19991116";
	public static final String C14N_URI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	public static final String C14N_WITH_COMMENTS_URI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";

	/**
	 * Creates the dsig:Transform element and stamps its Algorithm, so an element made here passes
	 * the URI test in that subclass's getInstance.
	 */
	protected Transform(Document document, String algorithmURI)
	{
		super(document, "Transform", "http://www.w3.org/2000/09/xmldsig#");
		setAttribute("Algorithm", algorithmURI);
	}

	/**
	 * Wraps the element without checks; the static factories do the checking before calling this.
	 */
	protected Transform(Element element)
	{
		super(element);
	}

	/**
	 * Implementations return the next context in the chain and may record into the history, which
	 * callers may pass as null.
	 */
	public abstract ResourceContext transform(ResourceContext resourcecontext, TransformHistory transformhistory) throws TransformException;

	public static Transform getInstance(Element element)
	{
		if(element == null)
			throw new IllegalArgumentException("Transform.getInstance(Element) - The supplied Element is null.");
		if(!element.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#"))
			throw new IllegalArgumentException("Transform.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");
		if(!element.getLocalName().equals("Transform"))
			throw new IllegalArgumentException("Transform.getInstance(Element) - The supplied Element is not a Transform.");
		String uri = element.getAttribute("Algorithm");
		if(uri == null)
			throw new IllegalArgumentException("Transform.getInstance(Element) - The supplied Element does not have an 'Algorithm' attribute set.");
		// URIs are compared exactly and case-sensitively, and are tried in the order of the
		// constants.
		if(uri.equals("http://www.w3.org/2000/09/xmldsig#base64"))
			return Base64Transform.getInstance(element);
		if(uri.equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature"))
			return EnvelopedTransform.getInstance(element);
		if(uri.equals("http://www.w3.org/TR/1999/REC-xslt-19991116"))
			return XsltTransform.getInstance(element);
		if(uri.equals("http://www.w3.org/TR/1999/REC-xpath-19991116"))
			return XPathTransform.getInstance(element);
		// Both canonicalization URIs go to the same C14NTransform factory, which receives the
		// element carrying the exact URI.
		if(uri.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"))
			return C14NTransform.getInstance(element);
		if(uri.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"))
			return C14NTransform.getInstance(element);
		else
			throw new IllegalArgumentException((new StringBuffer()).append("Transform.getInstance(Element) - The algorithm '").append(uri).append("' is not supported !").toString());
	}

	/**
	 * str is read only for the XPath algorithm, where it is required and passed to the
	 * XPathTransform constructor; other algorithms ignore it.
	 */
	public static Transform getInstance(Document document, String algorithmURI, String str)
	{
		if(document == null)
			throw new IllegalArgumentException("Transform.getInstance(Document, String, String) - The supplied Document is null.");
		if(algorithmURI == null)
			throw new IllegalArgumentException("Transform.getInstance(Document, String, String) - The supplied algorithm is null.");
		if(algorithmURI.equals("http://www.w3.org/2000/09/xmldsig#base64"))
			return new Base64Transform(document);
		if(algorithmURI.equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature"))
			return new EnvelopedTransform(document);
		if(algorithmURI.equals("http://www.w3.org/TR/1999/REC-xslt-19991116"))
			return new XsltTransform(document);
		if(algorithmURI.equals("http://www.w3.org/TR/1999/REC-xpath-19991116"))
		{
			if(str == null)
				throw new IllegalArgumentException("Transform.getInstance(Document, String, String) - The supplied parameters is null.");
			else
				return new XPathTransform(document, str);
		}
		// The URI is passed through, so the new element records which canonicalization variant was
		// asked for.
		if(algorithmURI.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"))
			return new C14NTransform(document, algorithmURI);
		if(algorithmURI.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"))
			return new C14NTransform(document, algorithmURI);
		else
			throw new IllegalArgumentException((new StringBuffer()).append("Transform.getInstance(Document, String, String) - The supplied algorithm '").append(algorithmURI).append("' is not supported !").toString());
	}
}
