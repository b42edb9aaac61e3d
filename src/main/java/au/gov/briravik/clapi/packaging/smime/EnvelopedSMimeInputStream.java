package au.gov.briravik.clapi.packaging.smime;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.CipherInfoInputStream;
import au.gov.briravik.clapi.packaging.cms.EnvelopedCmsInputStream;
import au.gov.briravik.clapi.packaging.cms.full.OriginatorInfo;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.common.utils.base64.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.SecretKey;

/**
 * <p>
 * This class provides an <code>InputStream</code> that can decrypt S/MIME enveloped
 * data (S/MIME messages of type <code>application/pkcs7-mime</code>.
 * The specified <code>CertificateCollection</code> is used to decrypt the message.
 * </p>
 */
public class EnvelopedSMimeInputStream extends CipherInfoInputStream
{
	/**
	 * Set once by the constructor. Reading, closing, cancelling and every getter delegate to it,
	 * so whether a getter is valid before the data is read is decided there.
	 */
	private EnvelopedCmsInputStream envelopedStream = null;
	private Base64InputStream decoderStream = null;

	/**
	 * Creates a new EnvelopedSMimeInputStream with the given parameters.
	 *
	 * @param headers the S/MIME headers for the message.
	 * @param input   the <code>InputStream</code> to extract the enveloped data from.
	 * @param coll    the <code>CertificateCollection</code> containing all the private
	 *                keys to decrypt the message.
	 * @throws IOException if a problem occurs decoding or reading the stream.
	 */
	public EnvelopedSMimeInputStream(SMimeHeaders headers, InputStream input,
		CertificateCollection coll)
		throws IOException
	{
		if (headers == null)
		{
			throw new IllegalArgumentException("EnvelopedCmsInputStream(SMimeHeaders," +
				"InputStream,Collection) : SMimeHeaders is null.");
		}

		if (input == null)
		{
			throw new IllegalArgumentException("EnvelopedCmsInputStream(SMimeHeaders," +
				"InputStream,Collection) : InputStream is null.");
		}

		if (coll == null)
		{
			throw new IllegalArgumentException("EnvelopedCmsInputStream(SMimeHeaders," +
				"InputStream,Collection) : CertificateCollection is null.");
		}

		// A collection with no entries cannot hold a private key for any recipient, so it is
		// refused before any byte of input is read.
		if (coll.isEmpty())
		{
			throw new IllegalArgumentException("EnvelopedCmsInputStream(SMimeHeaders," +
				"InputStream,Collection) : CertificateCollection is empty.");
		}

		// UNKNOWN is accepted as well as ENVELOPED, because headers with no or an unrecognised
		// smime-type may still carry enveloped data. Only messages recognised as another type are
		// refused here; a wrong payload then fails inside the CMS parser.
		if ((headers.getMessageType() != SMimeHeaders.ENVELOPED) && (headers.getMessageType() != SMimeHeaders.UNKNOWN))
		{
			throw new PackagingException(CsiLogCategory.PACKAGING, "This is not an enveloped " +
				"S/MIME message.");
		}

		// Ensure InputStream is buffered.
		InputStream input2 = input;
		// An existing BufferedInputStream is reused rather than wrapped a second time.
		if (!(input instanceof BufferedInputStream))
		{
			input2 = new BufferedInputStream(input);
		}

		// The body after the headers is base64 transfer-encoded, so the CMS parser sees decoded
		// bytes. The headers must already have been read from input, as SMimeHeaders does.
		Base64InputStream b64InputStream = new Base64InputStream(input2);

		// Construct the EnvelopedCmsInputStream
		envelopedStream = new EnvelopedCmsInputStream(b64InputStream, coll);

		return;
	}

	/**
	 * Reads the decrypted data from the stream.
	 *
	 * @return the next byte of the decrypted data. -1 if we have finished reading the stream.
	 * @throws IOException if a problem occurs reading or decrypting the stream.
	 */
	public int read()
		throws IOException
	{
		// Each byte returned is decrypted content, not the base64 or CMS bytes of the stream.
		return envelopedStream.read();
	}



	/**
	 * Reads the decrypted data from the stream.
	 *
	 * @param b   the array to store the decrypted data.
	 * @param off the offset to begin storing data.
	 * @param len the maximum number of bytes to read.
	 * @return the actual number of bytes read.
	 * @throws IOException if a problem occurs reading or decrypting the stream.
	 */
	public int read(byte b[], int off, int len)
		throws IOException
	{
		return envelopedStream.read(b, off, len);
	}

	/**
	 * Closes the stream.
	 *
	 * @throws IOException if a problem occurs closing the stream.
	 */
	public void close()
		throws IOException
	{
		// Only the CMS stream is closed here; input is reached only through it.
		envelopedStream.close();
	}

	/**
	 * Returns the certificate used to decrypt the stream.
	 *
	 * @return the certificate used to decrypt the stream.
	 */
	public CsiCertificate getDecryptingCertificate()
	{
		return envelopedStream.getDecryptingCertificate();
	}

	/**
	 * Returns the version number of the enveloped data content.
	 *
	 * @return the version number of the enveloped data content.
	 */
	public int getVersion()
	{
		return envelopedStream.getVersion();
	}

	/**
	 * Returns the content type of the data that has been extracted from the stream.
	 *
	 * @return the content type of the message data.
	 */
	public Pkcs7DataOid getContentType()
	{
		return envelopedStream.getContentType();
	}

	/**
	 * Returns the encryption <code>AlgorithmIdentifier</code> specified by the
	 * message creator.
	 *
	 * @return the encryption <code>AlgorithmIdentifier</code>.
	 */
	public AlgorithmIdentifier getEncryptionAlgorithm()
	{
		return envelopedStream.getEncryptionAlgorithm();
	}

	/**
	 * Returns the <code>OriginatorInfo</code> object for the record.
	 *
	 * @return the OriginatorInfo for the record.
	 */
	public OriginatorInfo getOriginatorInfo()
	{
		return envelopedStream.getOriginatorInfo();
	}

	/**
	 * Returns all the unprotected attributes for the stream (if they exist).
	 *
	 * @return the unprotected attributes.
	 */
	public Attributes getUnprotectedAttributes()
	{
		return envelopedStream.getUnprotectedAttributes();
	}

	/**
	 * Returns the encapsulated Session Key.
	 *
	 * @return the session Key.
	 */
	public SecretKey getSecretKey()
	{
		// The content-encryption key as held by the CMS stream once a recipient's private key from
		// coll has unwrapped it.
		return envelopedStream.getSecretKey();
	}

	/**
	 * Cancels the reading from this stream.
	 */
	public void setCancelled()
	{
		// Forwarded unchanged; this class keeps no cancel state of its own.
		envelopedStream.setCancelled();
	}

	/**
	 * The content cipher as reported by the CMS stream.
	 */
	public Oid getCipherOid()
	{
		return envelopedStream.getCipherOid();
	}
}
