package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The base interface of the ASN.1 objects.
 */
public interface ASN1Interface extends ASN1Visitable
{


	/**
	 * Returns the {@link ASN1Primitive} found inside this ASN.1 object, or
	 * <code>null</code> if there isn't one.
	 * 
	 * @return the ASN1Primitive primitive object of the inner ASN.1 object or null if
	 *         there isn't one.
	 */
	ASN1Interface getPrimitive();

	/**
	 * @return an int that identifies the object.
	 */
	int getUniqueID();

	/**
	 * Decodes any embedded ASN.1 of this object that was not decoded at
	 * decode time.
	 * 
	 * @throws IOException
	 * @throws CoderException
	 */
	void decodeFully() throws IOException, CoderException;

	/**
     * Encode this object's values to the given {@link OutputStream}.
     * 
     * @param out
     *             The {@link OutputStream} to write to.
     * 
     * @exception IOException
     *              if any problems arise. 
     * @exception CoderException
     *              if any problems arise. 
	 */
	ASN1OutputStream encode(OutputStream out) throws IOException, CoderException;

	/**
	 * Decodes bytes from the given {@link InputStream} into this object.
	 * 
	 * @param in
	 *             The {@link InputStream} to read from.
	 * 
	 * @exception IOException
	 *              if any type of I/O exception occurs.
	 * @exception CoderException
	 *              if any validation exception occurs.
	 */
	ASN1InputStream decode(InputStream in) throws IOException, CoderException;


}
