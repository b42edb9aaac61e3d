package au.gov.briravik.clapi.packaging.smime;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.packaging.SignedOutputStream;
import au.gov.briravik.clapi.packaging.cms.full.SigningParameters;

import java.io.IOException;
import java.io.OutputStream;

/*
* This class provides an OutputStream which creates an S/MIME multipart/signed
* formatted message.
*/
public class MultipartSignedOutputStream extends SignedOutputStream
{
	private SignedMimeWriter teeStream = null;
	/**
	 * Field initialisers run before the constructor body, so boundary is set before writeHeaders
	 * and writeBoundary use it. hashCode() makes it vary from one instance to another.
	 */
	private String boundary = "***-DR-TD-DJ-TN-PC-EB-***-" + hashCode() + "-***";

	public MultipartSignedOutputStream(OutputStream output, SigningParameters params)
		throws IOException
	{
		if (output == null)
		{
			throw new IllegalArgumentException("MultipartSignedOutputStream(OutputStream, " +
				"SigningParameters) : OutputStream is null.");
		}

		if (params == null)
		{
			throw new IllegalArgumentException("MultipartSignedOutputStream(OutputStream, " +
				"SigningParameters) : SigningParameters is null.");
		}

		// multipart/signed carries the content in clear as its first part and the signature as a
		// separate part, so only a detached signature fits.
		if (!params.shouldSignatureBeDetached())
		{
			throw new IllegalArgumentException("MultipartSignedOutputStream(OutputStream, " +
				"SigningParameters) : The SigningParameters specifies that the signature " +
				"should NOT be detached.");
		}

		// A certs-only message has no content part to carry in clear.
		if (params.shouldCreateCertificatesOnly())
		{
			throw new IllegalArgumentException("MultipartSignedOutputStream(OutputStream, " +
				"SigningParameters) : The SigningParameters specifies that a certificates " +
				"only message should be created.");
		}

		// Write headers
		writeHeaders(output, Oids.getJCAMapping(params.getDigestAlgorithm()));

		// Construct tee stream
		teeStream = new SignedMimeWriter(output, params);

		// Write first boundary
		teeStream.writeBoundary(boundary);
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
		// All content goes through teeStream, which writes it and also signs it.
		teeStream.write(c);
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
		teeStream.write(b, off, len);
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
		// Write boundary, signature, and final boundary
		teeStream.writeBoundary(boundary);
		// Order matters: the separating delimiter, then the signature part, then the close
		// delimiter, then close.
		teeStream.finishSignedPart();
		teeStream.writeBoundary(boundary + "--"); // the close delimiter

		// Ensure close is propogated
		teeStream.close();

		return;
	}

	/**
	 * Forwarded unchanged; any parts already written stay in output.
	 */
	public void setCancelled()
	{
		teeStream.setCancelled();
	}

	private void writeHeaders(OutputStream output, String digestAlgorithm)
		throws IOException
	{
		StringBuffer headers = new StringBuffer();

		// Write content type headers etc.
		headers.append("Content-Type: multipart/signed; " +
			"protocol=\"application/pkcs7-signature\"; micalg=");
		// micalg is written in lower case, e.g. a mapping of "SHA-1" becomes "sha-1".
		headers.append(digestAlgorithm.toLowerCase() + "; ");
		// The same boundary string must appear here and in every writeBoundary call, or readers
		// cannot split the parts.
		headers.append("boundary=" + boundary + "\r\n");

		output.write(headers.toString().getBytes());
	}
}
