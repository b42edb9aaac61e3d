/*
 * Computes SHA-1 over 64-byte blocks for a BlockDigest subclass. compressBlock turns each block
 * into sixteen big-endian words, asks the subclass to expand them through expandSchedule, runs
 * eighty unrolled rounds and adds the result into a five-word running state. writeDigest writes
 * that state out as twenty big-endian bytes, and initState loads the SHA-1 starting words. The
 * protected copy constructor gives a subclass its own copies of both arrays.
 */
package au.gov.briravik.clapi.crypto.digest;

/**
 * Base class for SHA1 message digest implementations. 
 */
abstract class Sha1Core extends BlockDigest {
	
	/** The message digest state. */
	private final int[] state;

	/** The message schedule state. */
	private final int[] schedule;

	/**
	 * Constructor.
	 */
	public Sha1Core() 	{
		// The 20 matches the byte count writeDigest produces: five state words of four bytes each.
		super(20, 1);

		this.state = new int[5];
		// There is one slot per round; only the first sixteen come from the block, and
		// expandSchedule fills the rest.
		this.schedule = new int[80];
		
		// The new arrays start empty, so the starting words must be loaded before the first block
		// is compressed.
		initState();
	}
	
	/**
	 * Constructor.
	 * @param sha The Sha1Core instance to clone from.
	 * @throws CloneNotSupportedException
	 */
	protected Sha1Core(Sha1Core sha) throws CloneNotSupportedException	{
		super(sha);

		// Both arrays are copied, so later updates to either instance leave the other's running
		// state untouched.
		this.state = sha.state.clone();
		this.schedule = sha.schedule.clone();
	}
	
	/* (non-Javadoc)
	 * @see au.gov.briravik.clapi.crypto.digest.BlockDigest#writeDigest(byte[], int)
	 */
	@Override
	protected void writeDigest(byte[] buffer, int offset) {
		//
		// Make sure we have input
		//
		if (buffer == null) {
			throw new IllegalArgumentException("SHA.coreDigest(byte[], int) - The supplied byte[] is null.");
		}

		//
		// Make sure that the offset is not invalid
		//
		if (offset < 0) {
			throw new IllegalArgumentException("SHA.coreDigest(byte[], int) - The supplied offset < 0.");
		}
		
		byte[] cb = buffer;
		int[] s = state;

		// Each word is written most significant byte first. With j = 0 the low byte lands at index
		// i*4+3, so a word 0x67452301 becomes the bytes 67 45 23 01. The array must hold at least
		// offset + 20 bytes; a shorter one fails with an index exception, not with the checks
		// above.
		for (int i = 0; i < s.length; i++) {
			for (int j = 0; j < 4; j++) {
				cb[offset + (i*4 + (3 - j))] = (byte) (s[i] >>> (8 * j));
			}
		}
	}

	/* (non-Javadoc)
	 * @see au.gov.briravik.clapi.crypto.digest.BlockDigest#initState()
	 */
	@Override
	protected void initState() {
		// These are the SHA-1 starting hash values, and changing any of them makes the output
		// differ from every other SHA-1.
		this.state[0] = 0x67452301;
		this.state[1] = 0xEFCDAB89;
		this.state[2] = 0x98BADCFE;
		this.state[3] = 0x10325476;
		this.state[4] = 0xC3D2E1F0;
	}
	
	/**
	 * Expands the first 16 words of the schedule into the full message schedule.
	 * @param schedule The message schedule, with the block's 16 words filled in.
	 */
	protected abstract void expandSchedule(int[] schedule);
	
