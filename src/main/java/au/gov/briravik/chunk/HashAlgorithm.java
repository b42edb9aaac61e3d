package au.gov.briravik.chunk;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;

/**
 * HashAlgorithm is a read-only class used to encapsulate the concept of a
 * supported hash algorithm that can be used to sign a document.
 */
public final class HashAlgorithm
{

  /**
   * Returns the name of the hash algorithm used for signing the
   * document.
   */
    public String getAlgorithm()
    {
        return(algorithm);
    }

  /**
   * Get the OID used to represent the algorithm for signing that is to
   * be used. This method is package private as it exists solely for internal CSI
   * use.
   */
    DigestOid getAlgorithmOid()
    {
        // The cast throws ClassCastException if the mapping for the stored name is not a
        // DigestOid.
        return((DigestOid)Oids.getOIDMapping(algorithm));
    }

  /**
   * Constructor that creates a hash algorithm for signing based on SHA1.
   */

    public HashAlgorithm()
    {
        super();
    }  // HashAlgorithm

  /**
   * Constructor that creates a hash algorithm for signing based on a given string
   * that describes the hash.
   */
    public HashAlgorithm(String algo)
    {
        super();

        setHashAlgorithm(algo);
    }

  /**
   * Sets the hash algorithm used for signing. Supported are SHA-1, SHA-256
   * and MD5. If the supplied algorithm is not one of the supported
   * algorithms, an exception will be thrown.
   */

    private void setHashAlgorithm(String hashAlgoName)
    {
        if(hashAlgoName == null)
        {
            throw(new IllegalArgumentException
                  ("HashAlgorithm.setHashAlgorithm(String): String is null"));
        }
        else
        {
            // SHA-1 and SHA-256 names match exactly, ignoring case. MD5 matches as a
            // case-sensitive substring, so "HmacMD5" maps to MD5 and "md5" is rejected.
            if (hashAlgoName.equalsIgnoreCase("SHA")    ||
                hashAlgoName.equalsIgnoreCase("SHA-1")  ||
                hashAlgoName.equalsIgnoreCase("SHA1"))
            {
                algorithm = Oids.getJCAMapping(Oids.sha1);
            }
            else if (hashAlgoName.equalsIgnoreCase("SHA256") ||
                     hashAlgoName.equalsIgnoreCase("SHA-256"))
            {
                algorithm = Oids.getJCAMapping(Oids.sha256);
            }
            else if (hashAlgoName.indexOf("MD5") != -1)
            {
                algorithm = Oids.getJCAMapping(Oids.md5);
            }
            else
            {
                throw(new IllegalArgumentException("HashAlgorithm.setHashAlgorithm(String): String specifies an invalid algorithm."));
            }
        }
    }  // setHashAlgorithm

    /**
     * Field initialisers run before constructor bodies. The no-argument constructor therefore
     * keeps SHA-1, and setHashAlgorithm overwrites it.
     */
    private String algorithm = Oids.getJCAMapping(Oids.sha1);  // hash algorithm used e.g. SHA-1
}  // class HashAlgorithm
