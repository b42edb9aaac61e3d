package au.gov.briravik.clapi.packaging.cms;

import au.gov.briravik.clapi.asn1.coders.BerOutputStream;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.packaging.CancellableStream;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.EncryptedDataInternal;
import au.gov.briravik.clapi.packaging.cms.full.EncryptingParameters;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * This class provides a way to encrypt an output stream, wrapping it in a
 * symmetric key.
 *
 * In order to use this class, instantiate a {@code EncryptedCmsOutputStream}
 * with the encrypting parameters you want to encrypt the data
 * with and then provide an {@code OutputStream} to get the encrypted data.
 * Then stream the data to be encrypted in to this new stream. Be sure to
 * {@code close} the stream once you are done with it. See the code snippet
 * below for an example usage:
 * <p>
 * <pre>
 * InputStream rawInputStream = ...; // Set cleartext stream
 *
 * OutputStream rawOutputStream = ...; // Instantiate internal stream to write encrypted data into.
 *
 * EncryptingParameters parms = ...; // Set the encrypting parameters
 *
 * EncryptedCmsOutputStream out = new EncryptedCmsOutputStream(rawOutputStream,parms);
 *
 * // Write to the encrypted stream.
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
public class EncryptedCmsOutputStream extends OutputStream implements
		CancellableStream {
	// The output stream to write the encoded data into.
	private OutputStream out = null;

	// The outer wrapper.
	private ContentInfo contentInfo = null;

	// The berOs used to encode the output.
	private BerOutputStream berOs = null;

	// The inner content.
	private OutputStream contentStream = null;

	// Whether cancel was called.
	private boolean cancelled = false;

	/**
	 * Creates a new {@code EncryptedCmsOutputStream} from an {@code
	 * OutputStream} and an {@code EncryptingParameters} object.
	 *
	 * @param out
	 *            The {@code OutputStream} to write the encrypting data to.
	 * @param parms
	 *            the EncryptingParameters with all of the desired parameters.
	 * @throws IOException
	 *             Throws if an I/O error occurs writing to the output stream.
	 */
	public EncryptedCmsOutputStream(OutputStream out,
			EncryptingParameters parms) throws IOException {
		// Both arguments are checked before anything is written to out.
		if (out == null)
			throw new IllegalArgumentException(
					"EncryptedCmsOutputStream(OutputStream,EncryptingParameters) : OutputStream is null.");
		if (parms == null)
			throw new IllegalArgumentException(
					"EncryptedCmsOutputStream(OutputStream,EncryptingParameters) : EncryptingParameters is null.");

		this.out = out;

		// The EncryptedData is built from the parameters first, so ContentInfo can carry it under
		// the encryptedData content type.
		EncryptedDataInternal encryptedData = new EncryptedDataInternal(parms);

		this.contentInfo = new ContentInfo(Oids.encryptedData, encryptedData);

		// Encode the content information.
		try {
			// Encoding writes the outer structure to out and returns the BER stream that close
			// later flushes and closes. The cast requires encode to return a BerOutputStream.
			this.berOs = (BerOutputStream) this.contentInfo.encode(this.out);
		} catch (CoderException e) {
			throw new BadMessageFormatException("Cannot encode contentInfo.", e);
		}

		// The content stream is taken only after encode, so the header goes out ahead of any
		// content bytes.
		this.contentStream = this.contentInfo.getContentOutputStream();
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
		// Only an uncancelled stream is finished. A cancelled stream is still flushed and closed,
		// but without the closing parts of the structure.
		if (!this.cancelled)
			this.contentInfo.finish();
		this.contentStream = null;

		// Flushing and closing go through the BER stream returned by encode, not through out
		// directly.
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
