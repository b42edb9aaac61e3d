package au.gov.briravik.clapi.packaging.cms;

import au.gov.briravik.clapi.asn1.coders.BerOutputStream;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.packaging.CancellableOutputStream;
import au.gov.briravik.clapi.packaging.CancellableStream;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.EnvelopedData;
import au.gov.briravik.clapi.packaging.cms.full.EnvelopingParameters;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.SecretKey;

/**
 *
 * This class wraps an output stream such that all of the data written to it is
 * enveloped using the parameters provided.
 *
 * In order to use this class, instantiate a {@code EnvelopedCmsOutputStream}
 * with the enveloping parameters you want to envelope the data
 * with and then provide an {@code OutputStream} to get the enveloped data. Then
 * stream the
 * data to be enveloped into this new stream. Be sure to {@code close} the
 * stream once you are done with it. See the code snippet below for an example
 * usage:
 * <p>
 * <pre>
 * InputStream rawInputStream = ...; // Set cleartext stream
 * OutputStream rawOutputStream = ...; // Instantiate internal stream to write enveloped data into.
 *
 * EnvelopingParameters parms = ...; // Set the enveloping parameters
 *
 * EnvelopedCmsOutputStream out = new EnvelopedCmsOutputStream(rawOutputStream, parms);
 *
 * // Write to the enveloped stream.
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
public class EnvelopedCmsOutputStream extends CancellableOutputStream {
	// The output stream to write the encoded data into.
	private OutputStream out = null;

	// The outer packaging object.
	private ContentInfo contentInfo = null;

	// The berOs used to encode the output.
	private BerOutputStream berOs = null;

	// The stream that is used for the content.
	private OutputStream contentStream = null;

	// The session key used to encrypt the message.
	private SecretKey sessionKey = null;

	// Whether cancel was called.
	private boolean cancelled = false;

	/**
	 * Creates a new {@code EnvelopedCmsOutputStream} from an {@code
	 * OutputStream} and an {@code EnvelopingParameters} object.
	 *
	 * @param out
	 *            The {@code OutputStream} to write the enveloped data to.
	 * @param parms
	 *            Enveloping parameters.
	 * @throws IOException
	 *             Throws if an I/O error occurs writing to the output stream.
	 */
	public EnvelopedCmsOutputStream(OutputStream out, EnvelopingParameters parms)
			throws IOException {
		// Both arguments are checked before anything is written to out.
		if (out == null)
			throw new IllegalArgumentException(
					"EnvelopedCmsOutputStream(Collection,EnvelopingParameters) : OutputStream is null.");
		if (parms == null)
			throw new IllegalArgumentException(
					"EnvelopedCmsOutputStream(Collection,EnvelopingParameters) : EnvelopingParameters is null.");
		this.out = out;

		EnvelopedData envelopedData = new EnvelopedData(parms);

		// The session key is read straight after the EnvelopedData is built and kept here, so
		// getSecretKey still answers after close.
		this.sessionKey = envelopedData.secretKey;

		this.contentInfo = new ContentInfo(Oids.envelopedData, envelopedData);

		try {
			// Encoding writes the outer structure to out and returns the BER stream that close
			// flushes and closes. A CoderException becomes BadMessageFormatException.
			this.berOs = (BerOutputStream) this.contentInfo.encode(this.out);
		} catch (CoderException e) {
			throw new BadMessageFormatException("Cannot encode contentInfo.", e);
		}

		// The content stream is taken only after encode, so the header is written ahead of any
		// enveloped content.
		this.contentStream = envelopedData.getOutputStream();

	}

	/**
	 * Writes a byte of data to this output stream.
	 *
	 * @param b
	 *            the byte of data to write to this output stream.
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
	 *            The buffer that holds the data to be written to this output
	 *            stream.
	 * @param off
	 *            The offset in the byte array where the data to be written
	 *            starts.
	 * @param len
	 *            The number of bytes to write.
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
		// Only an uncancelled stream is finished. A cancelled one is still flushed and closed
		// without the closing parts of the structure.
		if (!this.cancelled)
			this.contentInfo.finish();

		this.contentStream = null;

		// Flushing and closing go through the BER stream returned by encode rather than out.
		this.berOs.flush();
		this.berOs.close();
	}

	/**
	 * Returns the secret key used for encryption.
	 *
	 * @return the secret key used for encryption.
	 */
	public SecretKey getSecretKey() {
		return this.sessionKey;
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
