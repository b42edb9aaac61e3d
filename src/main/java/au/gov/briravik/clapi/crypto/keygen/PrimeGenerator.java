package au.gov.briravik.clapi.crypto.keygen;

import au.gov.briravik.clapi.crypto.prng.CsiSecureRandom;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * This class is not intended to be instatiated. It contains
 * three static methods for generating prime numbers, and random integers.
 */
public final class PrimeGenerator {

    
    private static final CsiSecureRandom random = new CsiSecureRandom();
    
    /**
     * This method returns a random prime number between approximately 0 and 
     * 2^'bitLength' - 1. 
     * 
     */
    public static BigInteger generatePrime(int bitLength) {


        // The probability that any number selected is prime is 2/(bitLength*ln2)
        // and this is an upper bound on the probability of randomly picking a prime,
        // so in practise we only have to choose 2*bitLength odd numbers, on average,
        // before we expect to find a prime.
        
        // Create a sieve for sorting out multiples of primes below 10,000
        PrimeSieve ps = new PrimeSieve(bitLength);

        while(true) {

        	// Each round draws a fresh odd start and tests the sieve window above it; when no
        	// candidate there passes, a new start is drawn, so this method never returns null.
        	BigInteger centralPoint = randomBigOddNumber(bitLength);
        	ps.fillSieve(centralPoint);

        	BigInteger current;
        	while ((current=ps.nextCandidate()) != null) {
        		// Candidates reaching this test are odd and not divisible by any prime below
        		// 10,000.
        		if (current.isProbablePrime(100)) {
        			return current;
        		}
        	}
        }
    }


    /**
     * This is a helper method for returning a random odd integer 
     * of a specified length.
     * CAUTION: This method makes liberal use of the variable 'random'.
     * @param bitLength <code>int</code>
     * @return BigInteger
     */
    static BigInteger randomBigOddNumber(int bitLength) {
    	if (bitLength < 0) {
    		throw new IllegalArgumentException(
    				"PrimeGenerator.randomBigOddNumber(int) - The supplied bitLength < 0.");
    	}

    	// Create a byte array for storing thebits
    	int byteLength = (bitLength + 7) >> 3;

    	byte[] bytes = new byte[byteLength];

    	random.nextBytes(bytes);

    	// pad is the count of unused high bits in bytes[0]. Example: bitLength 12 gives 2 bytes
    	// and pad 4.
    	int pad = (byteLength << 3) - bitLength;

    	// Clear the bits above bitLength

    	bytes[0] &= (255 >> pad);

    	// Set the two most significant bits to one.
    	if (pad == 7) { 
    		// With pad 7 only the lowest bit of bytes[0] is in range, so the second-highest bit
    		// becomes the top bit of bytes[1].
    		bytes[0] |= 1;
    		bytes[1] |= 0x80;
    	}
    	else {
    		// Sets bits bitLength-1 and bitLength-2. Example: pad 4 gives 3<<2 = 0x0C, which is
    		// bits 11 and 10 of a 12-bit number.
    		bytes[0] |= (3<<(6-pad));
    	}

    	// Make sure that the number is odd
    	bytes[byteLength-1] |= 1;

    	// Signum 1 reads the bytes as an unsigned magnitude, so a set top bit does not make the
    	// value negative.
    	return new BigInteger(1, bytes);

    }

    /**
     * This method generates a BigInteger number between min and max.
     * min and max inclusive.
     * CAUTION: This method makes liberal use of the variable 'random'.
     * 
     * @param min BigInteger
     * @param max BigInteger
     * @return BigInteger
     */
    static BigInteger randomBigNumber(BigInteger min, BigInteger max) {
    	BigInteger nRandom;
    	
    	if (min == null) {
    		throw new IllegalArgumentException(
    				"PrimeGenerator.randomBigNumber(BigInteger,BigInteger) -" +
    				" The 'min' BigInteger is null.");
    	}
    	if (max == null) {
    		throw new IllegalArgumentException(
    				"PrimeGenerator.randomBigNumber(BigInteger,BigInteger) -" +
    				" The 'max' BigInteger is null.");
    	}

    	// min must be strictly below max, so the range holds at least one odd number and the retry
    	// loop can end.
    	if (min.compareTo(max) != -1) {
    		throw new IllegalArgumentException(
    				"PrimeGenerator.randomBigNumber(BigInteger,BigInteger) - min is greater or equal to max.");
    	}

    	// We want larger numbers to be more likely to be chosen, so 
    	// the first byte must be random (only 1/256 chance of being at the bottom of the range)
    	// the last byte must be odd and the in between bytes can be any value.

    	// The difference of the lengths  of the BigIntegers
    	int range  = max.bitLength() - min.bitLength();
    	// We choose a length for our random integers:
    	SecureRandom r = new SecureRandom();
    	
    	// The bit length is drawn uniformly by a separate SecureRandom, with the top bit set and
    	// the value forced odd. Values outside [min, max] are redrawn, so every result is odd.
    	do {
    	// A random length between min.bitLength() and min.bitLength() + range
    	int rnd = min.bitLength() + r.nextInt(range + 1);

    	// Initialise an array of bits
    	int byteLength = (rnd + 7) >> 3;

    	byte[] bytes = new byte[byteLength];
    		random.nextBytes(bytes);

    		int pad = (byteLength << 3) - rnd;

    		// Clear the bits above the chosen length

    		bytes[0] &= (255 >> pad);

    		// Set the most significant bit to one.
    		bytes[0] |= (1<<(7-pad));

    		// Make sure that the number is odd
    		bytes[byteLength-1] |= 1;

    		nRandom =  new BigInteger(1,bytes);
    	} while ((nRandom.compareTo(min) == -1) || (nRandom.compareTo(max) == 1));

    	return nRandom;

    }

}
