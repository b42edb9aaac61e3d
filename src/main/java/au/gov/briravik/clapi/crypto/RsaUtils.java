package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.utils.Providers;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;

/**
 * Utility class for performing basic RSA operations.
 */
public final class RsaUtils {

	/**
	 * Compute the modular power (base ^ exponent) % modulus.
	 * @param base Base of the modular power
	 * @param modulus Modulus of the modular power
	 * @param exponent Exponent of the modular power.
	 * @return Result of (base ^ exponent) % modulus
	 */
	public static BigInteger modPow2(BigInteger base, BigInteger modulus, BigInteger exponent) {
			// The modulus comes before the exponent here, unlike the argument order of
			// BigInteger.modPow.
			return modPowDirect(base, modulus, exponent);
	}


    /**
     * Decrypts the provided block using the provided RSA private key, c^d%n.
     * For a CsiRsaPrivateKey the block is blinded with a random integer a before decryption.
     * @param privateKey RSA private key.
     * @param c Block to decrypt
     * @return The decrypted block.
     */
    public static BigInteger decryptBlinded(RSAPrivateKey privateKey, BigInteger c) {
        BigInteger n = privateKey.getModulus();
        BigInteger d = privateKey.getPrivateExponent();
        if (privateKey instanceof CsiRsaPrivateKey) {
            int bits;
            // The blinding factor has at most 128 bits; for smaller moduli it has whole bytes
            // below the modulus length, e.g. a 100-bit modulus gives 96 bits.
            if (n.bitLength() > 128)
                bits = 128;
            else
                bits = ((n.bitLength() - 1) / 8) * 8;

            BigInteger a = new BigInteger(bits, Providers.getSecureRandom());
            // t = a^e * c mod n, so decrypting t gives a * c^d mod n, and multiplying by a^-1
            // removes the blinding.
            BigInteger t = a.modPow(((CsiRsaPrivateKey) privateKey).getPublicExponent(), n);
            t = t.multiply(c).mod(n);
            BigInteger u;
            if (((CsiRsaPrivateKey) privateKey).isCrtPrivateKey())
                u = crtDecrypt(t, (CsiRsaPrivateKey) privateKey);
            else
                u = modPowDirect(t, n, d);
            return u.multiply(a.modInverse(n)).mod(n);
        }
        else
            return modPowDirect(c, n, d);
    }

    /**
     * Use CRT form of RSA algorithm to decrypt the provided block.
     * m1 = c^d%p
     * m2 = c^d%q
     * h = q^-1*(m1-m2)%p
     * m = m2+h*q
     * @param c Block to decrypt
     * @param privateKey An RSA private key that supports the CRT form.
     * @return The decrypted block.
     */
	private static BigInteger crtDecrypt(BigInteger c, CsiRsaPrivateKey privateKey) {
		BigInteger p = privateKey.getP();
		BigInteger q = privateKey.getQ();
		BigInteger dp = privateKey.getCrtExpP();
		BigInteger dq = privateKey.getCrtExpQ();
		BigInteger qi = privateKey.getCrtCoefficient();

		// If the coefficient is not q^-1 mod p, the primes and exponents are swapped, since the
		// formula below needs qi = q^-1 mod p.
		if (!qi.equals(q.modInverse(p))) {
			BigInteger t = p;
			p = q;
			q = t;
			t = dp;
			dp = dq;
			dq = t;
		}

		BigInteger m1 = c.mod(p).modPow(dp, p);
		BigInteger m2 = c.mod(q).modPow(dq, q);
		// Equal residues make h zero, so the result is m2 itself.
		if (m1.equals(m2))
			return m2;

		BigInteger h = m1.subtract(m2).mod(p).multiply(qi).mod(p);
		return q.multiply(h).add(m2);
	}

	/**
	 * Uses BigInteger to compute (base ^ exponent) % modulus.
	 * @param base
	 * @param modulus
	 * @param exponent
	 * @return
	 */
	private static BigInteger modPowDirect(BigInteger base, BigInteger modulus, BigInteger exponent) {
		return base.modPow(exponent, modulus);
	}

	static int getModulusBytes(RSAKey privateKey) {
		// Rounds the bit length up to whole bytes, e.g. 2047 bits gives 256 bytes.
		return (privateKey.getModulus().bitLength() + 7) / 8;
	}

	static byte[] toFixedBytes(BigInteger bigInt, int length) {
		if (bigInt.signum() != 1) {
			throw new IllegalArgumentException("BigInteger not positive.");
		}

		byte[] b = bigInt.toByteArray();
		int n = b.length;
		if (n <= 0) {
			throw new IllegalArgumentException("BigInteger too small.");
		}
		// Skip the sign byte, if any
		int offset = ((b[0] == 0) ? 1 : 0);
		int newN = n - offset;
		if (newN > length) {
			throw new IllegalArgumentException("BigInteger too large.");
		}
		byte[] resultBytes = new byte[length];
		// The value is right-aligned, so any unused leading bytes stay zero.
		System.arraycopy(b, offset, resultBytes, length - newN, newN);
		return resultBytes;
	}
}