	/* (non-Javadoc)
	 * @see au.gov.briravik.clapi.crypto.digest.BlockDigest#compressBlock(byte[], int)
	 */
	@Override
	protected void compressBlock(byte[] buffer, int offset) {
		//
		// Make sure we have input
		//
		if (buffer == null) {
			throw new IllegalArgumentException("SHA.coreUpdate(byte[], int) - The supplied byte[] is null.");
		}
		
		int[] w = this.schedule;
		byte[] cp = buffer;

		// Each group of four bytes becomes one big-endian word. The first byte needs no mask
		// because the shift by 24 pushes its sign bits out. The other three are masked with 0xFF:
		// a byte 0x80 is -128 in Java and, unmasked, would set every higher bit. offset advances
		// 64 in all, so a full block must follow it.
		for (int i = 0; i < 16; i++) {
			w[i] = cp[offset++] << 24 |
			(cp[offset++] & 0xFF) << 16 |
			(cp[offset++] & 0xFF) << 8 |
			(cp[offset++] & 0xFF);
		}

		// The subclass must fill w[16] to w[79] here, since the rounds below read all eighty
		// entries.
		this.expandSchedule(w);

		// SHA-1 hash start

		int A = this.state[0];
		int B = this.state[1];
		int C = this.state[2];
		int D = this.state[3];
		int E = this.state[4];
		
		// Each line is one round. The variable added to becomes the new first register and the
		// rotated one becomes the third, so the names change roles by one place per line instead
		// of values being copied. Java masks int shift distances to five bits: >>> -5 acts as >>>
		// 27, so the pair rotates left by 5, and << 30 with >>> -30 (that is >>> 2) rotates left
		// by 30.
		E += ((A << 5 | A >>> -5) + ch(B, C, D) + w[0]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + ch(A, B, C) + w[1]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + ch(E, A, B) + w[2]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + ch(D, E, A) + w[3]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + ch(C, D, E) + w[4]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + ch(B, C, D) + w[5]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + ch(A, B, C) + w[6]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + ch(E, A, B) + w[7]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + ch(D, E, A) + w[8]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + ch(C, D, E) + w[9]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + ch(B, C, D) + w[10]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + ch(A, B, C) + w[11]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + ch(E, A, B) + w[12]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + ch(D, E, A) + w[13]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + ch(C, D, E) + w[14]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + ch(B, C, D) + w[15]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + ch(A, B, C) + w[16]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + ch(E, A, B) + w[17]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + ch(D, E, A) + w[18]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + ch(C, D, E) + w[19]); C = C << 30 | C >>> -30;
		// Rounds 20 to 39 switch to the parity function and its constant.
		E += ((A << 5 | A >>> -5) + parity(B, C, D) + w[20]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + parity(A, B, C) + w[21]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + parity(E, A, B) + w[22]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + parity(D, E, A) + w[23]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + parity(C, D, E) + w[24]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + parity(B, C, D) + w[25]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + parity(A, B, C) + w[26]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + parity(E, A, B) + w[27]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + parity(D, E, A) + w[28]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + parity(C, D, E) + w[29]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + parity(B, C, D) + w[30]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + parity(A, B, C) + w[31]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + parity(E, A, B) + w[32]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + parity(D, E, A) + w[33]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + parity(C, D, E) + w[34]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + parity(B, C, D) + w[35]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + parity(A, B, C) + w[36]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + parity(E, A, B) + w[37]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + parity(D, E, A) + w[38]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + parity(C, D, E) + w[39]); C = C << 30 | C >>> -30;
		// Rounds 40 to 59 use the majority function.
		E += ((A << 5 | A >>> -5) + maj(B, C, D) + w[40]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + maj(A, B, C) + w[41]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + maj(E, A, B) + w[42]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + maj(D, E, A) + w[43]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + maj(C, D, E) + w[44]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + maj(B, C, D) + w[45]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + maj(A, B, C) + w[46]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + maj(E, A, B) + w[47]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + maj(D, E, A) + w[48]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + maj(C, D, E) + w[49]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + maj(B, C, D) + w[50]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + maj(A, B, C) + w[51]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + maj(E, A, B) + w[52]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + maj(D, E, A) + w[53]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + maj(C, D, E) + w[54]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + maj(B, C, D) + w[55]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + maj(A, B, C) + w[56]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + maj(E, A, B) + w[57]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + maj(D, E, A) + w[58]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + maj(C, D, E) + w[59]); C = C << 30 | C >>> -30;
		// Rounds 60 to 79 use parity again, but with the last stage's constant.
		E += ((A << 5 | A >>> -5) + parityFinal(B, C, D) + w[60]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + parityFinal(A, B, C) + w[61]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + parityFinal(E, A, B) + w[62]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + parityFinal(D, E, A) + w[63]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + parityFinal(C, D, E) + w[64]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + parityFinal(B, C, D) + w[65]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + parityFinal(A, B, C) + w[66]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + parityFinal(E, A, B) + w[67]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + parityFinal(D, E, A) + w[68]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + parityFinal(C, D, E) + w[69]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + parityFinal(B, C, D) + w[70]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + parityFinal(A, B, C) + w[71]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + parityFinal(E, A, B) + w[72]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + parityFinal(D, E, A) + w[73]); D = D << 30 | D >>> -30;
		A += ((B << 5 | B >>> -5) + parityFinal(C, D, E) + w[74]); C = C << 30 | C >>> -30;
		E += ((A << 5 | A >>> -5) + parityFinal(B, C, D) + w[75]); B = B << 30 | B >>> -30;
		D += ((E << 5 | E >>> -5) + parityFinal(A, B, C) + w[76]); A = A << 30 | A >>> -30;
		C += ((D << 5 | D >>> -5) + parityFinal(E, A, B) + w[77]); E = E << 30 | E >>> -30;
		B += ((C << 5 | C >>> -5) + parityFinal(D, E, A) + w[78]); D = D << 30 | D >>> -30;
		// Eighty is a multiple of five, so after this last round A to E are back in their starting
		// roles. Each can then be added straight into the matching state word, with the sums
		// wrapping modulo 2^32.
		A += ((B << 5 | B >>> -5) + parityFinal(C, D, E) + w[79]); C = C << 30 | C >>> -30;

		// SHA-1 hash end

		this.state[0] += A;
		this.state[1] += B;
		this.state[2] += C;
		this.state[3] += D;
		this.state[4] += E;
	}

	/**
	 * Rounds 0 to 19 use this. Each bit comes from c where b is 1 and from d where b is 0, and the
	 * stage constant is folded in here so each round line has one addition fewer.
	 */
	private static int ch(int b, int c, int d) {
		return ((b & c) | ((~b) & d)) + 0x5A827999;
	}

	/**
	 * This is the XOR of the three inputs plus the constant for rounds 20 to 39.
	 */
	private static int parity(int b, int c, int d) {
		return (b ^ c ^ d) + 0x6ED9EBA1;
	}

	/**
	 * Each bit is set where at least two inputs have it. In 32-bit arithmetic, subtracting a
	 * constant gives the same result as adding its two's-complement value, so this still adds the
	 * stage constant.
	 */
	private static int maj(int b, int c, int d) {
		return ((b & c) | (b & d) | (c & d)) - 0x70E44324;
	}
	
	/**
	 * This matches parity but carries the constant for rounds 60 to 79, again applied by
	 * subtraction.
	 */
	private static int parityFinal(int b, int c, int d) {
		return (b ^ c ^ d) - 0x359D3E2A;
	}
}
