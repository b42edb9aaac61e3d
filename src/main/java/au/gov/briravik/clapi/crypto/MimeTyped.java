package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.MimeType;

/**
	 * Implemented by classes that report a mime type.
	 **/
	public interface MimeTyped
	{
		/**
		 * Returns the MIME type of the implementing object.
		 */
		MimeType getMimeType();
	}
