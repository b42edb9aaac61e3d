package au.gov.briravik.common.mime;

/**
* The MimeDecoder interface defines the interface required for components 
* that decode a single MIME stream defined by a specific MIME type.
*/
public interface MimeDecoder
{
	/**
	* Decodes a MIME stream of bytes into an object.
	*
	* @param	data									The byte array holding the MIME stream to decode.
	*
	* @return the resulting object.
	*
	* @exception  MimeException Throws a MimeException if the request fails.
	*											 Implementations should provide information in 
	*											 Throwable.getMessage() as to the reason the
	*											 exception occurred, e.g. if the MIME stream to decode
	*										   was corrupt or otherwise not valid for that MIME type.
	*
	*/
	public Object decode(byte[] data) throws MimeException;

	/**
	* Returns the MIME type this MimeDecoder implementation handles.
	*
	* @return the MIME type this MimeDecoder implementation handles.
	*/
	public String toString();
}
