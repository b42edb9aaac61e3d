package au.gov.briravik.clapi.packaging.cms;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.packaging.CancellableStream;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.EncryptedDataInternal;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.SecretKey;

/**
 *
 * This class provides a way to decrypt a stream by using an {@code
 * SecretKey} instance.
 *
 * In order to use this class, instantiate a {@code EncryptedCmsInputStream}
 * with an {@code InputStream} and a {@code SecretKey}. Then read
 * through the returned stream as with any stream. Be sure to {@code
 * close} the stream once you are done with it. See the code snippet below
 * for an example usage:
 * <p>
 * <pre>
 * InputStream rawInputStream = ...; // This code missing to set content.
 * SecretKey secretKey = ...; // This code missing to set key
 *
 * EncryptedCmsInputStream ecis = new
 * EncryptedCmsInputStream(rawInputStream,secretKey);
 *
 * // Read through the encrypted stream.
 * while(ecis.read() != -1) {
 *
 * }
 * // Ensure the stream was closed properly.
 * ecis.close();
 * </pre>
 * <p>
 *
 */
public class EncryptedCmsInputStream extends InputStream implements
		CancellableStream {

	// An InputStream containing the encrypted cms data.
	private InputStream in = null;

	// The outer structure of the cms stream.
	private ContentInfo contentInfo = null;

	// The inner bit that contains the content.
	private EncryptedDataInternal encryptedData = null;

	// The pipe to read the content from.
	private InputStream contentStream = null;

	// Whether this stream has been cancelled.
	private boolean cancelled = false;

	/**
	 * Creates a new {@code EncryptedCmsInputStream} from an {@code
	 * InputStream} and a {@code SecretKey} object.
	 *
	 * @param in
	 *            The {@code InputStream} to pull the data from.
	 * @param key
	 *            The {@code SecretKey} to decrypt encrypted content.
	 * @throws IOException
	 *             If an error occurs when reading from the stream.
	 */
	public EncryptedCmsInputStream(InputStream in, SecretKey key)
			throws IOException {
		// Both arguments are checked before anything is read, so a null argument leaves the source
		// stream unread.
		if (in == null)
			throw new IllegalArgumentException(
					"EncryptedCmsInputStream(InputStream,SecretKey) : InputStream is null.");
		if (key == null)
			throw new IllegalArgumentException(
					"EncryptedCmsInputStream(InputStream,SecretKey) : SecretKey is null.");

		this.in = in;

		// Decode the Content Information.
		this.contentInfo = new ContentInfo();

		try {
			// Decoding reads the outer ContentInfo from the source stream. A CoderException is
			// rethrown as BadMessageFormatException, so callers see a packaging error rather than
			// a codec one.
			this.contentInfo.decode(this.in);
		} catch (CoderException e) {
			throw new BadMessageFormatException("Cannot decode contentInfo.", e);
		}

		// Get the EncryptedData object.
		if (!this.contentInfo.getContentType().equals(Oids.encryptedData))
			throw new PackagingException(
					"ContentInfo does not contain an EncryptedData object.");

		// This cast relies on the content type check above. Without that check, other content
		// would fail here with a ClassCastException instead of a PackagingException.
		this.encryptedData = (EncryptedDataInternal) this.contentInfo
				.getContent();

		// Set the key and then set the content.
		this.encryptedData.setSessionKey(key, null);
		// The content stream is taken only after the session key has been set on the
		// EncryptedData, which keeps the order the comment above describes.
		this.contentStream = this.encryptedData.getInputStream();
	}

	/**
	 * Reads a byte of data from this input stream.
	 *
	 * @return The next byte of data, or -1 if the end of the with no more data
	 *         available due to the end of the stream is reached.
	 * @throws IOException
	 *             If an error occurs reading from the stream.
	 */
	public int read() throws IOException {
		// Reads go straight to the content stream. The stream must not be read after close,
		// because close clears the content stream.
		return this.contentStream.read();
	}

	/**
	 * Reads up to len bytes of data from this input stream into an array of
	 * bytes. If len is not zero, the method blocks until some input is
	 * available; otherwise, no bytes are read and 0 is returned.
	 *
	 * @param buffer
	 *            The array of bytes to place the read data into.
	 * @param off
	 *            The offset in the buffer where you wish the read data to be
	 *            placed.
	 * @param len
	 *            The number of bytes you wish to read.
	 * @return The number of bytes actually read or -1 if the end of the reached
	 *         due to the end of the stream is reached.
	 * @throws IOException
	 *             If an error occurs reading from the stream.
	 */
	public int read(byte[] buffer, int off, int len) throws IOException {
		return this.contentStream.read(buffer, off, len);
	}

	/**
	 * Closes the stream. This should be called in deference to the superclass
	 * so that all of the underlying streams objects are closed properly.
	 *
	 * @throws IOException
	 *             If an error occurs when closing the stream.
	 */
	public void close() throws IOException {
		// Ensure the data was decoded properly.
		if (!this.cancelled) {
			// Unless cancelled, close finishes the outer structure and decodes the rest of the
			// EncryptedData, so encoding errors after the content surface here as
			// PackagingException. A cancelled stream skips both steps.
			this.contentInfo.finish();
			try {
				this.encryptedData.decodeFully();
			} catch (CoderException e) {
				throw new PackagingException("Cannot decode the stream.", e);
			}
		}
		this.contentStream = null;
		// The source stream is closed only when the steps above do not throw.
		this.in.close();
	}

	// Get methods

	/**
	 * Get accessor for the Content Type.
	 *
	 * @return The Content Type.
	 */

	public Pkcs7DataOid getContentType() {
		return this.encryptedData.getContentType();
	}

	/**
	 * Get accessor for the version for this stream.
	 *
	 * @return The version for this stream.
	 */
	public int getVersion() {
		return this.encryptedData.getVersion();
	}

	/**
	 * The Cipher that the CMS is wrapped with.
	 *
	 * @return The Cipher that the CMS is wrapped with.
	 */
	public AlgorithmIdentifier getEncryptionAlgorithm() {
		return this.encryptedData.getContentEncryptionAlgorithm();
	}

	/**
	 * Get accessor for the Unprotected Attributes.
	 *
	 * @return The Unprotected Attributes Set.
	 */
	public au.gov.briravik.clapi.common.Attributes getUnprotectedAttributes() {
		return this.encryptedData.getUnprotectedAttributes();
	}

	/**
	 * Cancelling makes close skip the final decode, and passes the cancel on to the source stream
	 * when that stream supports it.
	 */
	public void setCancelled() {
		this.cancelled = true;
		if (this.in instanceof CancellableStream) {
			((CancellableStream) this.in).setCancelled();
		}
	}
}
