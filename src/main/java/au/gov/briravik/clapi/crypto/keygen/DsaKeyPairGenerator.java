package au.gov.briravik.clapi.crypto.keygen;

import au.gov.briravik.clapi.crypto.CsiDsaPrivateKey;
import au.gov.briravik.clapi.crypto.DsaParameters;
import au.gov.briravik.clapi.crypto.DsaPublicKey;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

/**
 * DSA key pair generator for key sizes between 512 and 1024 bits.
 */
public class DsaKeyPairGenerator extends KeyPairGeneratorSpi {
        
    public static final int MIN_KEY_SIZE = 512;
    public static final int MAX_KEY_SIZE = 1024;
    private int keySize;
    BigInteger p, q;

    /**
     * The no-arg construcor uses default length keys.
     */
    public DsaKeyPairGenerator() {
        keySize = MIN_KEY_SIZE;
    }


    
    public KeyPair generateKeyPair() {

            p = PrimeGenerator.generatePrime(keySize);

            BigInteger pMinusOne = p.subtract(BigInteger.ONE);
            BigInteger u;
            do {
                q = PrimeGenerator.generatePrime(160);
                // u = (p-1)/q, accepted only once q divides p-1.
                // g = w^u mod p then generates a subgroup of order q (if it's not 1).
                u = pMinusOne.divide(q);

            } while (!pMinusOne.remainder(q).equals(BigInteger.ZERO));

            // Find a generator g of the cyclic group. If g = one, keep looking  
            BigInteger g;
            do {
                // w is a random integer in Zp*
                BigInteger w = PrimeGenerator.randomBigNumber(BigInteger.ONE, pMinusOne);
                // Find g = w^u mod p, g generates the new cyclic group by construction
                g = w.modPow(u, p);

            } while (g.equals(BigInteger.ONE));
            // Choose a private key z between 0 and q, 
            // and a public key, y = g^z mod p.
            BigInteger z = PrimeGenerator.randomBigNumber(BigInteger.ZERO, q);
            BigInteger y = g.modPow(z, p);
            
            // Returns a pair of its constituent keys, encapsulated in appropriate format.
            DsaParameters dsaParameters = new DsaParameters(p, q, g); 
            DsaPublicKey publicKey = new DsaPublicKey(dsaParameters, y);
            return new KeyPair(publicKey, new CsiDsaPrivateKey(dsaParameters, z));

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
        if (keySize % 64 != 0) {
            throw new InvalidParameterException("CsiDsaKeyPairGenerator(int, SecureRandom) - The supplied keysize must be a multiple of 64.");
        }
        
        this.keySize = keySize;

    }

    public void setKeySize(int keySize) {
        initialize(keySize,null);
    }

}
