package au.gov.briravik.clapi.crypto.keygen;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * This class employs a sieve to sweep out multiples of primes below 
 * 10,000, from a list of consecutive odd numbers. This ensures that
 * no candidate can being divisible by any prime below 10,000, if the
 * remaining canditates are are submitted for primality testing, it is
 * likely that only primes will be returned.
 *  
 *
 */
final class PrimeSieve {

    BigInteger base;
    int limit;
    int cursor;
    /**
     * A store of 'likely prime' booleans. Assume that the element is a prime.
     * Cases which can be rejected are cases where the index element is
     * obviously a multiple of a prime, but may be prime. 
     */
    boolean[] sieve;
    /**
     * After the static block, SMALL_PRIMES[i] is true exactly when i is prime, for i below 10000.
     */
    static final boolean[] SMALL_PRIMES = new boolean[10000];

    // True if the corresponding element in the array is a prime.
    static {
        Arrays.fill(SMALL_PRIMES,true);
        SMALL_PRIMES[0]= false;
        SMALL_PRIMES[1] = false;
        for (int i=2; i<10000; i++) {
            // Composite i also strikes its multiples; this repeats work but does not change the
            // result.
            for (int mult=2*i; mult<10000; mult+=i) {
                SMALL_PRIMES[mult] = false;
            }
        }
    }

    PrimeSieve(int bitLength) {
        if (bitLength < 0) {
            throw new IllegalArgumentException(
                    "PrimeSieve(int) - The supplied bitLength < 0.");
        }
        // Good general choice for the limit is 2*bitlength 
        limit = bitLength*2;
        sieve = new boolean[limit];
    }

    void  fillSieve(BigInteger base) {
        if (base == null){
            throw new IllegalArgumentException(
                "PrimeSieve.fillSieve(BigInteger) - The supplied BigInteger is null.");
        }
        // base gives the number at the start of the sieve
        this.base = base;
        Arrays.fill(sieve, true);

        // Then set the appropriate indices to false if the corresponding number is a multiple of a small prime.
        // We obviously need to know we don't need to try 2 as a divisor.
        for (int i=3; i<10000; i++) {
            if (SMALL_PRIMES[i]) {
                // Sieve out the multiples of prime i from the BigInteger we're testing
                int offset = base.negate().mod(BigInteger.valueOf(i)).intValue();

                // Strike out all the multiples of i from the odd number sieve.
                for (int j=offset; j<limit; j+=i) {
                    sieve[j] = false;
                }
            }
        }
        // Resetting cursor lets each refill start again from base.
        cursor = 0;
    }

    /**
     * Returns the next number which has not been sieved out of the range.
     * For an array a of booleans beginning at value n, then:
     * 
     * a[0] corresponds to n, a[1] to n+1, a[2] to n+2 etc.
     * 
     * The integers returned are greater than or equal to 3 and not multiples
     * of any prime less than 10000
     * 
     * @return BigInteger, <code>null</code> if end of sieve has been reached.
     */
    BigInteger nextCandidate() {
        // cursor moves in steps of 2 from 0, so only base, base+2, ... are returned. Once the
        // window is used up the sieve returns null until fillSieve is called again.
        while (cursor<limit) {
            if (sieve[cursor]) {
                BigInteger nextCandidate = base.add(BigInteger.valueOf(cursor));
                // Advance cursor ready for next usage
                cursor += 2;
                return nextCandidate;
            }
            // Advance the cursor
            cursor += 2;
        }
        return null;
    }
}
