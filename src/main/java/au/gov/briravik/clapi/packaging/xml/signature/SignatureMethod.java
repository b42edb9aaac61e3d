package au.gov.briravik.clapi.packaging.xml.signature;

import au.gov.briravik.clapi.crypto.UserCancelledSignatureException;
import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Providers;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLSignature's SignatureMethod element.
 */
public class SignatureMethod extends XMLElement
{
	/**
	 * Algorithm name.
	 */
	public static final String
		RSA_SHA1_URI	= "http://www.w3.org/2000/09/xmldsig#rsa-sha1",
		RSA_SHA256_URI	= "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
		DSA_SHA1_URI	= "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

	/**
	 * Create a SignatureMethod.
	 *
	 * @param doc	parent XML Document
	 * @param algorithmURI	algorithm's name
	 */
	public SignatureMethod(Document doc, String algorithmURI)
	{
		// The element is created in the XML Signature namespace, which getInstance requires when
		// reading one back.
		super(doc,"SignatureMethod","http://www.w3.org/2000/09/xmldsig#");

		if (algorithmURI == null)
			throw new IllegalArgumentException("SignatureMethod(Document, String) - The supplied String is null.");

		setAttribute("Algorithm",algorithmURI);
	}

	private SignatureMethod(Element elt)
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
	 * Sign data with the algorithm of this SignatureMethod.
	 *
	 * @param key	the PrivateKey to sign with
	 * @param data	the canonical SignedInfo
	 * @param mdps	the non repudiation documents to show before signing, may be null
	 * @return the signature value (r||s for DSA, as XML signature wants it)
	 */
	public ByteArray sign(Key key, ByteArray data, MultiDocumentParameterSpec mdps)
		throws XMLSignatureException, UserCancelledSignatureException
	{
		if (key == null || data == null)
			throw new IllegalArgumentException("SignatureMethod.sign(Key, ByteArray, MultiDocumentParameterSpec) - The supplied Key or ByteArray is null.");

		// Any other key type is refused before a provider is looked up.
		if (!(key instanceof PrivateKey))
			throw new XMLSignatureException("SignatureMethod.sign(Key, ByteArray, MultiDocumentParameterSpec) - Only PrivateKeys are supported for '" + getAlgorithm() + "'.");

		try
		{
			// An algorithm URI with no JCA mapping fails here with an XMLSignatureException, not a
			// provider error.
			Signature sig = Providers.getSignature(getJcaName());
			sig.initSign((PrivateKey) key);

			// The parameters go in before update and sign so the provider has the documents to
			// show before the signature exists.
			if (mdps != null)
				sig.setParameter(mdps);

			sig.update(data.getBytes(),0,data.getLength());
			byte[] value = sig.sign();

			// The JCA returns DSA signatures as DER. XML signature stores r and s as 20 bytes
			// each, 40 in all.
			if (isDsa())
				value = dsaDerToRaw(value);

			return new ByteArray(value,false);
		}
		catch (UserCancelledSignatureException e)
		{
			// A cancellation is rethrown unchanged so the caller can tell it apart from a signing
			// failure.
			throw e;
		}
		catch (GeneralSecurityException e)
		{
			throw new XMLSignatureException("SignatureMethod.sign(Key, ByteArray, MultiDocumentParameterSpec)",e);
		}
	}

	/**
	 * Verify a signature value with the algorithm of this SignatureMethod.
	 *
	 * @param key	the PublicKey of the signer
	 * @param data	the canonical SignedInfo
	 * @param signature	the SignatureValue
	 * @return true if the signature is valid
	 */
	public boolean verify(Key key, ByteArray data, ByteArray signature)
		throws XMLSignatureException
	{
		if (key == null || data == null || signature == null)
			throw new IllegalArgumentException("SignatureMethod.verify(Key, ByteArray, ByteArray) - A supplied parameter is null.");

		if (!(key instanceof PublicKey))
			throw new XMLSignatureException("SignatureMethod.verify(Key, ByteArray, ByteArray) - Only PublicKeys are supported for '" + getAlgorithm() + "'.");

		try
		{
			Signature sig = Providers.getSignature(getJcaName());
			sig.initVerify((PublicKey) key);
			sig.update(data.getBytes(),0,data.getLength());

			byte[] value = signature.toBytes();

			if (isDsa())
			{
				// A DSA value of any other length is reported invalid instead of raising an error.
				if (value.length != 40)
					return false;
				value = dsaRawToDer(value);
			}

			return sig.verify(value);
		}
		catch (GeneralSecurityException e)
		{
			throw new XMLSignatureException("SignatureMethod.verify(Key, ByteArray, ByteArray)",e);
		}
	}

