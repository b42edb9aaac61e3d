package au.gov.briravik.clapi.packaging.xml.signature;

import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.XMLUtils;
import au.gov.briravik.clapi.packaging.xml.XMLDetailException;
import au.gov.briravik.clapi.packaging.xml.URI;
import au.gov.briravik.clapi.packaging.xml.resource.IDResolver;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;
import au.gov.briravik.clapi.packaging.xml.signature.transforms.Transforms;
import au.gov.briravik.clapi.packaging.xml.signature.transforms.TransformException;
import au.gov.briravik.clapi.packaging.xml.signature.transforms.TransformHistory;
import au.gov.briravik.common.ByteArray;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLSignature's Reference element.
 */
public class Reference extends XMLElement
{
	/**
	 * These are the only values setType accepts for the Type attribute.
	 */
	public static final String
		OBJECT_TYPE	  = "http://www.w3.org/2000/09/xmldsig#Object",
		MANIFEST_TYPE = "http://www.w3.org/2000/09/xmldsig#Manifest";

	/**
	 * The resource data that was digested, if kept.
	 */
	public ByteArray digestData = null;

	/**
	 * Should the resource data be kept ?
	 */
	public boolean retainDigest;

	/**
	 * Create a Reference element.
	 *
	 * @param doc parent XML document
	 * @param tfs optional Transforms to apply to the resource
	 * @param dm  DigestMethod to use
	 * @param id  id attribute's value
	 * @param uri URI to the resource
	 * @param type  contextual information (Object or Manifest)
	 * @param saveDigest	should digest data be kept
	 */
	public Reference(Document doc, Transforms tfs, DigestMethod dm, String id, URI uri, String type, boolean saveDigest)
	{
		// dm is required. tfs is optional and, when present, comes before DigestMethod.
		super(doc, "Reference", "http://www.w3.org/2000/09/xmldsig#");

		if (dm == null)
			throw new IllegalArgumentException("Reference(Document, Transforms, DigestMethod, String, URI, String, boolean) - The supplied DigestMethod is null.");

		this.retainDigest = saveDigest;

		// Children are added in order Transforms, DigestMethod, then an empty DigestValue, with
		// addReturn calls between them.
		addReturn("      ");

		if (tfs != null)
		{
			addChild(tfs);
			addReturn("      ");
		}

		addChild(dm);
		addReturn("      ");
		addChild(new DigestValue(doc));
		addReturn("    ");

		// A null id, uri or type removes that attribute instead of setting it.
		setId(id);
		setUri(uri);
		setType(type);
	}

	private Reference(Element elt)
	{
		super(elt);
	}

	private void setId(String id)
	{
		if (id != null)
			setAttribute("Id",id);
		else removeAttribute("Id");
	}

	/**
	 * Return the id attribute.
	 *
	 * @return value of id attribute
	 */
	public String getId()
	{
		return getAttribute("Id");
	}

	private void setUri(URI uri)
	{
		if (uri != null)
			setAttribute("URI",uri.toString());
		else removeAttribute("URI");
	}

	/**
	 * Return the URI attribute.
	 *
	 * @return value of URI attribute
	 */
	public URI getUri()
	{
		return new URI(getAttribute("URI"));
	}

	private void setType(String type)
	{
		if (type != null)
		{
			// Any other non-null Type is rejected with an IllegalArgumentException.
			if (type.equals(OBJECT_TYPE) || type.equals(MANIFEST_TYPE))
				setAttribute("Type",type);
			else throw new IllegalArgumentException
				("Reference.setType(String) - The supplied Type '"+type+"' is not an '"+Reference.OBJECT_TYPE+"' or a '"+Reference.MANIFEST_TYPE+"'");
		}
		else removeAttribute("Type");
	}

	public String getType()
	{
		return getAttribute("Type");
	}

	/**
	 * Return the child Transforms element if any.
	 *
	 * @return the child Transforms
	 */
	public Transforms getTransforms()
	{
		// Transforms is optional, so null means the resource is digested untransformed.
		Element tfs = findChild("Transforms","http://www.w3.org/2000/09/xmldsig#");

		if (tfs == null)
			return null;
		else return Transforms.getInstance(tfs);
	}

	/**
	 * Return the child DigestMethod element.
	 *
	 * @return the child DigestMethod
	 */
	public DigestMethod getDigestMethod()
		throws XMLSignatureException
	{
		try
		{
			// A missing or malformed child surfaces as an XMLSignatureException, not an
			// IllegalArgumentException.
			return DigestMethod.getInstance(findChild("DigestMethod","http://www.w3.org/2000/09/xmldsig#"));
		}
		catch (IllegalArgumentException e)
		{
			throw new XMLSignatureException("Reference.getDigestMethod()",e);
		}
	}

