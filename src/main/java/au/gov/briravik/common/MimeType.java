package au.gov.briravik.common;

import au.gov.briravik.common.mime.MimeDecoder;
import au.gov.briravik.common.mime.MimeException;
import au.gov.briravik.common.mime.Rfc822MimeDecoder;
import au.gov.briravik.common.mime.TextPlainMimeDecoder;

/**
 * The object type used to describe the supported MIME types. This
 * module implements the type-safe enum pattern.
 */
public final class MimeType
{
	// Enum constants.
	/** MIME type for plain text content. */
	public static final MimeType PLAIN_TEXT = new MimeType(new TextPlainMimeDecoder());

	/** MIME type for RFC822 content (EMAIL). */
	public static final MimeType MESSAGE_RFC822 = new MimeType(new Rfc822MimeDecoder());

	// Ivars.
	/** The MIME decoder that can successfully decode objects of this MIME type. */
	private MimeDecoder m_mimeType;

	// Ctor.
	/**
	 * Creates a MIME type that is capable of decoding MIME objects of this type.
	 *
	 * @param type The decoder associated with this MIME type.
	 */
	private MimeType(MimeDecoder type)
	{
		// The constructor is private, so only the two constants exist and can be compared by
		// identity. Each owns one decoder instance shared by every caller of getRenderedData.
		this.m_mimeType = type;
	}

	// Public methods.
	/**
	 * Decode the supplied data object and get the rendered object.
	 *
	 * @param data The (MIME encoded) data to be rendered.
	 *
	 * @return The readable object.
	 *
	 * @throws MimeException Thrown when a MIME error condition occurs. Mostly in the case when
	 *                       the binary data cannot be successfully converted to an object of the intended
	 *                       MIME type.
	 */
	public Object getRenderedData(final byte[] data) throws MimeException
	{
		// Delegate to the decoder for this MIME type.
		return this.m_mimeType.decode(data);
	}
	
	/**
	 * Provide a formatted string representation of the object.
	 */
	@Override
	public String toString()
	{
		// The printed form is whatever the decoder reports.
		return this.m_mimeType.toString();
	}
}
