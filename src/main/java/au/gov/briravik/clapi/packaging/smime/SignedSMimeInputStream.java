package au.gov.briravik.clapi.packaging.smime;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.SignedInputStream;
import au.gov.briravik.clapi.packaging.cms.SignedCmsInputStream;
import au.gov.briravik.clapi.packaging.cms.full.SignerInfo;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.common.utils.base64.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collection;

/**
 * This class allows for the reading and verification of signed S/MIME messages carried with
 * the <code>application/pkcs7-mime (signed-data)</code> or <code>application/pkcs7-signature</code>
 * MIME type.
 * <p/>
 */
public class SignedSMimeInputStream extends SignedInputStream
{
	/**
	 * The <code>SignedCmsInputStream</code> for the base64 encoded S/MIME message.
	 */
	private SignedCmsInputStream signedStream = null;

	/**
	 * Flag to indicate whether the underlying Signed Message has it's signature detached.
	 */
	private boolean isSignatureDetached = false;

	/**
	 * Taken from the smime-type header only, not from the CMS content.
	 */
	private boolean isCertsOnly = false;

	/**
	 * Constructs a new SignedSMimeInputStream.  This stream will carry signed S/MIME messages
	 * carried with the <code>application/pkcs7-mime</code>
	 * or <code>application/pkcs7-signature</code> MIME type.
	 *
	 * @param headers the S/MIME headers for the message.
	 * @param input   the <code>InputStream</code> to extract the signed data from.
	 * @throws IOException if a problem occurs decoding or reading the stream.
	 */
	public SignedSMimeInputStream(SMimeHeaders headers, InputStream input)
		throws IOException
	{
		if (headers == null)
		{
			throw new IllegalArgumentException("SignedSMimeInputStream(SMimeHeaders, " +
				"InputStream) : SMimeHeaders is null.");
		}

		if (input == null)
		{
			throw new IllegalArgumentException("SignedSMimeInputStream(SMimeHeaders, " +
				"InputStream) : InputStream is null.");
		}

		// Accepts SIGNED, CERTS_ONLY and UNKNOWN. UNKNOWN covers the signature part of
		// multipart/signed, whose headers normally carry no smime-type.
		if ((headers.getMessageType() != SMimeHeaders.ENVELOPED) &&
			(headers.getMessageType() != SMimeHeaders.MULTIPART))
		{
			// Ensure InputStream is buffered.
			InputStream input2 = input;
			if (!(input instanceof BufferedInputStream))
			{
				input2 = new BufferedInputStream(input);
			}

			// Construct new SignedCmsInputStream().
			signedStream = new SignedCmsInputStream(new Base64InputStream(input2));

			// Find whether stream is detached or not.
			isSignatureDetached = signedStream.isSignatureDetached();

			// Check for certs-only
			isCertsOnly = (headers.getMessageType() == SMimeHeaders.CERTS_ONLY);
		}
		else
		{
			// Uses the category-less constructor, so this is logged as GENERAL.
			throw new PackagingException("SignedSMimeInputStream(SMimeHeaders, InputStream) : " +
				"This is not a signed S/MIME message.");
		}

		return;
	}


	/**
	 * Reads the next byte of data from the stream.
	 *
	 * @return the next byte of the data. -1 if we have finished reading the stream.
	 * @throws IOException if a problem occurs reading or decoding the stream.
	 */
	public int read()
		throws IOException
	{
		return signedStream.read();
	}

	/**
	 * Reads the data from the stream.
	 *
	 * @param b   the array to store the data.
	 * @param off the offset to begin storing data.
	 * @param len the maximum number of bytes to read.
	 * @return the actual number of bytes read.
	 * @throws IOException if a problem occurs reading or decoding the stream.
	 */
	public int read(byte b[], int off, int len)
		throws IOException
	{
		return signedStream.read(b, off, len);
	}

	/**
	 * Closes the stream.
	 *
	 * @throws IOException if a problem occurs closing the stream.
	 */
	public void close()
		throws IOException
	{
		// signedStream is always set once construction succeeds, so no null check is needed.
		signedStream.close();

		return;
	}

	/**
	 * Verifies the signature on the stream against the supplied collection of certificates.
	 *
	 * @param certs the CertificateCollection used to check signatures.
	 * @return the certificate that verified the signature.
	 * @throws IOException if a problem occurs verifying the signatures.
	 */
	public CsiCertificate verify(CertificateCollection certs)
		throws IOException
	{
		return signedStream.verify(certs);
	}

	/**
	 * Returns the version number of the signed data content.
	 *
	 * @return the version number of the signed data content.
	 */
	public int getVersion()
	{
		return signedStream.getVersion();
	}

	/**
	 * Returns the content type of the message data.
	 *
	 * @return the content type of the message data.
	 */
	public Pkcs7DataOid getContentType()
	{
		return signedStream.getContentType();
	}

	/**
	 * Returns the list of certificates carried in the stream (if any).
	 *
	 * @return the list of certificates as a <code>CertificateCollection</code>.
	 */
	public CertificateCollection getCertificates()
	{
		return signedStream.getCertificates();
	}

	/**
	 * Returns the list of CRLs carried in the stream (if any).
	 *
	 * @return the list of CRLs as a <code>Collection</code>.
	 */
	public Collection getCRLs()
	{
		return signedStream.getCRLs();
	}

	/**
	 * Returns the digest algorithms specified in the stream.
	 *
	 * @return the digest algorithms specified in the stream.
	 */
	public DigestOid getDigestAlgorithm()
	{
		return signedStream.getDigestAlgorithm();
	}

	/**
	 * Returns the SignerInfo for the given certificate.
	 *
	 * @param cert the certificate.
	 * @return the SignerInfo.
	 * @throws CertificateException if a problem occurs with the certificate.
	 */
	public SignerInfo getSignerInfo(CsiCertificate cert)
		throws CertificateException
	{
		return signedStream.getSignerInfo(cert);
	}


	/**
	 * Returns true if the signature is detached.
	 *
	 * @return true if the signature is detached.
	 */
	public boolean isSignatureDetached()
	{
		return isSignatureDetached;
	}

	public boolean isCertsOnly()
	{
		return isCertsOnly;
	}

	/**
	 * Sets the digesters of the detached data. This should be done before
	 * attempting to call the verify() method.
	 *
	 * @param digests the digesters.
	 */
	public void setDetachedDigesters(Collection digests)
	{
		// For a detached signature, the content digests must be set before verify.
		// MultipartSignedInputStream passes its content digester here.
		signedStream.setDetachedDigesters(digests);
		return;
	}

	/**
	 * Sets the detached data.
	 *
	 * @param detachedData the input stream containing the signed data.
	 * @throws NoSuchAlgorithmException if a digest algorithm is not available.
	 * @throws IOException              if a problem occurs setting the detached data.
	 */
	public void setDetachedData(InputStream detachedData)
		throws NoSuchAlgorithmException, IOException
	{
		// The other way to supply detached content: the stream itself rather than ready-made
		// digesters.
		signedStream.setDetachedData(detachedData);
		return;
	}

	/**
	 * Cancels the reading from this stream.
	 */
	public void setCancelled()
	{
		signedStream.setCancelled();
	}

	public boolean isNonRepudiationSigned(CsiCertificate signerCert)
	{
		return signedStream.isNonRepudiationSigned(signerCert);
	}
}
