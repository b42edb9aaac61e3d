/*
 * Computes HMAC as a JCE MAC engine around one MessageDigest, which holds all of the running
 * state. engineInit turns the key into an inner pad and an outer pad of one block each, then
 * primes the digest with the inner pad. Updates feed the digest directly. engineDoFinal finishes
 * the inner hash, hashes the outer pad followed by that inner hash, and primes the digest again so
 * the same key can be reused.
 */
package au.gov.briravik.clapi.crypto.mac;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.Providers;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * HMAC (RFC 2104) over the CSI SHA-1 digest; subclasses supply other digests.
 */
public class HmacSha1 extends MacSpi
{
	private static final byte INNER_PAD = 0x36;
	private static final byte OUTER_PAD = 0x5C;

	private final MessageDigest m_digest;
	private final int m_blockLength;
	/**
	 * Both pads stay null until engineInit runs; until then engineReset only clears the digest.
	 */
	private byte[] m_innerPad = null;
	private byte[] m_outerPad = null;

	public HmacSha1()
	{
		this(Providers.getDigest(Oids.sha1), 64);
	}

	/**
	 * @param digest the digest the HMAC is built on.
	 * @param blockLength the block length of the digest in bytes.
	 */
	protected HmacSha1(MessageDigest digest, int blockLength)
	{
		m_digest = digest;
		m_blockLength = blockLength;
	}

	/**
	 * The MAC has the digest's output length, for example 20 bytes for SHA-1.
	 */
	protected int engineGetMacLength()
	{
		return m_digest.getDigestLength();
	}

	protected void engineInit(Key key, AlgorithmParameterSpec params)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (params != null)
		{
			throw new InvalidAlgorithmParameterException("HMAC takes no parameters.");
		}
		byte[] keyBytes = (key == null) ? null : key.getEncoded();
		if (keyBytes == null)
		{
			throw new InvalidKeyException("The HMAC key is null or has no encoding.");
		}

		/* Keys longer than a block are hashed first. */
		m_digest.reset();
		// For example, a 100-byte key with a 64-byte block is replaced by its 20-byte SHA-1 hash,
		// which is then zero-filled like any short key.
		if (keyBytes.length > m_blockLength)
		{
			keyBytes = m_digest.digest(keyBytes);
		}
		m_innerPad = new byte[m_blockLength];
		m_outerPad = new byte[m_blockLength];
		for (int i = 0; i < m_blockLength; i++)
		{
			// Bytes past the end of the key count as zero, so for a 20-byte key, pad bytes 20 to
			// 63 hold the bare pad constants.
			byte k = (i < keyBytes.length) ? keyBytes[i] : 0;
			m_innerPad[i] = (byte) (k ^ INNER_PAD);
			m_outerPad[i] = (byte) (k ^ OUTER_PAD);
		}
		engineReset();
	}

	protected void engineUpdate(byte input)
	{
		m_digest.update(input);
	}

	protected void engineUpdate(byte[] input, int offset, int len)
	{
		m_digest.update(input, offset, len);
	}

	protected byte[] engineDoFinal()
	{
		// digest() also resets the digest, so the outer hash starts empty.
		byte[] inner = m_digest.digest();
		m_digest.update(m_outerPad);
		m_digest.update(inner);
		byte[] result = m_digest.digest();
		// Priming the digest with the inner pad lets the next message start without calling init
		// again.
		engineReset();
		return result;
	}

	protected void engineReset()
	{
		m_digest.reset();
		if (m_innerPad != null)
		{
			m_digest.update(m_innerPad);
		}
	}
}
