package au.gov.briravik.clapi.packaging.smime;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.SignedInputStream;
import au.gov.briravik.clapi.packaging.cms.full.SignerInfo;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.common.utils.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class provides an InputStream that can read and verify
 * multipart/signed data.
 */
public class MultipartSignedInputStream extends SignedInputStream
{
	/**
	 * interludeCalled turns true once the first (content) part ends. After that, reads return -1,
	 * and unless cancelled is set, signedStream holds the parsed signature part.
	 */
	private InputStream originalStream = null;
	private BoundaryInputStream boundaryStream = null;
	private DigestInputStream digestStream = null;
	private MessageDigest digester = null;
	private SignedSMimeInputStream signedStream = null;
	private boolean cancelled = false;
	private boolean interludeCalled = false;

	/**
	 * Constructs a new MultipartSignedInputStream.
	 *
	 * @param headers the S/MIME headers for the message.
	 * @param input   the <code>InputStream</code> to extract the clear signed data from.
	 * @throws IOException if a problem occurs decoding or reading the stream.
	 */
	public MultipartSignedInputStream(SMimeHeaders headers, InputStream input)
		throws IOException
	{
		if (headers == null)
		{
			throw new IllegalArgumentException("MultipartSignedInputStream(SMimeHeaders, " +
				"InputStream) : SMimeHeaders is null.");
		}

		if (input == null)
		{
			throw new IllegalArgumentException("MultipartSignedInputStream(SMimeHeaders, " +
				"InputStream) : InputStream is null.");
		}

		originalStream = input;

		// Only multipart/signed is taken; unlike EnvelopedSMimeInputStream, UNKNOWN is refused.
		if (headers.getMessageType() != SMimeHeaders.MULTIPART)
		{
			throw new IllegalArgumentException("MultipartSignedInputStream(SMimeHeaders, " +
				"InputStream) : This is not a multipart signed S/MIME message.");
		}

		// Get boundary
		boundaryStream = new BoundaryInputStream(originalStream, headers.getValue("boundary"));

		// Create the digester:
		String micalg = headers.getValue("micalg");
		// micalg names the content digest. It must be known up front, since the digest is computed
		// as the content streams past, before the signature part is reached.
		if (micalg == null)
		{
			throw new PackagingException("MultipartSignedInputStream(SMimeHeaders,InputStream) : " +
				"Invalid multipart/signed message. Does not contain a 'micalg' header.");
		}
		// Maps the micalg header name to its OID.
		Oid digId = Oids.getOIDMapping(micalg);
		try
		{
			digester = DigestOid.getInstance(digId).getDigester();
		}
		catch (GeneralSecurityException e)
		{
			Logs.log(CsiLogCategory.GENERAL, digId + "Not a supported algorithm");
			// An unsupported algorithm is logged, then reported with the cause's message only, not
			// the cause itself.
			throw new IllegalArgumentException(e.getMessage());
		}

		// Every byte handed to the caller passes through digester. The digest therefore covers
		// exactly the bytes boundaryStream yields for the first part.
		digestStream = new DigestInputStream(boundaryStream, digester);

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
		// Once the content part has ended, further reads return -1 without touching digestStream
		// again.
		if (interludeCalled)
		{
			return -1;
		}

		int c = digestStream.read();

		// Reaching the end of the content part triggers parsing of the signature part. verify and
		// the getters therefore work only after a read has returned -1.
		if (c == -1)
		{
			interlude();
		}

		return c;
	}

	/**
	 * Reads the data from the stream.
	 *
	 * @param b   the array to store the decoded data.
	 * @param off the offset to begin storing data.
	 * @param len the maximum number of bytes to read.
	 * @return the actual number of bytes read.
	 * @throws IOException if a problem occurs reading or decoding the stream.
	 */
	public int read(byte b[], int off, int len)
		throws IOException
	{
		if (interludeCalled)
		{
			return -1;
		}

		int read = digestStream.read(b, off, len);

		// Same rule as the single-byte read: -1 from the content part starts the interlude.
		if (read == -1)
		{
			interlude();
		}

		return read;
	}

	/**
	 * Closes the stream.
	 *
	 * @throws IOException if a problem occurs closing the stream.
	 */
	public void close()
		throws IOException
	{
		// signedStream stays null if the content was never read to the end or the stream was
		// cancelled; then nothing is closed, including originalStream.
		if (signedStream != null)
		{
			signedStream.close();
		}

		return;
	}

