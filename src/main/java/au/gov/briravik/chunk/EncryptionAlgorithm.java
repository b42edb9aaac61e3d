package au.gov.briravik.chunk;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.SymmetricCipherOid;

/**
 * EncryptionAlgorithm is a read-only class used to encapsulate the recognised
 * encryption algorithms used by the CSI.
 */

public final class EncryptionAlgorithm
{


  /**
   * Returns the algorithm used for encryption.
   */

    public String getAlgorithm()
    {
        return algorithm;
    }

  /**
   * Returns the algorithm used for encryption in the form of an OID.
   */
    SymmetricCipherOid getAlgorithmOid()
    {
        return (SymmetricCipherOid)Oids.getOIDMapping(this.algorithm);
    }

  /**
   * Constructor, uses 3DES.
   */
    public EncryptionAlgorithm()
    {
        this.algorithm = Oids.getJCAMapping(Oids.tripleDesCBC);
    }

  /**
   * Explicit value constructor to allow the client to specify encryption
   * algorithm.
   */
    public EncryptionAlgorithm(String algorithm)
    {
	
        setEncryptionAlgorithm(algorithm);

    }  // EncryptionAlgorithm

  /**
   * Sets the algorithm for encryption. If the supplied algorithm is not one
   * of the supported algorithms, an exception will be thrown.
   */

     private void setEncryptionAlgorithm(String algorithm)
     {
         if (algorithm != null)
         {
             if ((algorithm.indexOf("3DES") != -1) || (algorithm.indexOf("DESede") != -1))
			 {
				 this.algorithm = Oids.getJCAMapping(Oids.tripleDesCBC);
			 }
		     else if (algorithm.indexOf("AES") != -1)
			 {
				 this.algorithm = Oids.getJCAMapping(Oids.aes128CBC);
			 }
		     else
			 {
                 throw(new IllegalArgumentException("EncryptionAlgorithm.setEncryptionAlgorithm(String): The supplied String specifies an invalid algorithm (" + algorithm + ")."));
			 }

         }
         else
         {
             throw(new IllegalArgumentException("EncryptionAlgorithm.setEncryptionAlgorithm(String): The supplied String is null."));
         }
	}

    private String algorithm;  // encryption algorithm used e.g. 3DES

}  // EncryptionAlgorithm
