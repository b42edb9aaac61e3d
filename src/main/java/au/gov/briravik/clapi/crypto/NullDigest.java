/*
 * Message digest engine whose output is the input itself: every update appends to a buffer, and
 * engineDigest returns all bytes gathered since the last reset and then empties the buffer for the
 * next message.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.ByteArray;

import java.security.MessageDigestSpi;

public class NullDigest extends MessageDigestSpi 
{
	private ByteArray pseudoDigest;

	public NullDigest()
	{
		super();
		pseudoDigest = new ByteArray();
	}

	protected void engineUpdate(byte input) 
	{
		pseudoDigest.append(input);
	}

	protected void engineUpdate(byte[] input, int offset, int length) 
	{
		pseudoDigest.append(input, offset, length);
	}

	protected byte[] engineDigest() 
	{
		// The bytes are taken before the reset below, which empties the buffer.
		byte[] result = pseudoDigest.getDefensiveBytes();
		engineReset();
		return result;
	}

	protected void engineReset() 
	{
		pseudoDigest.reset();
	}
}
