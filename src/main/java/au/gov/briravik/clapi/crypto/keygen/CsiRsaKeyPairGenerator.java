package au.gov.briravik.clapi.crypto.keygen;

import au.gov.briravik.clapi.crypto.CsiRsaPrivateKey;
import au.gov.briravik.clapi.crypto.CsiRsaPublicKey;
import au.gov.briravik.clapi.crypto.CsiSecurityError;
import au.gov.briravik.clapi.crypto.RsaUtils;
import au.gov.briravik.common.utils.Providers;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

/**
 * CSI RSA implementation of the <code>KeyPairGeneratorSpi</code> interface.
 */
public final class CsiRsaKeyPairGenerator extends KeyPairGeneratorSpi {
  private static final BigInteger ONE = BigInteger.valueOf(1);

  /** The default public exponent. */
  private static final BigInteger F4 = BigInteger.valueOf(65537);

  private static final int KEYSIZE_MIN = 1024;

  private static final int KEYSIZE_MAX = 16384;

  /**
   * Defaults used when initialize is never called: a 1024-bit modulus with public exponent 65537.
   */
  private int keysize = KEYSIZE_MIN;

  private BigInteger publicExponent = F4;

  /**
   * Generates a public/private key pair with this instance's keysize and
   * publicExponent.
   * 
   * @return the KeyPair class - never null
   */
  public KeyPair generateKeyPair() {
    // The two prime sizes always add up to keysize; an odd size gives the extra bit to q. For
    // example, 2049 splits into 1024 and 1025.
    int keysize1 = keysize / 2;
    int keysize2 = keysize - keysize1; // so that keysize1+keysize2 == keysize
    BigInteger E = publicExponent;
    BigInteger p;
    BigInteger q;
    BigInteger N;
    // Retry until p and q differ, the modulus has exactly keysize bits (two k-bit primes can
    // multiply to only 2k-1 bits), and E is coprime to both p-1 and q-1.
    do {
      p = PrimeGenerator.generatePrime(keysize1);
      q = PrimeGenerator.generatePrime(keysize2);
      N = p.multiply(q);
    } while ((0 == p.compareTo(q)) || (N.bitLength() != keysize)
        || (false == E.gcd(p.subtract(ONE)).equals(ONE))
        || (false == E.gcd(q.subtract(ONE)).equals(ONE)));
    BigInteger pm1 = p.subtract(ONE);
    BigInteger qm1 = q.subtract(ONE);
    BigInteger Phi = pm1.multiply(qm1);
    // The inverse exists because E is coprime to p-1 and q-1, and therefore to Phi.
    BigInteger D = E.modInverse(Phi);
    // These are the CRT components: D reduced mod p-1 and q-1, and the inverse of q mod p.
    BigInteger DP = D.mod(pm1);
    BigInteger DQ = D.mod(qm1);
    BigInteger IQ = q.modInverse(p);
    CsiRsaPrivateKey privKey = new CsiRsaPrivateKey(N, E, D, p, q, DP, DQ, IQ);
    CsiRsaPublicKey pubKey = new CsiRsaPublicKey(N, E);

    // determine if the keys are really inverses of each other
    BigInteger r1 = new BigInteger(keysize1, Providers.getSecureRandom());
    BigInteger r2 = RsaUtils.modPow2(r1, N, E);
    BigInteger r3 = RsaUtils.decryptBlinded(privKey, r2);
    if (false == r3.equals(r1)) {
      // SHOULD NEVER HAPPEN, but just in case
      throw new CsiSecurityError(
          "CsiRsaKeyPairGenerator.generateKeyPair() - " +
              "Invalid key pair generated.");
    }

    return new KeyPair(pubKey, privKey);
  }

  /**
   * Initializes this instance with the supplied keysize and random number
   * generator.
   * 
   * @param keysize
   *            the keysize in bits
   * @param random
   *            the random number generator
   * @throws InvalidParameterException
   *             if an argument is invalid
   */
  @Override
  public void initialize(int keysize, SecureRandom random) {
    // The range is 1024 to 16384 bits inclusive; the single-argument initialize also ends up here.
    if ((keysize < KEYSIZE_MIN) || (keysize > KEYSIZE_MAX)) {
      throw new InvalidParameterException("CsiRsaKeyPairGenerator(int, SecureRandom) - "
          + "The supplied keysize must be between " + KEYSIZE_MIN + " and "
          + KEYSIZE_MAX + " bits.");
    }
    this.keysize = keysize;
  }

  /**
   * Initializes this instance with the supplied keysize and a secure random
   * number generator.
   * 
   * @param keysize
   *            the keysize in bits
   * @throws InvalidParameterException
   *             if an argument is invalid
   */
  public void initialize(int keysize) {
    initialize(keysize, Providers.getSecureRandom());
  }

}
