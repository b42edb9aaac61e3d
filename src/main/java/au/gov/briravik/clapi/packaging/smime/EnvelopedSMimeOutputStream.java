package au.gov.briravik.clapi.packaging.smime;

import au.gov.briravik.clapi.packaging.CancellableOutputStream;
import au.gov.briravik.clapi.packaging.cms.EnvelopedCmsOutputStream;
import au.gov.briravik.clapi.packaging.cms.full.EnvelopingParameters;
import au.gov.briravik.common.utils.base64.Base64OutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.SecretKey;

/**
 * <p/>
 * This class provides an <code>OutputStream</code> that encrypts data into the CMS
 * <code>application/pkcs7-mime (enveloped-data)</code> MIME type.
 * <p/>
 */
public class EnvelopedSMimeOutputStream extends CancellableOutputStream
{
	private EnvelopedCmsOutputStream envelopingStream = null;

	/**
	 * Constructs a new EnvelopedSMimeOutputStream.
	 *
	 * @param output the stream data will be written to.
	 * @param params the EnvelopingParameters for the stream.
	 * @throws IOException if there is a problem creating the stream.
	 */
	public EnvelopedSMimeOutputStream(OutputStream output, EnvelopingParameters params)
		throws IOException
	{
		// Both arguments are checked before writeHeaders, so a refused call writes nothing to
		// output.
		if (output == null)
		{
			throw new IllegalArgumentException("EnvelopedSMimeOutputStream(OutputStream, " +
				"EnvelopingParameters) : OutputStream is null.");
		}

		if (params == null)
		{
			throw new IllegalArgumentException("EnvelopedSMimeOutputStream(OutputStream, " +
				"EnvelopingParameters) : EnvelopingParameters is null.");
		}


		// Write the MIME encapsulation headers.
		writeHeaders(output);

		// Ensure output is buffered.
		OutputStream output2 = output;
		// The headers were already written straight to output, ahead of this buffer and outside
		// the base64 layer, so they appear in plain text before the encoded body.
		if (!(output instanceof BufferedOutputStream))
		{
			// Only the enveloping stream is kept; this wrapper is reached through it alone, so its
			// contents depend on close being called.
			output2 = new BufferedOutputStream(output);
		}

		// base64 encode data
		Base64OutputStream base64Output = new Base64OutputStream(output2);

		// Create EnvelopedStream
		envelopingStream = new EnvelopedCmsOutputStream(base64Output, params);

		return;
	}


	/**
	 * Writes the specified byte to this output stream.
	 *
	 * @param c the <code>byte</code>.
	 * @throws IOException if an I/O error occurs.
	 */
	public void write(int c)
		throws IOException
	{
		envelopingStream.write(c);
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array,
	 * starting at offset <code>off</code>, to this output stream.
	 *
	 * @param b   the data.
	 * @param off the start offset in the data.
	 * @param len the number of bytes to write.
	 * @throws IOException if an I/O error occurs.
	 */
	public void write(byte b[], int off, int len)
		throws IOException
	{
		envelopingStream.write(b, off, len);
	}

	/**
	 * Closes this output stream and releases any system resources
	 * associated with this stream.
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	public void close()
		throws IOException
	{
		// close must be called to end the CMS structure. Otherwise data may stay in the buffer
		// wrapper, which this class never flushes itself.
		envelopingStream.close();
	}

	/**
	 * Returns the session <code>SecretKey</code> (if present).
	 *
	 * @return the session key.
	 */
	public SecretKey getSecretKey()
	{
		return envelopingStream.getSecretKey();
	}

	/**
	 * Writes out S/MIME headers to the stream.
	 *
	 * @param output the stream to write headers to.
	 * @throws IOException if an I/O error occurs.
	 */
	private void writeHeaders(OutputStream output)
		throws IOException
	{
		// Three header lines, each ending in CRLF, then an empty CRLF line that separates the
		// headers from the base64 body, as MIME requires.
		StringBuffer headers = new StringBuffer();

		// Content type
		headers.append("Content-Type: application/pkcs7-mime; smime-type=enveloped-data; " +
			"name=smime.p7m");

		// CRLF
		headers.append("\r\n");

		// Transfer Encoding
		headers.append("Content-Transfer-Encoding: base64");

		// CRLF
		headers.append("\r\n");

		// Content Disposition
		headers.append("Content-Disposition: attachment; filename=smime.p7m");
		// CRLF
		headers.append("\r\n");

		// Headers end with a CRLF, i.e. empty line.
		headers.append("\r\n");

		// getBytes() uses the platform default charset; the header text is all ASCII, so the bytes
		// match under any ASCII-compatible default.
		output.write(headers.toString().getBytes());

		return;
	}

	/**
	 * Forwarded unchanged; the headers already written stay in output.
	 */
	public void setCancelled()
	{
		envelopingStream.setCancelled();
	}
}
