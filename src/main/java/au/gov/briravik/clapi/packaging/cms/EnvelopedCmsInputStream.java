package au.gov.briravik.clapi.packaging.cms;

import au.gov.briravik.clapi.asn1.ASN1RuntimeException;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.CancellableStream;
import au.gov.briravik.clapi.packaging.CipherInfoInputStream;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.EnvelopedData;
import au.gov.briravik.clapi.packaging.cms.full.OriginatorInfo;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.SecretKey;

/**
 *
 * This class provides a way to decrypt an enveloped stream by using a
 * private key
 * associated with one of the certificates in one of the
 * {@code CertificateCollection} provided when decoding the message.
 *
 * In order to use this class, instantiate a {@code EnvelopedCmsInputStream}
 * with an {@code InputStream} and a {@code CertificateCollection}. Then read
 * through the returned stream as with any stream. Be sure to {@code
 * close} the stream once you are done with it. See the code snippet below
 * for an example usage:
 * <p>
 * <pre>
 * InputStream rawInputStream = ...; // Set Enveloped CMS data
 * CertificateCollection certs = ...; // Set the certificates with your private keys
 *
 * EnvelopedCmsInputStream envis = new EnvelopedCmsInputStream(rawInputStream,certs);
 *
 * // Read through the enveloped stream.
 * while(envis.read() != -1) {
 *
 * }
 * // Ensure the stream was closed properly.
 * envis.close();
 * </pre>
 * <p>
 *
 */
public class EnvelopedCmsInputStream extends CipherInfoInputStream {
	// An InputStream containing the enveloped cms data.
	private InputStream in = null;

	// The outer packaging object.
	private ContentInfo contentInfo = null;

	// The certificate used to decrypt the message.
	private CsiCertificate decryptingCert = null;

	// The pipe to read the content in.
	private InputStream contentStream = null;

	// The inner packaging object.
	private EnvelopedData envelopedData = null;

	// Whether this stream has been cancelled.
	private boolean cancelled = false;

	/**
	 * Creates a new {@code EnvelopedCmsInputStream} from an {@code
	 * InputStream} and a {@code CertificateCollection}.
	 *
	 * @param in
	 *            The {@code InputStream} to pull the data from.
	 * @param col
	 *            The {@code CertificateCollection} to derive the decryption key
	 *            from.
	 * @throws IOException
	 *             If an error occurs when reading from the stream, either the
	 *             stream you provided, or one of the internal streams.
	 */
	public EnvelopedCmsInputStream(InputStream in, CertificateCollection col)
			throws IOException {
		// An empty collection is rejected before any data is read, since it holds no certificate
		// to unwrap the key with.
		if (in == null)
			throw new IllegalArgumentException(
					"EnvelopedCmsInputStream(InputStream,Collection) : InputStream is null.");
		if (col == null)
			throw new IllegalArgumentException(
					"EnvelopedCmsInputStream(InputStream,Collection) : CertificateCollection is null.");
		if (col.isEmpty())
			throw new IllegalArgumentException(
					"EnvelopedCmsInputStream(InputStream,Collection) : CertificateCollection is empty.");

		this.in = in;

		// Decode the Content Information.
		this.contentInfo = new ContentInfo();
		try {
			// A CoderException while decoding the outer structure is rethrown as
			// BadMessageFormatException.
			this.contentInfo.decode(this.in);
		} catch (CoderException e) {
			throw new BadMessageFormatException("Cannot decode contentInfo.", e);
		}

		// Get the Enveloped Data
		if (!this.contentInfo.getContentType().equals(Oids.envelopedData))
			throw new PackagingException(
					"EnvelopedCmsInputStream(InputStream,Collection) : ContentInfo does not contain an EnvelopedData.");

		// This cast relies on the envelopedData content type check above.
		this.envelopedData = (EnvelopedData) this.contentInfo.getContent();

		// Decode the key so we can decrypt the content.
		try {
			// unwrapKey returns the certificate it used. Null means no certificate in the
			// collection could be used, and that is reported as a missing key.
			this.decryptingCert = this.envelopedData.unwrapKey(col);
			if (decryptingCert == null) {
				throw new PackagingException(CsiLogCategory.PACKAGING,
						"You do not have the key required to decrypt this message.");
			}
		} catch (ClassCastException e) {
			// A ClassCastException here is taken to mean the collection held objects other than
			// CsiCertificate. The PackagingException thrown above is not caught by this clause.
			throw new PackagingException(CsiLogCategory.PACKAGING,
					"The Collection is supposed to contain CsiCertificate objects.");
		}

		// The content stream is taken only after the key has been unwrapped, so construction fails
		// early when no key matches.
		this.contentStream = this.envelopedData.getInputStream();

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
		try {
			// ASN1RuntimeException is unchecked. It is converted to PackagingException here so
			// callers only need to handle IOException.
			return this.contentStream.read();
		} catch (ASN1RuntimeException e) {
			throw new PackagingException("Unable to read stream.");
		}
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
		try {
			return this.contentStream.read(buffer, off, len);
		} catch (ASN1RuntimeException e) {
			throw new PackagingException("Unable to read stream.");
		}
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
			// EnvelopedData, so errors after the content surface here.
			this.contentInfo.finish();
			try {
				this.envelopedData.decodeFully();
			} catch (CoderException e) {
				throw new PackagingException("Unable to close stream.", e);
			}
		}