	/**
	 * Return the child DigestValue element.
	 *
	 * @return the child DigestValue
	 */
	public DigestValue getDigestValue()
		throws XMLSignatureException
	{
		try
		{
			return DigestValue.getInstance
				(findChild("DigestValue","http://www.w3.org/2000/09/xmldsig#"));
		}
		catch (IllegalArgumentException e)
		{
			throw new XMLSignatureException("Reference.getDigestValue()",e);
		}
	}

	/**
	 * Generate the child DigestValue.
	 *
	 * @param idr	ID resolver
	 */
	public void generateDigestValue(IDResolver idr)
		throws XMLSignatureException
	{
		// The steps run in this order: resolve the URI against the owner document, transform,
		// digest, then write DigestValue. verifyDigestValue repeats them so both sides digest the
		// same bytes.
		try
		{
			// Get resource
			ResourceContext rc = getUri().getResourceContext
				(XMLUtils.getOwnerDocument(getElement()),idr);

			// Apply transforms
			Transforms tfs = getTransforms();

			// No transform history is recorded when generating.
			if (tfs != null)
				rc = tfs.transform(rc,null);

			// Compute digest
			DigestMethod dm = getDigestMethod();

			// digestData is only refreshed when retainDigest is set; otherwise it keeps its last
			// value.
			ByteArray dg = dm.computeDigest(rc,retainDigest);

			if (retainDigest)
				this.digestData = dm.content;

			getDigestValue().setValue(dg);
		}
		catch (TransformException e)
		{
			throw new XMLSignatureException("Reference.generateDigestValue(IDResolver)",e);
		}
		catch (XMLDetailException e)
		{
			throw new XMLSignatureException("Reference.generateDigestValue(IDResolver)",e);
		}
	}

	/**
	 * Validate a Reference element.
	 *
	 * @param idr	ID resolver
	 */
	public ValidationResult verifyDigestValue(IDResolver idr)
		throws XMLSignatureException
	{
		try
		{
			// Get resource
			ResourceContext rc = getUri().getResourceContext
				(XMLUtils.getOwnerDocument(getElement()),idr);

			// Get transform trace if need be
		    TransformHistory trace = null;

			// The trace is collected only when the clapi.packaging.debug system property is set,
			// whatever its value.
			if (System.getProperty("clapi.packaging.debug") != null)
				trace = new TransformHistory();

			// Apply transforms if any
			Transforms tfs = getTransforms();

			if (tfs != null)
				rc = tfs.transform(rc,trace);

			// Get digest value
			DigestMethod dm     = getDigestMethod();
			// No copy of the resource is kept while verifying, whatever retainDigest says.
			ByteArray    dg     = dm.computeDigest(rc,false);

			// Get present digest stored in DigestValue
			ByteArray    v      = getDigestValue().getValue();

			ValidationResult res = new ValidationResult();

			// Set debug info if need be
			if (System.getProperty("clapi.packaging.debug") != null)
			{
				// Without the debug property these fields stay null, and toString prints the
				// digests as '?'.
				res.transformTrace = trace;
				res.digest		   = dg;
				res.digestValue    = v;
			}

			// The result is valid only when the recomputed digest equals the decoded stored value.
			if (v.equals(dg))
				res.valid = true;
			else res.valid = false;

			return res;
		}
		catch (TransformException e)
		{
			throw new XMLSignatureException("Reference.verifyDigestValue(IDResolver)",e);
		}
		catch (XMLDetailException e)
		{
			throw new XMLSignatureException("Reference.verifyDigestValue(IDResolver)",e);
		}
	}

	/**
	 * Get an instance from a DOM Element.
	 *
	 * @param elt	DOM element containing the Reference
	 * @return Reference representation of DOM element
	 */
	public static Reference getInstance(Element elt)
	{
		if (elt == null)
			throw new IllegalArgumentException("Reference.getInstance(Element) - The supplied Element is null.");

		// Only the namespace and local name are checked here; children are looked up when the
		// getters are called.
		if (elt.getNamespaceURI() == null || ! elt.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#"))
			throw new IllegalArgumentException("Reference.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");

		if (! elt.getLocalName().equals("Reference"))
			throw new IllegalArgumentException("SignedInfo.getInstance(Element) - The supplied Element is not a Reference");

		return new Reference(elt);
	}
}
