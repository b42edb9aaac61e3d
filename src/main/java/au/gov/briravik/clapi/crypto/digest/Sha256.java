/*
 * Computes SHA-256 over 64-byte blocks as a BlockDigest. compressBlock loads sixteen big-endian
 * words, expands them to sixty-four, runs sixty-four rounds against the constant table and adds
 * the result into the eight-word state. writeDigest writes that state out as 32 big-endian bytes,
 * and clone copies both arrays so a copy can go on hashing apart from its source.
 */
package au.gov.briravik.clapi.crypto.digest;

/**
 * Implements the SHA256 message digest algorithm.
 */
public class Sha256 extends BlockDigest implements Cloneable {
	/**
	 * The SHA256 round constants.
	 */
	private final static int[] ROUND_CONSTANTS = {
		0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5,
		0x3956C25B, 0x59F111F1, 0x923F82A4, 0xAB1C5ED5,
		0xD807AA98, 0x12835B01, 0x243185BE, 0x550C7DC3,
		0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7, 0xC19BF174,
		0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC,
		0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA,
		0x983E5152, 0xA831C66D, 0xB00327C8,
		0xBF597FC7, 0xC6E00BF3, 0xD5A79147, 0x06CA6351,
		0x14292967, 0x27B70A85, 0x2E1B2138, 0x4D2C6DFC,
		0x53380D13, 0x650A7354, 0x766A0ABB, 0x81C2C92E,
		0x92722C85, 0xA2BFE8A1, 0xA81A664B, 0xC24B8B70,
		0xC76C51A3, 0xD192E819, 0xD6990624, 0xF40E3585,
		0x106AA070, 0x19A4C116, 0x1E376C08, 0x2748774C,
		0x34B0BCB5, 0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F,
		0x682E6FF3, 0x748F82EE, 0x78A5636F, 0x84C87814,
		0x8CC70208, 0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7,
		0xC67178F2,
	};

	/** The message digest state. */
	private final int[] state;

	/** The message schedule state. */
	private final int[] schedule;

	/**
	 * Constructor.
	 */
	public Sha256() {
		// The 32 matches the bytes writeDigest produces: eight words of four bytes.
		super(32, 1);
		
		this.state = new int[8];
		this.schedule = new int[64];
		
		initState();		
	}
	
	/**
	 * Constructor.
	 * @param sha The SHA256 instance to clone from.
	 * @throws CloneNotSupportedException
	 */
	private Sha256(Sha256 sha) throws CloneNotSupportedException	{
		super(sha);

		this.state = sha.state.clone();
		this.schedule = sha.schedule.clone();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		// This goes through the copy constructor rather than Object.clone, so the final array
		// fields get fresh copies instead of shared references.
		return new Sha256(this);
	}
	
	protected void writeDigest(byte[] buffer, int offset) {
		//
		// Make sure we have input
		//
		if (buffer == null) {
			throw new IllegalArgumentException("SHA256.coreDigest(byte[], int) - The supplied byte[] is null.");
		}

		//
		// Make sure that the offset is not invalid
		//
		if (offset < 0) {
			throw new IllegalArgumentException("SHA256.coreDigest(byte[], int) - The supplied offset < 0.");
		}

		byte[] buf = buffer;
		int[] s = state;

		// Words are written most significant byte first, so 0x6A09E667 yields 6A 09 E6 67. The
		// array needs at least offset + 32 bytes.
		for (int i = 0; i < s.length; i++) {
			for (int j = 0; j < 4; j++) {
				buf[offset + (i*4 + (3 - j))] = (byte) (s[i] >>> (8 * j));
			}
		}
	}
	
	protected void initState() {
		// These are the SHA-256 starting hash values, and changing any of them makes the output
		// differ from every other SHA-256.
		this.state[0] = 0x6A09E667;
		this.state[1] = 0xBB67AE85;
		this.state[2] = 0x3C6EF372;
		this.state[3] = 0xA54FF53A;
		this.state[4] = 0x510E527F;
		this.state[5] = 0x9B05688C;
		this.state[6] = 0x1F83D9AB;
		this.state[7] = 0x5BE0CD19;
	}
	
	protected void compressBlock(byte[] buffer, int offset) {
		//
		// Make sure we have input
		//
		if (buffer == null) {
			throw new IllegalArgumentException("SHA256.coreUpdate(byte[], int) - The supplied byte[] is null.");
		}
		
		byte[] cp = buffer;
		int[] w = this.schedule;
		
		for (int i = 0; i < 16; i++) {
			// This is the same big-endian load as in SHA-1: the lower three bytes are masked
			// against sign extension, and offset advances 64 bytes in all.
			w[i] = cp[offset++] << 24 | (cp[offset++] & 0xff) << 16 | (cp[offset++] & 0xff) << 8 | (cp[offset++] & 0xff);
		}

		for (int t = 16; t < 64; t++) {	
			// Each later word mixes four earlier ones, with sums wrapping modulo 2^32; w[16], for
			// example, uses w[14], w[9], w[1] and w[0].
			w[t] =  smallSigma1(w[t - 2]) + w[t - 7] + smallSigma0(w[t - 15]) + w[t - 16];
		}
		
		// SHA-256 hash start

		int a = this.state[0];
		int b = this.state[1];
		int c = this.state[2];
		int d = this.state[3];
		int e = this.state[4];
		int f = this.state[5];
		int g = this.state[6];
		int h = this.state[7];
		
		// Both temporaries are computed from the old registers first. The assignments then run
		// from h down to a so that each register is read before it is overwritten.
		for (int t = 0; t < 64; t++) {
			int T1 = h + bigSigma1(e) + ch(e, f, g) + ROUND_CONSTANTS[t] + w[t];
			int T2 = bigSigma0(a) + maj(a, b, c);
			
			h = g;
			g = f;
			f = e;
			e = d + T1;
			d = c;
			c = b;
			b = a;
			a = T1 + T2;			
		}
		
		// SHA-256 hash end
		
		this.state[0] += a;
		this.state[1] += b;
		this.state[2] += c;
		this.state[3] += d;
		this.state[4] += e;
		this.state[5] += f;
		this.state[6] += g;
		this.state[7] += h;
	}
	
	private int ch(int x, int y, int z) {		
		return (x & y) ^ ((~x) & z);
	}
	
	private int maj(int x, int y, int z) {
		return (x & y) ^ (x & z) ^ (y & z);
	}

	private int bigSigma0(int x) {
		return rotr(2, x) ^ rotr(13, x) ^ rotr(22, x);
	}

	private int bigSigma1(int x) {
		return rotr(6, x) ^ rotr(11, x) ^ rotr(25, x);
	}

	private int smallSigma0(int x) {
		return rotr(7, x) ^ rotr(18, x) ^ shr(3, x);
	}

	private int smallSigma1(int x) {
		return rotr(17, x) ^ rotr(19, x)  ^ shr(10, x);
	}

	/**
	 * This is a plain shift, not a rotation: the low n bits are dropped and zeros enter at the
	 * top.
	 */
	private int shr(int n, int x) {
		return x >>> n;
	}

	private int rotr(int n, int x) {
		// This rotates right by n; for example, rotr(2, 0x00000001) gives 0x40000000. The callers
		// here pass n from 2 to 25.
		return (x >>> n) | (x << (32 - n));
	}
}
