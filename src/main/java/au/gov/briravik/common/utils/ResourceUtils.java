package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Provides access to data held within this resources for the applications.
 */
public abstract class ResourceUtils {

	/**
	 * Obtains a <code>java.io.InputStream</code> from the local client
	 * application class loader to be used to extract the bytes from the
	 * resource identified by the supplied path.
	 * 
	 * @param path
	 *            The pathname for the resource to be loaded.
	 * 
	 * @return An input stream for the specified resource, or null if it was not
	 *         found.
	 */
	public static InputStream getResourceStream(String path) {
		// Obtain the resource stream from appropriate class loader
		InputStream rs = null;
		// The path is resolved against this class's class loader from the classpath root, so it
		// takes no leading slash.
		rs = ResourceUtils.class.getClassLoader().getResourceAsStream(path);

		// Handle the possibility that a problem has been encountered and report
		// the error
		if (rs == null) {
			String message = "ResourceUtils.getResourceStream: "
					+ "Could not find the resource " + path;
			Logs.log(CsiLogCategory.LOOKUP_FAILED, message);
			return null;
		}

		return rs;
	}

	/**
	 * Extracts the bytes of the resource identified by the supplied path.
	 * 
	 * @param url
	 *            The pathname locating the resource contents.
	 * 
	 * @return The bytes associated with the resource, or null if it could not
	 *         be found or read.
	 */
	public static byte[] getResourceBytes(String url) {
		// Obtain the resource stream
		InputStream resourceStream = ResourceUtils.getResourceStream(url);

		// Obtain the resource contents in bytes, if required
		if (resourceStream != null) {
			// Copies in 500-byte blocks until read returns -1.
			ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
			int bytesRead = 0;
			byte[] buffer = new byte[500];

			try {
				bytesRead = resourceStream.read(buffer);
				while (bytesRead > -1) {
					imageBytes.write(buffer, 0, bytesRead);
					bytesRead = resourceStream.read(buffer);
				}
			} catch (IOException ioe) {
				// A read failure returns null, the same as a missing resource, but unlike a
				// missing resource it is not logged.
				return null;
			}

			return imageBytes.toByteArray();
		} else {
			return null;
		}
	}
}
