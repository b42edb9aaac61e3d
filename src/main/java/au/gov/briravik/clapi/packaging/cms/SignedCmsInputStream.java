package au.gov.briravik.clapi.packaging.cms;

import au.gov.briravik.clapi.asn1.ASN1RuntimeException;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.CancellableStream;
import au.gov.briravik.clapi.packaging.SignedInputStream;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.CsiInformation;
import au.gov.briravik.clapi.packaging.cms.full.SignedData;
import au.gov.briravik.clapi.packaging.cms.full.SignerInfo;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.common.utils.Providers;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 *
 * This class reads the content of a signed message and validates the
 * signature on the fly.
 *
 * In order to use this class, instantiate a {@code SignedCmsInputStream} with
 * the InputStream containing the message to be read. Then read through the
 * returned stream as with any stream. If the message is not detached, use the
 * {@code verify} method to validate the signatures on the message. Be
 * sure to {@code close} the stream once you are done with it. See the code
 * snippet below for an example usage:
 * <p>
 * <pre>
 * InputStream rawInputStream = ...; // Set signed CMS data
 * CertificateCollection certs = ...; // Set the certificates to verify against
 *
 * SignedCmsInputStream sis = new SignedCmsInputStream(rawInputStream);
 *
 * // Read through the signed stream.
 * while(sis.read() != -1) {
 * }
 *
 * sis.verify(certs); // Verify the signatures.
 *
 * // Ensure the stream was closed properly.
 * sis.close();
 * </pre>
 * <p>
 *
 */
public class SignedCmsInputStream extends SignedInputStream {
	// The input stream containing the signed cms data.
	private InputStream in = null;

	// The outer packaging object
	private ContentInfo contentInfo = null;

	// The stream from which to retrieve actual content.
	private InputStream contentStream = null;

	// The inner packaging object.
	private SignedData signedData = null;

	// Whether this stream has been cancelled.
	private boolean cancelled = false;

	/**
	 * Creates a new {@code SignedCmsInputStream} from an {@code InputStream} .
	 *
	 * @param in
	 *            The {@code InputStream} to pull the data from.
	 * @throws IOException
	 *             If an error occurs either dealing with the given input
	 *             stream, or one of the streams internal to this class.
	 */
	public SignedCmsInputStream(InputStream in) throws IOException {
		// The input is checked before any decoding starts.
		if (in == null)
			throw new IllegalArgumentException(
					"SignedCmsInputStream(InputStream) : InputStream is null.");

		this.in = in;

		// Decode the outer packaging object.
		this.contentInfo = new ContentInfo();
		try {
			// A CoderException while decoding the outer structure is rethrown as
			// BadMessageFormatException.
			this.contentInfo.decode(this.in);
		} catch (CoderException e) {
			throw new BadMessageFormatException("Cannot decode contentInfo.", e);
		}

		// Get the Signed Data object.
		if (!this.contentInfo.getContentType().equals(Oids.signedData))
			throw new PackagingException(
					"ContentInfo does not contain a SignedData.");

		// This cast relies on the signedData content type check above.
		this.signedData = (SignedData) this.contentInfo.getContent();
		// A null content stream is what isSignatureDetached treats as a detached signature.
		this.contentStream = this.signedData.getInputStream();
	}

	/**
	 * Reads the next byte of data from the input stream.
	 *
	 * @return the next byte of data, or -1 if the end of the with no more data
	 *         available due to the end of the stream is reached.
	 * @throws IOException
	 *             If an error occurs reading from the stream.
	 */
	public int read() throws IOException {
		try {
			// With no content stream, either because the signature is detached or because the
			// stream was closed, the NullPointerException is reported as "No content available".
			// ASN1RuntimeException is converted the same way, so callers only deal with
			// IOException.
			return this.contentStream.read();
		} catch (ASN1RuntimeException e) {
			throw new PackagingException("Unable to read from stream.");
		} catch (NullPointerException e) {
			throw new PackagingException("No content available to read.");
		}
	}

	/**
	 * Reads up to len bytes of data from the input stream into an array of
	 * bytes. If len is not zero, the method blocks until input is available;
	 * otherwise, no bytes are read and 0 is returned.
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
			throw new PackagingException("Unable to read from stream.");
		} catch (NullPointerException e) {
			throw new PackagingException("No content available to read.");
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
			// SignedData, so trailing data such as signer information is read before the source is
			// closed.
			this.contentInfo.finish();
			try {
				this.signedData.decodeFully();
			} catch (CoderException e) {
				throw new PackagingException("Unable to decode stream.", e);
			}
		}

		// Clearing the content stream also makes isSignatureDetached return true from here on.
		this.contentStream = null;
		this.in.close();
	}

	// GET METHODS

	/**
	 * Checks whether the signature is detached.
	 *
	 * @return True if the signature is detached otherwise false.
	 */
	public boolean isSignatureDetached() {
		// Besides detached messages, this also returns true once close has cleared the content
		// stream.
		return this.contentStream == null;
	}

	/**
	 * PKCS#7 allows for a Bag of Certs only. This method returns true if there
	 * are no SignerInfo elements and no digest algorithms, but there are
	 * certificates.
	 *
	 * @return true if the message only carries certificates
	 */

	public boolean isCertsOnly() {

		// All three conditions must hold. A message with no signers and no digest algorithms but a
		// null certificate set is not treated as certs-only.
		return (this.signedData.getSignerInfos().count() == 0)
				&& (this.signedData.getDigestAlgorithmOids().size() == 0)
				&& (this.signedData.getCertificates() != null);
	}