		this.contentStream = null;
		// The source stream is closed only when the decode steps above do not throw.
		this.in.close();
	}

	// GET METHODS

	/**
	 * Returns the decrypting certificate associated with this object. This is
	 * the
	 * certificate that was used to decrypt the message.
	 *
	 * @return The decrypting certificate associated with this object. This is
	 *         the certificate that was used to decrypt the message. Provided as
	 *         a convenience.
	 */
	public CsiCertificate getDecryptingCertificate() {
		return this.decryptingCert;
	}

	/**
	 * Get accessor for the version for this stream.
	 *
	 * @return The version for this stream.
	 */
	public int getVersion() {
		return this.envelopedData.getVersion();
	}

	/**
	 * Get accessor for the Content Type.
	 *
	 * @return The Content Type.
	 */
	public Pkcs7DataOid getContentType() {
		return this.envelopedData.getContentType();
	}

	/**
	 * The CSI specific Cipher that the CMS was encrypted with.
	 *
	 * @return The CSI specific Cipher that the CMS was encrypted with.
	 * Provided as a convenience.
	 */
	public AlgorithmIdentifier getEncryptionAlgorithm() {
		return this.envelopedData.getContentEncryptionAlgorithm();
	}

	/**
	 * Returns the {@link OriginatorInfo} for this stream.
	 *
	 * @return The {@link OriginatorInfo} for this stream.
	 */
	public OriginatorInfo getOriginatorInfo() {
		return this.envelopedData.getOriginatorInfo();
	}

	/**
	 * Returns the UnprotectedAttributes object of this stream.
	 *
	 * @return The UnprotectedAttributes object of this stream.
	 */
	public Attributes getUnprotectedAttributes() {
		return this.envelopedData.getUnprotectedAttributes();
	}

	/**
	 * Returns the secret key used for encryption.
	 *
	 * @return the secret key used for encryption.
	 */
	public SecretKey getSecretKey() {
		// This reads the EnvelopedData field directly. Any constructed instance has already
		// unwrapped the key.
		return this.envelopedData.secretKey;
	}

	/**
	 * Returns the oid of the cipher used for encryption.
	 *
	 * @return the Oid of the cipher used for encryption.
	 */
	public Oid getCipherOid() {
		// This is the same algorithm identifier that getEncryptionAlgorithm returns, reduced to
		// its OID.
		return this.envelopedData.getContentEncryptionAlgorithm()
				.getAlgorithmOID();
	}

	/**
	 * Cancelling makes close skip the final decode, and passes the cancel on to the source stream
	 * when it supports it.
	 */
	public void setCancelled() {
		this.cancelled = true;
		if (this.in instanceof CancellableStream) {
			((CancellableStream) this.in).setCancelled();
		}

	}
}