	private boolean isDsa()
	{
		return DSA_SHA1_URI.equals(getAlgorithm());
	}

	private String getJcaName()
		throws XMLSignatureException
	{
		String algo = getAlgorithm();

		if (RSA_SHA1_URI.equals(algo))
			return "SHA1withRSA";
		else if (RSA_SHA256_URI.equals(algo))
			return "SHA256withRSA";
		else if (DSA_SHA1_URI.equals(algo))
			return "SHA1withDSA";
		else throw new XMLSignatureException("SignatureMethod - Algorithm '" + algo + "' not supported !");
	}

	// DSA: DER SEQUENCE { INTEGER r, INTEGER s } to the 20 byte r followed by the 20 byte s.
	private static byte[] dsaDerToRaw(byte[] der)
		throws XMLSignatureException
	{
		byte[] raw = new byte[40];

		try
		{
			// Index 2 skips the SEQUENCE tag and its one-octet length. Only short-form lengths are
			// read, which covers two INTEGERs of at most 21 bytes each.
			int index = 2;
			for (int part = 0; part < 2; part++)
			{
				if (der[index++] != 0x02)
					throw new XMLSignatureException("SignatureMethod - Corrupted DSA signature.");

				int length = der[index++];
				int start = index;
				index += length;

				// drop the sign octet and any leading zeros
				while (start < index && der[start] == 0)
					start++;

				// After leading zeros are dropped, more than 20 bytes cannot be a DSA value.
				if (index - start > 20)
					throw new XMLSignatureException("SignatureMethod - Corrupted DSA signature.");

				// Each part is right-aligned in its 20-byte half. For example, a 19-byte s lands
				// at 21..39, and byte 20 stays zero.
				System.arraycopy(der,start,raw,part * 20 + 20 - (index - start),index - start);
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// A truncated or lying DER length runs off the array and is reported as a corrupted
			// signature.
			throw new XMLSignatureException("SignatureMethod - Corrupted DSA signature.",e);
		}

		return raw;
	}

	// DSA: the 20 byte r followed by the 20 byte s to DER SEQUENCE { INTEGER r, INTEGER s }.
	private static byte[] dsaRawToDer(byte[] raw)
	{
		// The sign value 1 reads the bytes as unsigned. toByteArray then adds a 0x00 octet when
		// the top bit is set, so r is 1 to 21 bytes. For example, r starting 0x80 becomes 21
		// bytes.
		byte[] r = new BigInteger(1,copy(raw,0,20)).toByteArray();
		byte[] s = new BigInteger(1,copy(raw,20,20)).toByteArray();
		byte[] der = new byte[6 + r.length + s.length];

		der[0] = 0x30;
		// Content length is at most 2+21+2+21 = 46, so one octet is enough for it.
		der[1] = (byte) (der.length - 2);
		der[2] = 0x02;
		der[3] = (byte) r.length;
		System.arraycopy(r,0,der,4,r.length);
		der[4 + r.length] = 0x02;
		der[5 + r.length] = (byte) s.length;
		System.arraycopy(s,0,der,6 + r.length,s.length);

		return der;
	}

	private static byte[] copy(byte[] src, int offset, int length)
	{
		byte[] b = new byte[length];
		System.arraycopy(src,offset,b,0,length);
		return b;
	}

	/**
	 * Make a SignatureMethod from a DOM element.
	 *
	 * @param elt	the DOM element containing the SignatureMethod
	 * @return SignatureMethod representation of the element
	 */
	public static SignatureMethod getInstance(Element elt)
	{
		if (elt == null)
			throw new IllegalArgumentException("SignatureMethod.getInstance(Element) - The supplied Element is null.");

		String ns = elt.getNamespaceURI();

		if (ns == null || !ns.equals("http://www.w3.org/2000/09/xmldsig#"))
			throw new IllegalArgumentException("SignatureMethod.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");

		if (! elt.getLocalName().equals("SignatureMethod"))
			throw new IllegalArgumentException("SignatureMethod.getInstance(Element) - The supplied Element is not a SignatureMethod.");

		// DOM returns an empty string for a missing attribute. The value itself is only checked
		// when sign or verify maps it.
		if (elt.getAttribute("Algorithm").length() == 0)
			throw new IllegalArgumentException("SignatureMethod.getInstance(Element) - The supplied SignatureMethod does not have an 'Algorithm' attribute.");

		return new SignatureMethod(elt);
	}
}
