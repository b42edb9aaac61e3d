package au.gov.briravik.clapi.packaging.cms;

import au.gov.briravik.clapi.asn1.coders.BerOutputStream;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.packaging.CancellableStream;
import au.gov.briravik.clapi.packaging.SignedOutputStream;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.SignedData;
import au.gov.briravik.clapi.packaging.cms.full.SigningParameters;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * This class wraps an output stream such that all of the data written to it is
 * signed using the signing parameters provided. This class may not be used
 * for non-repudiation signing.
 *
 * In order to use this class, instantiate a {@code SignedCmsOutputStream}
 * with the signing parameters you want to sign the message
 * with and then provide an {@code OutputStream} to get the signed data. Then
 * stream the
 * data to be signed into this new stream. Be sure to {@code close} the stream
 * once you are done with it. See the code snippet below for an example usage:
 * <p>
 * <pre>
 * InputStream rawInputStream = ...; // Set cleartext stream
 * OutputStream rawOutputStream = ...; // Instantiate internal stream to write signed data into.
 *
 * SigningParameters params = ...; // Set the signing parameters
 *
 * SignedCmsOutputStream out = new SignedCmsOutputStream(rawOutputStream, params);
 *
 * // Write to the signed stream.
 * byte[] buf = new byte[1024];
 * int len;
 * while ((len = rawInputStream.read(buf)) != -1) {
 *     out.write(buf, 0, len);
 * }
 *
 * // Ensure the output stream is closed properly.
 * out.close();
 * </pre>
 * <p>
 *
 */
public class SignedCmsOutputStream extends SignedOutputStream {
	// The output stream to write the encoded data into.
	private OutputStream out = null;

	// The outer packaging object.
	private ContentInfo contentInfo = null;

	// The berOs used to encode the output.
	private BerOutputStream berOs = null;

	// The inner stream object that is used to stream the contnet.
	private OutputStream contentStream = null;

	// Whether cancel was called.
	private boolean cancelled = false;

	/**
	 * Creates a new {@code SignedCmsOutputStream} from an {@code
	 * OutputStream} and a {@code SigningParameters} object. This should be
	 * used for basic Signing; parameters intended for non-repudiation are
	 * rejected.
	 *
	 * @param out
	 *            The {@code OutputStream} to write the signing data to.
	 * @param params
	 *            The signing parameters.
	 * @throws IOException
	 *             Throws if an I/O error occurs writing to the output stream.
	 */
	public SignedCmsOutputStream(OutputStream out, SigningParameters params)
			throws IOException {
		// All arguments are checked before anything is written to out.
		if (out == null)
			throw new IllegalArgumentException(
					"SignedCmsOutputStream(OutputStream,SigningParameters) : OutputStream is null.");
		if (params == null)
			throw new IllegalArgumentException(
					"SignedCmsOutputStream(OutputStream,SigningParameters) : SigningParameters is null.");
		// Non-repudiation parameters are rejected here, before any output is produced, so this
		// class only produces basic signatures.
		if (params.isNonRepudiationIntended())
			throw new IllegalArgumentException(
					"SignedCmsOutputStream(OutputStream,SigningParameters) : This class may not be used to do NonRepudiation signing. Please use NonRepudiationSign instead.");
		this.out = out;

		// The SignedData is built from the parameters first, so ContentInfo can carry it under the
		// signedData content type.
		SignedData signedData = new SignedData(params);

		this.contentInfo = new ContentInfo(Oids.signedData, signedData);

		// Encode the content information.
		try {
			// Encoding writes the outer structure to out and returns the BER stream that close
			// flushes and closes. A CoderException becomes BadMessageFormatException.
			this.berOs = (BerOutputStream) this.contentInfo.encode(this.out);
		} catch (CoderException e) {
			throw new BadMessageFormatException("Cannot encode contentInfo.", e);
		}

		// The content stream is taken only after encode, so the header goes out ahead of the
		// signed content.
		this.contentStream = signedData.getOutputStream();

	}

	/**
	 * Writes a byte of data to this output stream.
	 *
	 * @param b
	 *            The byte of data to write to this output stream.
	 * @throws IOException
	 *             If an error occurs writing to the stream.
	 */
	public void write(int b) throws IOException {
		// Writes go to the content stream, which is null after close.
		this.contentStream.write(b);
	}

	/**
	 * Writes bytes from a specified byte array starting at a specified offset
	 * to this output stream.
	 *
	 * @param buffer
	 *            the buffer that holds the data to be written to this output
	 *            stream.
	 * @param off
	 *            the offset in the byte array where the data to be written
	 *            starts.
	 * @param len
	 *            the number of bytes to write.
	 * @throws IOException
	 *             If an error occurs when writing to the stream.
	 */
	public void write(byte[] buffer, int off, int len) throws IOException {
		this.contentStream.write(buffer, off, len);
	}

	/**
	 * Closes the stream.
	 *
	 * @throws IOException
	 *             If an error occurs when closing the stream.
	 */
	public void close() throws IOException {
		// Only an uncancelled stream is finished. A cancelled one is flushed and closed without
		// the closing parts of the structure.
		if (!this.cancelled)
			this.contentInfo.finish();

		this.contentStream = null;

		// Flushing and closing go through the BER stream returned by encode rather than out.
		this.berOs.flush();
		this.berOs.close();
	}

	/**
	 * Cancelling makes close skip finish, and passes the cancel on to out when it supports it.
	 */
	public void setCancelled() {
		this.cancelled = true;
		if (this.out instanceof CancellableStream) {
			((CancellableStream) this.out).setCancelled();
		}
	}
}
