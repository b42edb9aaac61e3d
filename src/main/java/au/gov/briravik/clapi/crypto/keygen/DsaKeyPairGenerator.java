package au.gov.briravik.clapi.crypto.keygen;

import au.gov.briravik.clapi.crypto.DsaParameters;
import au.gov.briravik.clapi.crypto.DsaPrivateKey;
import au.gov.briravik.clapi.crypto.DsaPublicKey;
import au.gov.briravik.common.utils.Providers;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

/**
 * DSA key pair generator for key sizes between 512 and 1024 bits.
 */
public class DsaKeyPairGenerator extends KeyPairGeneratorSpi {
        
    /**
     * Accepted sizes run from 512 to 1024 in steps of 64, which gives nine values.
     */
    public static final int MIN_KEY_SIZE = 512;
    public static final int MAX_KEY_SIZE = 1024;
    private int keySize;
    private SecureRandom random = null;
    BigInteger p, q;

    /**
     * The no-arg construcor uses default length keys.
     */
    public DsaKeyPairGenerator() {
        // Until initialize is called, random stays null and randomBelow falls back to
        // Providers.getSecureRandom().
        keySize = MIN_KEY_SIZE;
    }


    
    public KeyPair generateKeyPair() {

            // Draw q first, then look for a prime p = k*q + 1 of keySize bits,
            // so that q divides p-1.
            q = PrimeGenerator.generatePrime(160);
            BigInteger twoQ = q.shiftLeft(1);
            do {
                // x - (x mod 2q) + 1 is congruent to 1 mod 2q; x has its top two bits set,
                // so the result keeps keySize bits.
                BigInteger x = PrimeGenerator.randomBigOddNumber(keySize);
                // Example with q = 11, twoQ = 22 and x = 101: 101 mod 22 = 13, so p = 101 - 13 + 1
                // = 89, and 89 mod 22 = 1.
                p = x.subtract(x.mod(twoQ)).add(BigInteger.ONE);
            } while (p.bitLength() != keySize || !p.isProbablePrime(100));

            BigInteger pMinusOne = p.subtract(BigInteger.ONE);
            // u = (p-1)/q; g = w^u mod p then generates a subgroup of order q (if it's not 1).
            BigInteger u = pMinusOne.divide(q);

            // Find a generator g of the cyclic group. If g = one, keep looking  
            BigInteger g;
            do {
                // w is a random integer in Zp*
                BigInteger w = randomBelow(pMinusOne);
                // Find g = w^u mod p, g generates the new cyclic group by construction
                g = w.modPow(u, p);

            } while (g.equals(BigInteger.ONE));
            // Choose a private key z between 0 and q, 
            // and a public key, y = g^z mod p.
            BigInteger z = randomBelow(q);
            // randomBelow never returns 0, so z lies in 1..q-1.
            BigInteger y = g.modPow(z, p);
            
            // Returns a pair of its constituent keys, encapsulated in appropriate format.
            DsaParameters dsaParameters = new DsaParameters(p, q, g); 
            DsaPublicKey publicKey = new DsaPublicKey(dsaParameters, y);
            return new KeyPair(publicKey, new DsaPrivateKey(dsaParameters, z));

    }

    /*
     * (non-Javadoc)
     * @see java.security.KeyPairGeneratorSpi#initialize(int, java.security.SecureRandom)
     */
    public void initialize(int keySize, SecureRandom random) {
        if (keySize < MIN_KEY_SIZE || keySize > MAX_KEY_SIZE) {
            throw new InvalidParameterException("CsiDsaKeyPairGenerator(int, SecureRandom) - The supplied keysize must be between " + MIN_KEY_SIZE +
                    " and " + MAX_KEY_SIZE + " bits.");
        }
        // keySize is assigned only after both checks pass; a rejected call leaves the previous
        // size and random unchanged.
        if (keySize % 64 != 0) {
            throw new InvalidParameterException("CsiDsaKeyPairGenerator(int, SecureRandom) - The supplied keysize must be a multiple of 64.");
        }
        
        this.keySize = keySize;
        this.random = random;

    }

    /**
     * Draws a number uniformly from 1 .. n-1.
     */
    private BigInteger randomBelow(BigInteger n) {
        SecureRandom source = (random != null) ? random : Providers.getSecureRandom();
        BigInteger r;
        do {
            // Each draw is uniform over 0..2^bitLength-1. Since n >= 2^(bitLength-1), fewer than
            // two draws are needed on average.
            r = new BigInteger(n.bitLength(), source);
        } while (r.signum() == 0 || r.compareTo(n) >= 0);
        return r;
    }

    public void setKeySize(int keySize) {
        // A null random makes later draws fall back to the default source and discards any random
        // set earlier.
        initialize(keySize,null);
    }

}
