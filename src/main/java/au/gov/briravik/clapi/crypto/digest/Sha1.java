package au.gov.briravik.clapi.crypto.digest;

/**
 * Implements the SHA-1 message digest algorithm.
 */
public final class Sha1 extends Sha1Core implements Cloneable {

	/**
	 * Constructor.
	 */
	public Sha1() {
		super();
	}

	/**
	 * Constructor.
	 * @param sha The SHA-1 instance to clone from.
	 * @throws CloneNotSupportedException
	 */
	private Sha1(Sha1 sha) throws CloneNotSupportedException {
		super(sha);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new Sha1(this);
	}

	/* (non-Javadoc)
	 * @see au.gov.briravik.clapi.crypto.digest.Sha1Core#expandSchedule(int[])
	 */
	@Override
	protected void expandSchedule(int[] w) {
		// w holds 80 words, and the first 16 must already hold the block.
		for (int t = 16; t < 80; t++) {
			int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			// This one-bit rotation is what sets SHA-1 apart from SHA-0.
			w[t] = x << 1 | x >>> 31;
		}
	}
}
