package au.gov.briravik.clapi.packaging.xml.signature;

import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.resource.IDResolver;
import au.gov.briravik.clapi.packaging.xml.signature.c14n.CanonicalizationMethod;
import au.gov.briravik.common.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLSignature's SignedInfo element.
 */
public class SignedInfo extends XMLElement
{
	/**
	 * The References this SignedInfo was built with. They keep the digested data of the References
	 * that retain it, so they are used again when signing.
	 */
	private Reference[] references = null;

	/**
	 * Create a SignedInfo.
	 *
	 * @param doc	parent XML Document
	 * @param cm	CanonicalizationMethod of the SignedInfo
	 * @param sm	SignatureMethod of the signature
	 * @param refs	the References to sign
	 */
	public SignedInfo(Document doc, CanonicalizationMethod cm, SignatureMethod sm, Reference[] refs)
	{
		super(doc,"SignedInfo","http://www.w3.org/2000/09/xmldsig#");

		if (cm == null)
			throw new IllegalArgumentException("SignedInfo(Document, CanonicalizationMethod, SignatureMethod, Reference[]) - The supplied CanonicalizationMethod is null.");

		if (sm == null)
			throw new IllegalArgumentException("SignedInfo(Document, CanonicalizationMethod, SignatureMethod, Reference[]) - The supplied SignatureMethod is null.");

		if (refs == null || refs.length == 0)
			throw new IllegalArgumentException("SignedInfo(Document, CanonicalizationMethod, SignatureMethod, Reference[]) - The supplied Reference[] is null or empty.");

		// The whitespace text nodes are part of the element, so they are in the bytes that are
		// canonicalized and signed.
		addReturn("    ");
		// Children go in schema order: CanonicalizationMethod, SignatureMethod, then the
		// References.
		addChild(cm);
		addReturn("    ");
		addChild(sm);

		for (int i = 0; i < refs.length; i++)
		{
			// A null Reference aborts construction after the earlier children have already been
			// appended.
			if (refs[i] == null)
				throw new IllegalArgumentException("SignedInfo(Document, CanonicalizationMethod, SignatureMethod, Reference[]) - Reference[" + i + "] is null.");

			addReturn("    ");
			addChild(refs[i]);
		}

		addReturn("  ");

		// The array is cloned after validation, so later changes to the caller's array do not
		// reach it. The Reference objects themselves are shared.
		this.references = refs.clone();
	}

	private SignedInfo(Element elt)
	{
		super(elt);
	}

	/**
	 * Return the child CanonicalizationMethod element.
	 */
	public CanonicalizationMethod getCanonicalizationMethod()
		throws XMLSignatureException
	{
		try
		{
			return CanonicalizationMethod.getInstance(findChild("CanonicalizationMethod","http://www.w3.org/2000/09/xmldsig#"));
		}
		catch (IllegalArgumentException e)
		{
			throw new XMLSignatureException("SignedInfo.getCanonicalizationMethod()",e);
		}
	}

	/**
	 * Return the child SignatureMethod element.
	 */
	public SignatureMethod getSignatureMethod()
		throws XMLSignatureException
	{
		try
		{
			return SignatureMethod.getInstance(findChild("SignatureMethod","http://www.w3.org/2000/09/xmldsig#"));
		}
		catch (IllegalArgumentException e)
		{
			throw new XMLSignatureException("SignedInfo.getSignatureMethod()",e);
		}
	}

	/**
	 * Return the number of Reference children.
	 */
	public int getReferenceCount()
	{
		// The stored array takes precedence. A parsed SignedInfo counts its Reference children
		// instead.
		if (references != null)
			return references.length;
		else return numberOfChildren("Reference","http://www.w3.org/2000/09/xmldsig#");
	}

	/**
	 * Return a Reference child.
	 *
	 * @param index	position of the Reference
	 * @return the Reference, null if there is no Reference at that index
	 */
	public Reference getReference(int index)
		throws XMLSignatureException
	{
		// An out-of-range index gives null rather than an exception.
		if (index < 0 || index >= getReferenceCount())
			return null;

		if (references != null)
			return references[index];

		try
		{
			return Reference.getInstance(findChild("Reference","http://www.w3.org/2000/09/xmldsig#",index));
		}
		catch (IllegalArgumentException e)
		{
			throw new XMLSignatureException("SignedInfo.getReference(int)",e);
		}
	}

	/**
	 * Give back the canonical form of this SignedInfo, using its CanonicalizationMethod.
	 *
	 * @return the bytes the SignatureValue is computed over
	 */
	public ByteArray getCanonicalizedSignedInfo()
		throws XMLSignatureException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try
		{
			// The DigestValues sit inside this element, so generateDigestValues must run first or
			// the signature covers stale digests.
			getCanonicalizationMethod().canonicalize(getElement(),out);
		}
		catch (IOException e)
		{
			throw new XMLSignatureException("SignedInfo.getCanonicalizedSignedInfo()",e);
		}

		return new ByteArray(out.toByteArray(),false);
	}

	/**
	 * Compute and set the DigestValue of every Reference.
	 *
	 * @param idr	ID resolver, may be null
	 */
	public void generateDigestValues(IDResolver idr)
		throws XMLSignatureException
	{
		int count = getReferenceCount();

		// The index stays below the count, so getReference never returns null here.
		for (int i = 0; i < count; i++)
			getReference(i).generateDigestValue(idr);
	}

	/**
	 * Check the DigestValue of every Reference, recording each result in the Validity.
	 *
	 * @param v	receives the Reference results
	 * @param idr	ID resolver, may be null
	 */
	public void verifyDigestValues(Validity v, IDResolver idr)
		throws XMLSignatureException
	{
		if (v == null)
			throw new IllegalArgumentException("SignedInfo.verifyDigestValues(Validity, IDResolver) - The supplied Validity is null.");

		int count = getReferenceCount();

		// Results are added in Reference order, so result i in the Validity belongs to Reference
		// i.
		for (int i = 0; i < count; i++)
			v.addReferenceResult(getReference(i).verifyDigestValue(idr));
	}

	/**
	 * Make a SignedInfo from a DOM element.
	 *
	 * @param elt	the DOM element containing the SignedInfo
	 * @return SignedInfo representation of the element
	 */
	public static SignedInfo getInstance(Element elt)
	{
		if (elt == null)
			throw new IllegalArgumentException("SignedInfo.getInstance(Element) - The supplied Element is null.");

		String ns = elt.getNamespaceURI();

		if (ns == null || !ns.equals("http://www.w3.org/2000/09/xmldsig#"))
			throw new IllegalArgumentException("SignedInfo.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");

		if (! elt.getLocalName().equals("SignedInfo"))
			throw new IllegalArgumentException("SignedInfo.getInstance(Element) - The supplied Element is not a SignedInfo.");

		// Only presence of each child is checked, not order or number.
		if (findChild(elt,"CanonicalizationMethod","http://www.w3.org/2000/09/xmldsig#") == null
			|| findChild(elt,"SignatureMethod","http://www.w3.org/2000/09/xmldsig#") == null
			|| findChild(elt,"Reference","http://www.w3.org/2000/09/xmldsig#") == null)
			throw new IllegalArgumentException("SignedInfo.getInstance(Element) - The supplied SignedInfo lacks a CanonicalizationMethod, SignatureMethod or Reference.");

		return new SignedInfo(elt);
	}
}
