package au.gov.briravik.clapi.packaging.xml.signature;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContextException;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Providers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLSignature's DigestMethod element.
 */
public class DigestMethod extends XMLElement
{
	/**
	 * Algorithm name.
	 */
	public static final String
		MD5_URI		= "http://www.w3.org/2001/04/xmldsig-more#md5",
		SHA1_URI	= "http://www.w3.org/2000/09/xmldsig#sha1",
		SHA256_URI	= "http://www.w3.org/2001/04/xmlenc#sha256",
		SHA384_URI	= "http://www.w3.org/2001/04/xmldsig-more#sha384",
		SHA512_URI	= "http://www.w3.org/2001/04/xmldsig-more#sha512";

	/**
	 * Data digested by the last computeDigest call that kept it.
	 */
	public ByteArray content = null;

	/**
	 * Create a DigestMethod.
	 *
	 * @param doc	parent XML Document
	 * @param algorithmURI	algorithm's name
	 */
	public DigestMethod(Document doc, String algorithmURI)
	{
		// Always created in the XML Signature namespace, the same one getInstance checks for.
		super(doc, "DigestMethod", "http://www.w3.org/2000/09/xmldsig#");

		// The Algorithm attribute is required, since computeDigest picks the digest from it.
		if (algorithmURI == null)
			throw new IllegalArgumentException("DigestMethod(Document, String) - The supplied String is null.");

		setAttribute("Algorithm", algorithmURI);
	}

	private DigestMethod(Element elt)
	{
		super(elt);
	}

	/**
	 * Give back the algorithm.
	 *
	 * @return the algorithm's name
	 */
	public String getAlgorithm()
	{
		return getAttribute("Algorithm");
	}

	/**
	 * Compute a digest over a resource.
	 *
	 * @param rc	 data to digest over
	 * @param verifySemantics	keep a copy of the digested data in content
	 * @return digest resulting from the digest process
	 */
	public ByteArray computeDigest(ResourceContext rc, boolean verifySemantics)
		throws XMLSignatureException
	{
		if (rc == null)
			throw new IllegalArgumentException("DigestMethod.digest(ResourceContext) - The supplied ResourceContext is null.");

		MessageDigest dg;

		// Get arguments
		String algo = getAttribute("Algorithm");

		// Select the message digest
		if (algo.equals(MD5_URI)) {
			// MD5, SHA-1 and SHA-256 come from Providers by OID, while SHA-384 and SHA-512 come
			// from the platform by standard name.
			dg = Providers.getDigest(Oids.md5);
		}
		else if (algo.equals(SHA1_URI)) {
			dg = Providers.getDigest(Oids.sha1);
		}
		else if (algo.equals(SHA256_URI)) {
			dg = Providers.getDigest(Oids.sha256);
		}
		else if (algo.equals(SHA384_URI)) {
			dg = getPlatformDigest("SHA-384", algo);
		}
		else if (algo.equals(SHA512_URI)) {
			dg = getPlatformDigest("SHA-512", algo);
		}
		else
			throw new XMLSignatureException("DigestMethod.digest(ResourceContext) - Algorithm '" + algo + "' not supported !");

		// Read and resource failures both become an XMLSignatureException with the cause attached.
		try
		{
			// The resource is read in 1024-byte blocks. It is only held whole in memory when
			// verifySemantics asks for a copy.
			final byte[] data = new byte[1024];
			int count;
			InputStream   inp   = rc.getInputStream();
			ByteArrayOutputStream outp = new ByteArrayOutputStream();

			while ((count = inp.read(data)) != -1)
			{
				if (verifySemantics)
					outp.write(data,0,count);

				dg.update(data,0,count);
			}

			// content is only replaced when a copy was asked for; otherwise it keeps whatever an
			// earlier call left there.
			if (verifySemantics)
				this.content = new ByteArray(outp.toByteArray());

			return new ByteArray(dg.digest(),false);
		}
		catch (ResourceContextException e)
		{
			throw new XMLSignatureException("DigestMethod.digest(ResourceContext)",e);
		}
		catch (IOException e)
		{
			throw new XMLSignatureException("DigestMethod.digest(ResourceContext)",e);
		}
	}

	/**
	 * A missing platform algorithm gives the same not-supported error as an unknown URI.
	 */
	private static MessageDigest getPlatformDigest(String name, String algo)
		throws XMLSignatureException
	{
		try
		{
			return MessageDigest.getInstance(name);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new XMLSignatureException("DigestMethod.digest(ResourceContext) - Algorithm '" + algo + "' not supported !");
		}
	}

	/**
	 * Make a DigestMethod from a DOM element.
	 *
	 * @param elt	the DOM element containing the DigestMethod
	 * @return DigestMethod representation of the element
	 */
	public static DigestMethod getInstance(Element elt)
	{
		if (elt == null)
			throw new IllegalArgumentException("DigestMethod.getInstance(Element) - The supplied Element is null.");

		String ns = elt.getNamespaceURI();

		if (ns == null || !ns.equals("http://www.w3.org/2000/09/xmldsig#"))
			throw new IllegalArgumentException("DigestMethod.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");

		String nm = elt.getLocalName();

		if (! nm.equals("DigestMethod"))
			throw new IllegalArgumentException("DigestMethod.getInstance(Element) - The supplied Element is not a DigestMethod.");

		String att = elt.getAttribute("Algorithm");

		if (att == null)
			throw new IllegalArgumentException("DigestMethod.getInstance(Element) - The supplied DigestMethod does not have an 'Algorithm' attribute.");

		// The element is wrapped as it is. An Algorithm outside the supported URIs only fails
		// later, in computeDigest.
		return new DigestMethod(elt);
	}
}