	/**
	 * Initialises the {@code MessageDigest}(s) to be used to verify a detached
	 * signature.
	 *
	 * @param digestAlgorithms
	 *            The digest algorithms containing a Collection of
	 *            MessageDigest.
	 */
	public void setDetachedDigesters(Collection digestAlgorithms) {
		// This hands the digesters to the SignedData for use when a detached signature is
		// verified.
		this.signedData.setDetachedDigesters(digestAlgorithms);
	}

	/**
	 * To set the stream to be verified on a detached CMS Message. This method
	 * will read from the stream until it reaches the end of the stream.
	 *
	 * @param data
	 *            The {@code InputStream} to pull the detached data from.
	 *
	 * @throws IOException
	 *             If an error occurs reading from the stream.
	 * @throws NoSuchAlgorithmException
	 *             Thrown when the signer info's Digest Algorithm isn't
	 *             available.
	 */
	public void setDetachedData(InputStream data)
			throws NoSuchAlgorithmException, IOException {
		// Null data is rejected before the detached check is made.
		if (data == null) {
			throw new IllegalArgumentException(
					"SignedCmsInputStream.setDetachedData(InputStream) - InputStream is null.");
		}
		// Detached data may only be supplied when the message carries no content of its own.
		if (!isSignatureDetached()) {
			throw new IllegalStateException();
		}

		InputStream dataIn = data;

		Collection digesters = new ArrayList();
		// Each digest algorithm wraps the stream built so far, so one pass over the data updates
		// every digester. For example, two algorithms give two nested DigestInputStreams.
		for (Object o : this.signedData.getDigestAlgorithmOids()) {
			Oid oid = (Oid) o;
			// The OID is mapped to a JCA algorithm name. NoSuchAlgorithmException propagates if
			// the provider lacks that algorithm.
			MessageDigest d = MessageDigest.getInstance(Oids.getJCAMapping(oid), Providers.getCsiProvider());
			digesters.add(d);
			dataIn = new DigestInputStream(dataIn, d);
		}

		byte[] buf = new byte[1024];
		int len;
		// The data is read to the end only to drive the digests; the bytes are discarded. The data
		// stream is not closed here. With no digest algorithms, the data is still read through
		// unchanged.
		while ((len = dataIn.read(buf)) != -1) {
			// Do nothing.
		}

		// The digesters are handed over only after the whole input has been read, so they hold the
		// digest of all the data.
		setDetachedDigesters(digesters);
	}

	/**
	 * Verifies the signatures on this signed data against the given
	 * Collection of CsiCertificates.
	 *
	 * @param col
	 *            The Collection of CsiCertificates to be applied to this signed
	 *            data.
	 * @return The {@link CsiCertificate} used to verify the data.
	 * @throws IOException
	 *             If the verification process threw an IOException.
	 */
	public CsiCertificate verify(CertificateCollection col) throws IOException {
		// The caller must have read all of the content, or set the detached data, before calling
		// this.
		return this.signedData.verify(col);
	}

	/**
	 * If the given CsiCertificate signed this data, was this signature
	 * intended to be used for non-repudiation.
	 *
	 * @param cert
	 *            The CsiCertificate to check.
	 * @return True if the signature on the data was signed by this certificate
	 *         and it is to be used for non-repudiation.
	 */
	public boolean isNonRepudiationSigned(CsiCertificate cert) {
		// A null certificate, a certificate lookup failure, or a certificate with no matching
		// signer all answer false rather than throw.
		if (cert == null) return false;
		SignerInfo si;
		try {
			si = this.getSignerInfo(cert);
		} catch (CertificateException e) {
			return false;
		}
		if (si != null) {
			// When the signer carries CsiInformation, that decides the answer.
			CsiInformation ci = si.getCsiInformation();
			if (ci != null) {
				return ci.wasNonRepudiationSigned();
			} else {
				// Without CsiInformation, the certificate must allow non-repudiation signing and
				// not allow authentication signing.
				return (cert.canDoNonRepudiationSigning() && !cert
						.canDoAuthenticationSigning());
			}
		} else {
			return false;
		}

	}

	/**
	 * Get accessor for the version for this stream.
	 *
	 * @return The version for this stream.
	 */
	public int getVersion() {
		return this.signedData.getVersion();
	}

	/**
	 * Get accessor for the Content Type.
	 *
	 * @return The Content Type.
	 */
	public Pkcs7DataOid getContentType() {
		return this.signedData.getContentType();
	}

	/**
	 * Get accessor for the Certificates. This should not be confused withs the
	 * Certificate that signed this message but instead the Certificates that is
	 * being transported along with this message.
	 *
	 * @return The Certificates contained in this signed data.
	 */
	public CertificateCollection getCertificates() {
		return this.signedData.getCertificates();
	}

	/**
	 * Get accessor for the CRLs in this stream.
	 *
	 * @return The CRLs in this stream.
	 */
	public Collection getCRLs() {
		// TODO : convert to CsiCRL
		return this.signedData.getCrls();
	}

	/**
	 * Returns the digest algorithm contained inside the stream.
	 *
	 * @return the digest algorithm contained inside the stream.
	 */

	public DigestOid getDigestAlgorithm() {
		//Only return the first one.
		return DigestOid.getInstance((Oid) new LinkedList(this.signedData.getDigestAlgorithmOids()).get(0));
	}

	/**
	 * Returns the signer info associated with the given certificate if the
	 * certificate exists in the CMS container.
	 *
	 * @param CsiCertificate
	 *            the certificate of the signer to search for.
	 */

	public SignerInfo getSignerInfo(CsiCertificate CsiCertificate)
			throws java.security.cert.CertificateException {
		// The search covers only the signer infos in this message.
		return this.signedData.getSignerInfos().findSignerInfo(CsiCertificate);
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
