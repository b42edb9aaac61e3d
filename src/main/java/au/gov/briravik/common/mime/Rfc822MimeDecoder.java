package au.gov.briravik.common.mime;

import au.gov.briravik.clapi.crypto.manager.ReadOnlyTextArea;

import java.io.UnsupportedEncodingException;

/**
* The Rfc822MimeDecoder class provides decoding of MIME stream that conform to the RFC 822 MIME type.
*/
public final class Rfc822MimeDecoder
                 implements
                 MimeDecoder
{
	/**
	* Decodes a RFC822 MIME stream of bytes into an object.
	*
	* @param	data									The byte array holding the MIME stream to decode.
	*
	* @return the resulting mime encoded data.
	*
	* @exception  MimeException Throws a MimeException if the ISO-8859-1 character set is not available.
	*/
	public Object decode(byte[] data) throws MimeException
	{
		try
		{
            // ISO-8859-1 maps every byte to one char, so no input is rejected as malformed. A null
            // array throws NullPointerException from the String constructor.
            return new ReadOnlyTextArea(new String(data, "ISO-8859-1"));
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support ISO-8859-1, so this is not expected in practice.
			throw new MimeException("The required character set (ISO-8859-1) is not available for use.", e);
		}

	}

	/**
	* Returns the MIME type this MimeDecoder implementation handles.
	*
	* @return the MIME type this MimeDecoder implementation handles.
	*/
	public String toString()
	{
		// The MIME type this decoder handles, as MimeDecoder requires.
		return "message/rfc822";
	}

}
