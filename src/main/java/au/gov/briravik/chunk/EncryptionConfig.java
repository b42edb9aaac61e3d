package au.gov.briravik.chunk;

/**
 * EncryptionConfig is a class used to encapsulate the attributes
 * of a configuration of an encryption operation.  It models the
 * algorithm that is used for the operation as well as the list of
 * recipients for whom the document is to be encrypted.
 */

public final class EncryptionConfig
{
    private EncryptionAlgorithm encryptionAlgorithm = new EncryptionAlgorithm();    // algorithm used in the encryption operation.
    /**
     * Null only after the no-argument constructor. setRecipients never stores null or an empty
     * array.
     */
    private UserId recipients[] = null;        // set of recipients to whom the document is to be encrypted.

  /**
   * Constructor.  This one takes in no parameters at all but instances a config
   * object with default values, that is, 3DES and a null list of Users.
   */
    public EncryptionConfig()
    {
        super();
    }

  /**
   * Constructor.  Creates an instance of an EncryptionConfig with the given
   * algorithm and list of recipients. A null algorithm leaves the default 3DES.
   */

    public EncryptionConfig(EncryptionAlgorithm encrAlg,
                 UserId recipList[])
    {
        super();

        // Recipients are validated first, so a bad list throws before the algorithm is considered.
        // A null algorithm keeps the 3DES default.
        setRecipients(recipList);

        setEncryptionAlgorithm(encrAlg);

    }  // EncryptionConfig

  /**
   * Returns the algorithm to be used in the encryption operation.
   */

    public EncryptionAlgorithm getEncryptionAlgorithm()
    {
        return this.encryptionAlgorithm;
    }

  /**
   * Returns the list of recipients of the encryption of the document
   * in question.
   */
    public UserId[] getRecipients()
    {
        // Returns the stored array itself, which may be null.
        return this.recipients;
    }

  /**
   * Sets the encryption algorithm to be used in the operation. A null
   * algorithm is ignored.
   */

    public void setEncryptionAlgorithm(EncryptionAlgorithm encrAlg)
    {
        if (encrAlg != null)
        {
            this.encryptionAlgorithm = encrAlg;
        }
    }

  /**
   * Sets the list of recipients to which to encrypt the document. The list
   * may be neither null nor empty.
   */

    public void setRecipients(UserId recipList[])
    {
        if (recipList == null)
        {
            throw(new IllegalArgumentException("EncryptionConfig.setRecipients(UserId[]): UserId[] is null."));
        }
        else if (recipList.length == 0)
        {
            throw(new IllegalArgumentException("EncryptionConfig.setRecipients(UserId[]): UserId[] has length zero."));
        }
        else
        {
            // The caller's array is kept by reference, not copied, so later changes to it are
            // visible here.
            this.recipients = recipList;
        }
    }

} // EncryptionConfig
