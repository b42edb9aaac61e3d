package au.gov.briravik.clapi.crypto.digest;

import java.security.MessageDigestSpi;

/**
 * Base class for message digests that work on 64 byte blocks with
 * Merkle-Damgard padding: a single 0x80 byte, zeros, then the message
 * length in bits as a 64 bit number.
 */
abstract class BlockDigest extends MessageDigestSpi implements Cloneable {
	/** The block length in bytes. */
	private static final int BLOCK_LENGTH = 64;

	/** The length of the digest in bytes. */
	private final int digestLength;

	/** 1 if the message length is written big-endian, 0 if little-endian. */
	private final int byteOrder;

	/** The partial input block. */
	private final byte[] block;

	/** The number of bytes held in the partial block. */
	private int blockPos;

	/** The number of bytes digested since the last reset. */
	private long byteCount;

	/**
	 * Constructor. Subclasses must call initState() once their own state exists.
	 * @param digestLength The length of the digest in bytes.
	 * @param byteOrder 1 for a big-endian length (SHA), 0 for a little-endian length (MD5).
	 */
	protected BlockDigest(int digestLength, int byteOrder) {
		this.digestLength = digestLength;
		this.byteOrder = byteOrder;
		// The subclass state does not exist yet, so initState cannot be called from here.
		this.block = new byte[BLOCK_LENGTH];
	}

	/**
	 * Constructor.
	 * @param digest The BlockDigest instance to clone from.
	 * @throws CloneNotSupportedException
	 */
	protected BlockDigest(BlockDigest digest) throws CloneNotSupportedException {
		this.digestLength = digest.digestLength;
		this.byteOrder = digest.byteOrder;
		this.block = digest.block.clone();
		this.blockPos = digest.blockPos;
		this.byteCount = digest.byteCount;
	}

	/**
	 * Writes the digest state into the buffer.
	 */
	protected abstract void writeDigest(byte[] buffer, int offset);

	/**
	 * Sets the digest state to its initial values.
	 */
	protected abstract void initState();

	/**
	 * Processes one 64 byte block.
	 */
	protected abstract void compressBlock(byte[] buffer, int offset);

	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineGetDigestLength()
	 */
	@Override
	protected int engineGetDigestLength() {
		return digestLength;
	}

	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineUpdate(byte)
	 */
	@Override
	protected void engineUpdate(byte input) {
		// Only the caller's input is counted. Padding goes through engineUpdateBlock and is left
		// out of the length.
		byteCount++;
		engineUpdateBlock(input);
	}

	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineUpdate(byte[], int, int)
	 */
	@Override
	protected void engineUpdate(byte[] input, int offset, int length) {
		if (input == null) {
			throw new IllegalArgumentException("BlockDigest.engineUpdate(byte[], int, int) - The supplied byte[] is null.");
		}
		byteCount += length;
		// Fill a partial block first, then digest whole blocks straight from the input
		while (length > 0 && blockPos > 0) {
			engineUpdateBlock(input[offset++]);
			length--;
		}
		// Whole blocks are compressed straight from the input, which is only valid when no partial
		// block is pending.
		while (length >= BLOCK_LENGTH) {
			compressBlock(input, offset);
			offset += BLOCK_LENGTH;
			length -= BLOCK_LENGTH;
		}
		System.arraycopy(input, offset, block, blockPos, length);
		blockPos += length;
	}

	/**
	 * Adds a byte to the partial block, digesting the block once it is full.
	 */
	private void engineUpdateBlock(byte input) {
		block[blockPos++] = input;
		if (blockPos == BLOCK_LENGTH) {
			compressBlock(block, 0);
			blockPos = 0;
		}
	}

	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineDigest()
	 */
	@Override
	protected byte[] engineDigest() {
		// The length is taken before padding and counts bits modulo 2^64.
		long bitCount = byteCount << 3;

		engineUpdateBlock((byte) 0x80);
		// The block is padded to 56 bytes. A 55-byte message fits in one block, while a 56-byte
		// message needs a second block.
		while (blockPos != BLOCK_LENGTH - 8) {
			engineUpdateBlock((byte) 0);
		}
		for (int i = 0; i < 8; i++) {
			// Big-endian writes the most significant byte first, little-endian the least
			// significant byte first.
			int shift = (byteOrder == 1) ? 8 * (7 - i) : 8 * i;
			engineUpdateBlock((byte) (bitCount >>> shift));
		}

		byte[] result = new byte[digestLength];
		writeDigest(result, 0);
		// The state is reset so the instance can start a new message.
		engineReset();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.security.MessageDigestSpi#engineReset()
	 */
	@Override
	protected void engineReset() {
		blockPos = 0;
		byteCount = 0;
		initState();
	}
}
