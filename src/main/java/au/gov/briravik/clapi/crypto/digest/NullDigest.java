package au.gov.briravik.clapi.crypto.digest;

import au.gov.briravik.common.ByteArray;

import java.security.MessageDigestSpi;

/**
 * A pass through message digest implementation. With this implementation
 * you get back exactly what you passed in when the digest method is invoked.
 */
public final class NullDigest extends MessageDigestSpi 	{
	/** The input. */
	private ByteArray buffer;

	/**
	 * Constructor.
	 */
	public NullDigest()	{
		//
		// Create an input buffer
		//
		this.buffer = new ByteArray();
	}

	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineUpdate(byte)
	 */
	@Override
	protected void engineUpdate(byte input) 	{
		// Single bytes are kept in order, so the digest is the exact concatenation of every update
		// since the last reset.
		buffer.append(input);
	}

	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineUpdate(byte[], int, int)
	 */
	@Override
	protected void engineUpdate(byte[] input, int offset, int length) 	{
		// A null array is rejected before the buffer is touched, so earlier input stays intact
		// after the exception.
		if (input == null) {
			throw new IllegalArgumentException("NullDigest.engineUpdate(byte[], int, int) - The supplied byte[] is null.");
		}
		buffer.append(input, offset, length);
	}
 
	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineDigest()
	 */
	@Override
	protected byte[] engineDigest() 	{
		// The result is as long as the input fed in since the last reset; with no updates it is
		// empty.
		byte[] digest = buffer.getDefensiveBytes();
		// The engine is reset after a digest, as MessageDigestSpi requires.
		buffer.reset();
		return digest;
	}
	
	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineReset()
	 */
	@Override
	protected void engineReset() 	{
		buffer.reset();
	}
}
