package au.gov.briravik.common.mime;

import au.gov.briravik.clapi.crypto.manager.ReadOnlyTextArea;

import java.io.UnsupportedEncodingException;

/**
* The TextPlainMimeDecoder class provides methods to decode MIME streams defined by the text/plain MIME type.
*/
public final class TextPlainMimeDecoder
                 implements
                 MimeDecoder
{
	/**
	* Decodes a MIME stream of bytes into a ReadOnlyTextArea object.
	*
	* @param	data									The byte array holding the MIME stream to decode.
	*
	* @return A ReadOnlyTextArea containing the MIME decoded data.
	*
	* @exception  MimeException Throws a MimeException if the ISO-8859-1 character set is not available.
	*/
	public Object decode(byte[] data) throws MimeException
	{
		try
		{
            // Each byte becomes exactly one char; for example, 0xE9 becomes 'é'. A null array
            // throws NullPointerException.
            return new ReadOnlyTextArea(new String(data, "ISO-8859-1"));
		}
		catch (UnsupportedEncodingException e)
		{
			// ISO-8859-1 is a charset every Java platform must support.
			throw new MimeException("The required character set (ISO-8859-1) is not available for use.", e);
		}
	}

	/**
	* Implements MimeDecoder.toString().
	*/
	public String toString()
	{
		// Reports the handled MIME type, as MimeDecoder.toString requires.
		return "text/plain";
	}

}
