package au.gov.briravik.chunk;

/**
 * SigningConfig is a class used to represent a signing
 * configuration.  This models the hash algorithm that users might want to set
 * up and the actual user that it is for.
 */
public final class SigningConfig
{

  /**
   * Returns the hash algorithm to be used.
   *
   * @return HashAlgorithm used to sign the document.
   */
    HashAlgorithm getHashAlgorithm()
    {
        return this.hashAlgorithm;
    }

  /**
   * Sets the hash algorithm to be used. A null algorithm is ignored.
   *
   * @param hashAlgorithm HashAlgorithm   used in the signing operation.
   */
    public void setHashAlgorithm(HashAlgorithm hashAlgorithm)
    {
        if (hashAlgorithm != null)
        {
            this.hashAlgorithm = hashAlgorithm;
        }
    }

  /**
   * Returns the user (and thus token) which is to do the signing.
   *
   * @return UserId current signer.
   */
    UserId getSigner()
    {
        return this.signer;
    }

  /**
   * Sets the user and thus token to be used in the operation.
   */
    public void setSigner(UserId signer)
    {
        if (signer != null)
        {
            this.signer = signer;
        }
        else
        {
            throw(new IllegalArgumentException("SigningConfig.setSigner(UserId): UserId is null."));
        }
    }

  /**
   * Constructor. SHA1 is used as the hash algorithm and the signer is null.
   */
    public SigningConfig()
    {
    }  // SigningConfig

  /**
   * Constructor taking the algorithm used to sign the document as well as
   * the user who is to do the signing.
   */
    public SigningConfig(HashAlgorithm hashAlgorithm, UserId signer)
    {
        // The algorithm is set first. A null signer still throws, so this constructor never yields
        // a null signer, while a null algorithm keeps SHA-1.
        setHashAlgorithm(hashAlgorithm);
        setSigner(signer);
    }  // SigningConfig


    /**
     * Each config gets its own default SHA-1 HashAlgorithm.
     */
    private HashAlgorithm hashAlgorithm = new HashAlgorithm();  // the algorithm that will be used to sign the document


    /**
     * Stays null after the no-argument constructor until setSigner is called.
     */
    private UserId signer = null;  // the user thought to be doing the signing within the token

}  // SigningConfig