	/**
	 * Called once the signed content has been read: parses the signature part
	 * and hands it the digester of the content.
	 */
	private void interlude()
		throws IOException
	{
		if (!interludeCalled)
		{
			// Set first, so the signature part is handled at most once even if reads keep
			// returning -1.
			interludeCalled = true;

			// Reset before reuse; the same boundaryStream then supplies the signature part, first
			// its headers and then its body.
			boundaryStream.reset();

			// When cancelled, the signature part is left unread and signedStream stays null, so
			// verify and the getters throw IllegalStateException.
			if (!cancelled)
			{
				// Read headers
				SMimeHeaders headers = new SMimeHeaders(boundaryStream);
				// The signature part normally has no smime-type, so its headers count as UNKNOWN,
				// which SignedSMimeInputStream accepts.
				signedStream = new SignedSMimeInputStream(headers, boundaryStream);
				// Only the digester fed while reading is supplied, so the signature is checked
				// against exactly the bytes the caller read.
				Collection digesters = new ArrayList();
				digesters.add(digester);
				signedStream.setDetachedDigesters(digesters);
			}
		}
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
		// The signature part only exists after the content has been read to the end.
		if (signedStream == null)
		{
			throw new IllegalStateException("MultipartSignedInputStream.getVersion() : " +
				"You must read all the data from the stream before trying to verify " +
				"the signature.");
		}

		return signedStream.verify(certs);
	}

	/**
	 * Returns the version number of the signed data content.
	 *
	 * @return the version number of the signed data content.
	 */
	public int getVersion()
	{
		if (signedStream == null)
		{
			throw new IllegalStateException("MultipartSignedInputStream.getVersion() : You " +
				"must read all the data from the stream before trying to get the version.");
		}

		return signedStream.getVersion();
	}

	/**
	 * Returns the content type of the message data.
	 *
	 * @return the content type of the message data.
	 */
	public Pkcs7DataOid getContentType()
	{
		if (signedStream == null)
		{
			throw new IllegalStateException("MultipartSignedInputStream.getVersion() : " +
				"You must read all the data from the stream before trying to get the data " +
				"content type.");
		}

		return signedStream.getContentType();
	}

	/**
	 * Returns the list of certificates carried in the stream (if any).
	 *
	 * @return the list of certificates as a <code>CertificateCollection</code>.
	 */
	public CertificateCollection getCertificates()
	{
		if (signedStream == null)
		{
			throw new IllegalStateException("MultipartSignedInputStream.getCertificates() : You " +
				"must read all the data from the stream before trying to get the certificates " +
				"contained in the message.");
		}

		return signedStream.getCertificates();
	}

	/**
	 * Returns the list of CRLs carried in the stream (if any).
	 *
	 * @return the list of CRLs as a <code>Collection</code>.
	 */
	public Collection getCRLs()
	{
		if (signedStream == null)
		{
			throw new IllegalStateException("MultipartSignedInputStream.getCRLs() : You must " +
				"read all the data from the stream before trying to get the CRLs contained in the " +
				"message.");
		}


		return signedStream.getCRLs();
	}

	/**
	 * Returns the digest algorithms specified in the stream.
	 *
	 * @return the digest algorithms specified in the stream.
	 */
	public DigestOid getDigestAlgorithm()
	{
		if (signedStream == null)
		{
			throw new IllegalStateException("MultipartSignedInputStream.getDigestAlgorithm() : " +
				"You must read all the data from the stream before trying to get the digest " +
				"algorithm.");
		}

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
		if (signedStream == null)
		{
			throw new IllegalStateException("MultipartSignedInputStream.getSignerInfo() : You " +
				"must read all the data from the stream before trying to get SignerInfo of the " +
				"verifier.");
		}

		return signedStream.getSignerInfo(cert);
	}

	/**
	 * The signature of a multipart/signed message is always detached.
	 */
	public boolean isSignatureDetached()
	{
		return true;
	}

	/**
	 * This method does nothing in this instance.
	 */
	public void setDetachedDigesters(Collection digesters)
	{
	}

	/**
	 * Cancels the reading from this stream; the signature part is then not parsed.
	 */
	public void setCancelled()
	{
		cancelled = true;
	}

	/**
	 * Needs the content read to the end first, like the other getters; signedStream is null until
	 * then.
	 */
	public boolean isNonRepudiationSigned(CsiCertificate signerCert)
	{
		return signedStream.isNonRepudiationSigned(signerCert);
	}
}
