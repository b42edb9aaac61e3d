/*
 * Computes MD5 on top of BlockDigest. BlockDigest buffers input into 64 byte blocks, adds the
 * padding and little-endian bit length, and calls compressBlock for each block, initState on reset
 * and writeDigest at the end. This class keeps four 32-bit state words and a reusable 16-word
 * buffer for the block. Cloning copies both arrays along with the base class's partial block.
 */
package au.gov.briravik.clapi.crypto.digest;

/**
 * Implements the MD5 message digest algorithm (RFC 1321).
 */
public final class Md5 extends BlockDigest implements Cloneable {
	/**
	 * The MD5 round constants.
	 */
	private final static int[] ROUND_CONSTANTS = {
		0xD76AA478, 0xE8C7B756, 0x242070DB, 0xC1BDCEEE, 0xF57C0FAF, 0x4787C62A, 0xA8304613, 0xFD469501,
		0x698098D8, 0x8B44F7AF, 0xFFFF5BB1, 0x895CD7BE, 0x6B901122, 0xFD987193, 0xA679438E, 0x49B40821,
		0xF61E2562, 0xC040B340, 0x265E5A51, 0xE9B6C7AA, 0xD62F105D, 0x02441453, 0xD8A1E681, 0xE7D3FBC8,
		0x21E1CDE6, 0xC33707D6, 0xF4D50D87, 0x455A14ED, 0xA9E3E905, 0xFCEFA3F8, 0x676F02D9, 0x8D2A4C8A,
		0xFFFA3942, 0x8771F681, 0x6D9D6122, 0xFDE5380C, 0xA4BEEA44, 0x4BDECFA9, 0xF6BB4B60, 0xBEBFBC70,
		0x289B7EC6, 0xEAA127FA, 0xD4EF3085, 0x04881D05, 0xD9D4D039, 0xE6DB99E5, 0x1FA27CF8, 0xC4AC5665,
		0xF4292244, 0x432AFF97, 0xAB9423A7, 0xFC93A039, 0x655B59C3, 0x8F0CCC92, 0xFFEFF47D, 0x85845DD1,
		0x6FA87E4F, 0xFE2CE6E0, 0xA3014314, 0x4E0811A1, 0xF7537E82, 0xBD3AF235, 0x2AD7D2BB, 0xEB86D391,
	};

	/**
	 * The rotation amounts, four per round.
	 */
	private final static int[] SHIFTS = {
		7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21,
	};

	/** The message digest state. */
	private final int[] state;

	/** The message block as little-endian words. */
	private final int[] words;

	/**
	 * Constructor.
	 */
	public Md5() {
		// A 16 byte digest, and byte order 0 selects a little-endian length field.
		super(16, 0);

		this.state = new int[4];
		this.words = new int[16];

		// Called here only once state exists, because the base constructor runs before the state
		// array is created.
		initState();
	}

	/**
	 * Constructor.
	 * @param md5 The MD5 instance to clone from.
	 * @throws CloneNotSupportedException
	 */
	private Md5(Md5 md5) throws CloneNotSupportedException {
		super(md5);

		// The arrays are copied so that the clone and the original hash independently.
		this.state = md5.state.clone();
		this.words = md5.words.clone();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new Md5(this);
	}

	protected void writeDigest(byte[] buffer, int offset) {
		if (buffer == null) {
			throw new IllegalArgumentException("MD5.coreDigest(byte[], int) - The supplied byte[] is null.");
		}

		for (int i = 0; i < state.length; i++) {
			for (int j = 0; j < 4; j++) {
				// Each state word is written low byte first, giving 16 bytes in all.
				buffer[offset + i * 4 + j] = (byte) (state[i] >>> (8 * j));
			}
		}
	}

	protected void initState() {
		this.state[0] = 0x67452301;
		this.state[1] = 0xEFCDAB89;
		this.state[2] = 0x98BADCFE;
		this.state[3] = 0x10325476;
	}

	protected void compressBlock(byte[] buffer, int offset) {
		if (buffer == null) {
			throw new IllegalArgumentException("MD5.coreUpdate(byte[], int) - The supplied byte[] is null.");
		}

		int[] x = this.words;
		for (int i = 0; i < 16; i++) {
			// Words are read little-endian. The top byte needs no mask, because shifting it left
			// by 24 pushes the sign-extension bits out.
			x[i] = (buffer[offset++] & 0xFF) | (buffer[offset++] & 0xFF) << 8 |
			(buffer[offset++] & 0xFF) << 16 | buffer[offset++] << 24;
		}

		int a = this.state[0];
		int b = this.state[1];
		int c = this.state[2];
		int d = this.state[3];

		for (int t = 0; t < 64; t++) {
			int f;
			int k;
			// t >> 4 picks the round of 16 steps, and each round has its own boolean function and
			// message word order. For example, t = 20 reads word (5*20+1)&15 = 5.
			switch (t >> 4) {
			case 0:
				f = (b & c) | (~b & d);
				k = t;
				break;
			case 1:
				f = (b & d) | (c & ~d);
				k = (5 * t + 1) & 15;
				break;
			case 2:
				f = b ^ c ^ d;
				k = (3 * t + 5) & 15;
				break;
			default:
				f = c ^ (b | ~d);
				k = (7 * t) & 15;
				break;
			}
			// The round number times four plus t mod 4 chooses the rotation. For example, t = 20
			// gives SHIFTS[4] = 5.
			int s = SHIFTS[((t >> 4) << 2) + (t & 3)];
			int sum = a + f + ROUND_CONSTANTS[t] + x[k];

			// The registers move a to d to c to b, and the new b is the old b plus the rotated
			// sum.
			a = d;
			d = c;
			c = b;
			b = b + (sum << s | sum >>> (32 - s));
		}

		// Adding back the previous state chains each block to the ones before it.
		this.state[0] += a;
		this.state[1] += b;
		this.state[2] += c;
		this.state[3] += d;
	}
}
