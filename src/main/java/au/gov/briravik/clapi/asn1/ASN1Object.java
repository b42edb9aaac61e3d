package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.BerInputStream;
import au.gov.briravik.clapi.asn1.coders.BerOutputStream;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.coders.DerEncoder;
import au.gov.briravik.common.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

/**
 * The base class of the ASN.1 objects.  Objects can be observed: a value that
 * defines the type of another object (ANY DEFINED BY) notifies its observers
 * when it changes.
 */
public abstract class ASN1Object extends Observable implements ASN1Interface
{
	/**
	 * Returns this object.
	 * 
	 * @see ASN1Interface#getPrimitive()
	 */
	public ASN1Interface getPrimitive()
	{
		return this;
	}

	public int getUniqueID()
	{
		// Based on identity, so two equal objects still have different IDs.
		return System.identityHashCode(this);
	}

	/**
	 * Nothing is decoded lazily in a plain object.
	 */
	public void decodeFully() throws IOException, CoderException
	{
	}

	/**
	 * Encodes this object with BER to the given stream.  The returned
	 * <code>BerOutputStream</code> stays attached to the object, so that a
	 * stopped (streamed) part can be completed later.  The caller flushes it
	 * once the encoding is complete (a Base64OutputStream below pads on flush).
	 */
	public ASN1OutputStream encode(OutputStream out) throws IOException, CoderException
	{
		if (out == null)
			throw new IllegalArgumentException("ASN1Object.encode(OutputStream) - The OutputStream is null.");

		// BER here, unlike encode(), which writes DER.
		final BerOutputStream encoder = new BerOutputStream(out);
		accept(encoder);
		// Not flushed here; the caller flushes once any stopped part is finished.
		return encoder;
	}

	/**
	 * Decodes this object with BER from the given stream.  Constructed parts
	 * are decoded when they are first used.
	 */
	public ASN1InputStream decode(InputStream in) throws IOException, CoderException
	{
		if (in == null)
			throw new IllegalArgumentException("ASN1Object.decode(InputStream) - The InputStream is null.");

		final BerInputStream decoder = new BerInputStream(in);
		accept(decoder);
		return decoder;
	}

	/**
	 * Returns the DER encoding of this object.
	 */
	public ByteArray encode() throws IOException, CoderException
	{
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DerEncoder encoder = new DerEncoder(buffer);
		accept(encoder);
		// Flushed before toByteArray so that bytes still held by the encoder reach the buffer.
		encoder.flush();
		return new ByteArray(buffer.toByteArray(), false);
	}

	/**
	 * Returns the DER encoding of this object.
	 */
	public ByteArray getEncoded() throws IOException, CoderException
	{
		return encode();
	}

	/**
	 * Decodes the whole of this object from the given encoding.
	 */
	public void decode(ByteArray encoding) throws IOException, CoderException
	{
		if (encoding == null)
			throw new IllegalArgumentException("ASN1Object.decode(ByteArray) - The encoding is null.");

		// Reads only length() bytes of the backing array.
		decode(new ByteArrayInputStream(encoding.getBytes(), 0, encoding.length()));
		// decode leaves constructed parts for later, so decoding them here makes errors appear now
		// rather than on first use.
		decodeFully();
	}
}
