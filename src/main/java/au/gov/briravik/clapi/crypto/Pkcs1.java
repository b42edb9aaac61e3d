package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.prng.CsiSecureRandom;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Logs;

import java.math.BigInteger;

import javax.crypto.BadPaddingException;

/*
Pkcs1 is a utility class for building and parsing PKCS#1 padded blocks.
*/
final class Pkcs1
{

	// Objects of this class are non-instantiable.
	private Pkcs1()
	{
	}
	
	// Constants representing the digest identifier bytes of the ASN.1 structure.
	private static byte[] SHA1_PKCS1_ID = new byte[] { 
		(byte) 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03,
		0x02, 0x1A, 0x05, 0x00, 0x04, 0x14
		};
	/**
	 * Like the constant above, each prefix is the fixed header that goes in front of one
	 * algorithm's digest; createPkcs1SignatureData appends the digest bytes after it.
	 */
	private static byte[] MD5_PKCS1_ID = new byte[] { 	
		(byte) 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08,
		(byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10
		};		
	private static byte[] SHA256_PKCS1_ID = new byte[] { 	
		(byte) 0x30, 
		(byte) 0x31, // length changes to 0x31
		(byte) 0x30, 
		(byte) 0x0D,
		(byte) 0x06, 
		(byte) 0x09,
		(byte) 0x60,
		(byte) 0x86,
		(byte) 0x48,
		(byte) 0x01,
		(byte) 0x65,
		(byte) 0x03,
		(byte) 0x04,
		(byte) 0x02,
		(byte) 0x01,
		(byte) 0x05,
		(byte) 0x00,
		(byte) 0x04,
		(byte) 0x20 // length changes to 0x20
		};	
	
	/**
	 * Generates a padded byte stream that contains the pkcs#1 block type 01 
	 * packet for encrypted digests.  
	 * One would generally supply a sha1 or MD5 digest algorithm to this method.
	 * @param digest			a ByteArray containing the message digest to sign
	 * @param totalLength		the total number of bytes that are needed when 
	 *							inserting the result of this method into an 
	 *							RSA encryption transformation (the maximum 
	 *							allowable message length is this number less 11)
	 * @return					a ByteArray containing the padded pkcs#1 block
	 */
	static ByteArray makePKCS1ForSignature(DigestOid oid, 
			ByteArray digest, int totalLength)
	{
		byte[] data = createPkcs1SignatureData(oid, digest);
		// Block type 1 pads with 0xFF bytes.
		return createPkcs1Packet(01, data, totalLength);
	}

	/**
	 * Generates a padded byte stream that contains the pkcs#1 block type 02 
	 * packet for encrypted data.  
	 * @param key		a byte array containing the data to encrypt
	 * @param totalLength		the total number of bytes that are needed when 
	 *							inserting the result of this method into an 
	 *							RSA encryption transformation (the maximum 
	 *							allowable message length is this number less 11)
	 * @return					a ByteArray containing the padded pkcs#1 block
	 */
	static ByteArray makePKCS1ForEncryption(byte[] key, int totalLength)
	{
		// Block type 2 pads with random bytes that are never zero.
		return createPkcs1Packet(02, key, totalLength);
	}
	
	/**
	 * Wraps the supplied data with a pkcs1 padding packet using the generation
	 * of random (but non-zero) bytes to generate the block type 2 padding bytes.
	 * @param blockType		specifies whether the packet is to be created with
	 *						block type 0, 1 or 2
	 * @param data			the data that will be used as the body in the packet
	 * @param totalLength		the intended length of the resulting packet
	 * @return				block type 0, 1 or 2 pkcs1 packet
	 */
	private static ByteArray createPkcs1Packet(int blockType, byte[] data, 
			int totalLength)
	{
		CsiSecureRandom rng = null;
		String msg = null;
		int index;
		// The first byte stays 0x00; the block type follows it.
		int pointer = 1;
		
		// A new array is zero-filled, so the leading byte and the separator before the data stay
		// 0x00 without being written.
		byte[] pkcs1Packet = new byte[totalLength];
		
		// Three bytes are reserved: the leading 0x00, the block type and the 0x00 separator. A
		// 128-byte packet with 35 bytes of data leaves 90 padding bytes; fewer than 8 is rejected.
		int paddingLength = totalLength - 1 - 1 - 1 - data.length;
		if (paddingLength < 8)
		{
			msg = "The PKCS#1 packet length is too short. The standard states " +
					"that the PKCS#1 padding must be at least 8 bytes long " +
					"but there is only room for " + paddingLength + " bytes.";
			throw new IllegalArgumentException(msg);
		}
		
		pkcs1Packet[pointer++] = (byte) blockType;
		
		switch (blockType)
		{
		// Type 0 leaves the padding as zeros. Extraction then starts at the first non-zero byte,
		// so the data must not begin with 0x00.
		case BLOCK_TYPE_WITH_00_PADDING:						// type 0
			break;
		case BLOCK_TYPE_WITH_FF_PADDING:						// type 1
			// Fill the padding
			for (int i=0; i<paddingLength; i++)
			{
				pkcs1Packet[pointer++] = (byte) 0xFF;
			}
			break;
		case BLOCK_TYPE_WITH_RANDOM_PADDING:				// type 2
			rng = new CsiSecureRandom();
			byte[] nonZeroRandom = new byte[1];
			for (int i=0; i<paddingLength; i++)
			{
				// A zero is drawn again because a 0x00 in the padding would be read as the
				// separator.
				do
				{
					rng.nextBytes(nonZeroRandom);
				}
				while (nonZeroRandom[0] == 0);
				pkcs1Packet[pointer++] = nonZeroRandom[0];
			}
			break;
		default:													// any other type
			throw new IllegalArgumentException("Invalid block type. Block type was " + blockType + ".");
		}
		
		// The data is right-aligned, so it ends exactly at totalLength and the zero byte just
		// before it acts as the separator.
		index = totalLength - data.length;
		System.arraycopy(data, 0, pkcs1Packet, index, data.length);
		return new ByteArray(pkcs1Packet);
	}
	
	private static final int BLOCK_TYPE_WITH_00_PADDING = 0;
	private static final int BLOCK_TYPE_WITH_FF_PADDING = 1;
	private static final int BLOCK_TYPE_WITH_RANDOM_PADDING = 2;
	
	/**
	 * toByteArray drops leading zero bytes, so a block 00 02 ... comes back as 02 .... Shifting by
	 * one restores the leading zero and puts the block type back at index 1.
	 */
	static byte[] extractDataFromPkcs1(BigInteger bi) throws BadPaddingException
	{
		// Create a byte array that represents the supplied BigInteger
		
		String msg = null;
		CsiSecureRandom rng = null;
		
		// Get the byte array of the big integer. Just ensure that the first byte 
		// doesn't have the sign bit set, otherwise this method won't work as 
		// expected.
		byte[] pkcs1Packet = bi.toByteArray();
		
		// Insert a 0x00 byte into the front of buffer to make it resemble the
		// encrypted buffer.
		byte[] encBuffer = new byte[pkcs1Packet.length + 1];
		System.arraycopy(pkcs1Packet, 0, encBuffer, 1, pkcs1Packet.length);
		
		return extractDataFromPkcs1(encBuffer);
	}
	
	/**
	 * With the null digest, data longer than 20 bytes is returned unwrapped. Otherwise the prefix
	 * is chosen by matching the data length to a digest length, and data that matches none is
	 * rejected.
	 */
	static byte[] createPkcs1SignatureData(DigestOid oid, ByteArray data)
	{
		// Data longer than 20 bytes given with the null digest is used as it is.
		if (oid.equals(Oids.nullDigest) && (data.length() > 20))
		{
			return data.getBytes();
		}
		
		byte[] result;
		if (oid.equals(Oids.sha1) || (oid.equals(Oids.nullDigest) 
				&& (data.length() == Oids.sha1.getDigestLength()))) 
		{
			result = SHA1_PKCS1_ID;
		}
		else if (oid.equals(Oids.md5) || (oid.equals(Oids.nullDigest) 
				&& (data.length() == Oids.md5.getDigestLength()))) 
		{
			result = MD5_PKCS1_ID;
		}
		else if (oid.equals(Oids.sha256) || (oid.equals(Oids.nullDigest)
				&& (data.length() == Oids.sha256.getDigestLength()))) 
		{
			result = SHA256_PKCS1_ID;
		}
		else
		{
			throw new IllegalArgumentException("The digest algorithm identifier is " +
				"not supported by this method.");
		}
		
		// Append the digest to the identifier before returning the result
		ByteArray encBuffer = new ByteArray(result);
		encBuffer.append(data);
		return encBuffer.getBytes();
	}
	
	static byte[] extractDataFromPkcs1(byte[] pkcs1Packet) throws BadPaddingException
	{
		String msg;
		
		int cursor = 0;
		// Fewer than 3 bytes cannot hold the leading byte, the block type and a separator.
		if (pkcs1Packet.length < 3)
		{
			msg = "The PKCS#1 packet was too short. The length of the packet was " + pkcs1Packet.length;
			Logs.log( CsiLogCategory.CRYPTO,  msg);
			throw new BadPaddingException(msg);
		}
		
		// The block type follows the leading zero byte
		cursor = 0;
		byte blockType = pkcs1Packet[1];
		int index = 2;
		switch(blockType)
		{
		// Block Type 0
		case 0x00:
			byte currentSignBit = 0;
			// All bytes are identically 0x00, up until a byte is found that is not 0x00 (its the data byte).
			while (true)
			{
				// Type 0 has no separator: the data starts at the first non-zero byte, so any
				// leading zero bytes in the data are lost.
				currentSignBit = pkcs1Packet[index];
				if (currentSignBit != (byte) 0x00)
				{
					cursor = index;
					break;
				}
				index++;
				if (index == pkcs1Packet.length)
				{
					msg = "The PKCS#1 packet contains no data byte after the padding.";
					Logs.log( CsiLogCategory.CRYPTO,  msg);
					throw new BadPaddingException(msg);
				}
			}				
			break;
		// Block Types 1 and 2
		case 0x01:
			// Scan through the buffer until we reach a 0x00 byte.
			while (pkcs1Packet[index] != (byte) 0x00)
			{
				index++;
				if (index == pkcs1Packet.length)
				{
					msg = "The PKCS#1 packet contains no zero separator byte.";
					Logs.log( CsiLogCategory.CRYPTO,  msg);
					throw new BadPaddingException(msg);
				}
			}
			// Once we reach the 0x00 byte, the next byte marks the beginning of the 
			// data.
			cursor = index + 1;
			break;
		// Handled the same way as type 1: the padding ends at the first zero byte.
		case 0x02:
			// Scan through the buffer until we reach a 0x00 byte.
			while (pkcs1Packet[index] != (byte) 0x00)
			{
				index++;
				if (index == pkcs1Packet.length)
				{
					msg = "The PKCS#1 packet contains no zero separator byte.";
					Logs.log( CsiLogCategory.CRYPTO,  msg);
					throw new BadPaddingException(msg);
				}
			}
			// Once we reach the 0x00 byte, the next byte marks the beginning of the 
			// data.
			cursor = index + 1;
			break;
		default:
			msg = "The pkcs#1 block passed to this method contains an invalid block type. " +
					"The invalid block type was " + blockType + ".";
			Logs.log( CsiLogCategory.CRYPTO,  msg);
			throw new BadPaddingException(msg);
		}
		
		// Subtract the index from the length of the array to work out how much room
		// we need for the result.
		byte[] result = new byte[pkcs1Packet.length - cursor];
		System.arraycopy(pkcs1Packet, cursor, result, 0, result.length);
		return result;
	}
}
