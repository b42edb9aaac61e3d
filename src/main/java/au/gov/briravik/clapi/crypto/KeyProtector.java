package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.symmetriccipher.AsymmetricWrapCipher;
import au.gov.briravik.clapi.pkcs12.Pkcs12KeyDerivation;
import au.gov.briravik.clapi.pkcs12.bags.ShroudedKeyBag;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Logs;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyStoreException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * KeyCipher that protects keys with a password-based cipher
 * (PBE with SHA1 and 3-key triple DES in CBC mode).
 * The password is cleared after one protect or recover operation.
 */

final class KeyProtector
    implements KeyCipher
{
        // Class constants
        static final Oid pbeAlgorithm = Oids.pbeWithSHAAnd3_KeyTripleDES_CBC;
    /**
     * PBE scheme shared by protect and recover. recover rejects a bag that names any other
     * algorithm.
     */
    static final AlgorithmIdentifier pbeAlgorithmId =
        new AlgorithmIdentifier (pbeAlgorithm);

        // Class variables
        private byte [] passwordBytes;
        private SecretKey derivedKey;
        private AlgorithmParameters cipherParams;
        private java.security.MessageDigest sha1Digest;

        /**
         * Object constructor for this class.
         */
        public KeyProtector(char[] password)
        {
        if (password == null)
        {
            throw new IllegalArgumentException( "password can't be null");
        }

            // Init values
            sha1Digest = au.gov.briravik.common.utils.Providers.getDigest(Oids.sha1);
        // Each char becomes two big-endian bytes with no terminator. For example, 'A' (0x0041)
        // gives 0x00, 0x41, and an n-char password gives 2n bytes.
        this.passwordBytes = new byte[2 * password.length];
            int i=0;
            // Store each char as two big-endian bytes
            for (int j=0; j<password.length; j++)
            {
                this.passwordBytes[i++] = (byte)(password[j]>>8);
                this.passwordBytes[i++] = (byte)password[j];
            }
    }


    /**
     * Zeroes the password if neither protect nor recover has already cleared it.
     */
    protected void finalize()
    {
        if (this.passwordBytes !=null)
        {
            // Drop stale password
            java.util.Arrays.fill(this.passwordBytes, (byte) 0);
            this.passwordBytes = null;
        }
    }

        /**
         * Protect the key by:
         *   - deriving a PBE key from the password and a random salt.
         *   - encrypting the encoded key with that PBE key.
         *   - making the digest of the password and the plaintext key.
         *   - putting the salt, the encrypted key and the digest into a ShroudedKeyBag
         * Finally, encode the ShroudedKeyBag into a byte array for storage.
         */
        public ByteArray protect(java.security.Key key)
        throws java.security.KeyStoreException
        {

            // Init values
            byte[] plaintextKey = null;
            byte[] encryptedKey = null;
            byte[] encryptedKeyDigest = null;
            // The salt is 20 bytes, the same as the SHA-1 digest. The layout written below and
            // read in recover depends on both lengths.
            byte[] salt = new byte[20];
            ByteArray wrappedKey = null;

        if (  ( key == null ) )
        {
            throw new IllegalArgumentException( "plaintext key can't be null");
        }

        // Get the (supposed) plaintext of the key
            plaintextKey = key.getEncoded();

        // Encrypt the private key

            try
            {
            new java.security.SecureRandom().nextBytes(salt);
                // recover uses the same salt length and 8192 iterations. Changing either here
                // makes existing protected keys unrecoverable.
                PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, 8192);
                MessageDigest sha1Digest = au.gov.briravik.common.utils.Providers.getDigest(Oids.sha1);
                // This derivation must stay byte-for-byte identical to the one in recover. After
                // the password bytes are cleared, this line fails and the failure surfaces as
                // KeyStoreException.
                Pkcs12KeyDerivation pkcs12gen = new Pkcs12KeyDerivation(new String(this.passwordBytes), pbeSpec, sha1Digest, true);
                derivedKey = pkcs12gen.deriveKey(pbeAlgorithmId.getAlgorithmOID());
                cipherParams = pkcs12gen.deriveParameters(derivedKey.getAlgorithm());
         	   ByteArray encryptedPrivateKey = new ByteArray();
         	   AsymmetricWrapCipher pbeCipher = au.gov.briravik.common.utils.Providers.getAsymmetricWrapCipher(
         			   derivedKey.getAlgorithm());
         	   pbeCipher.init(Cipher.ENCRYPT_MODE, derivedKey, cipherParams);
         	   encryptedPrivateKey.append(pbeCipher.update(key.getEncoded()));
         	   encryptedPrivateKey.append(pbeCipher.doFinal());
                encryptedKey = encryptedPrivateKey.getDefensiveBytes();
            }
            catch (Exception e)
            {
                // Log the failure and report it as a key store error
            String errorMessage = "KeyProtectorClient.protect: Unknown exception - " + e.getMessage();
                Logs.log(CsiLogCategory.UNEXPECTED_ERROR, errorMessage, e);
                throw new KeyStoreException( errorMessage );
            }

        // Generate the digest of the password and the key, then drop the password
        this.sha1Digest.reset();
        this.sha1Digest.update(this.passwordBytes);
        java.util.Arrays.fill(this.passwordBytes, (byte) 0);
        this.passwordBytes = null;
        this.sha1Digest.update(plaintextKey);
        encryptedKeyDigest = this.sha1Digest.digest();
        this.sha1Digest.reset();

            // Lay out salt, encrypted key and digest one after another
            byte[] pkcs8Content = new byte[20 + encryptedKey.length + 20];
            System.arraycopy(salt, 0, pkcs8Content, 0, 20);
            System.arraycopy(encryptedKey, 0, pkcs8Content, 20, encryptedKey.length);
            System.arraycopy(encryptedKeyDigest, 0, pkcs8Content, encryptedKey.length + 20, 20);

            // Create the ShroudedKeyBag
        try
        {
        	ShroudedKeyBag shroudedKey = new ShroudedKeyBag(
                    pbeAlgorithmId, new ByteArray(pkcs8Content));
        	wrappedKey = shroudedKey.encode();
        }
        catch (CoderException e)
        {
                    throw new java.security.KeyStoreException( e.getMessage() );
        }
	    catch (IOException e)
    	{
            throw new java.security.KeyStoreException( e.getMessage() );
        }

        return wrappedKey;
    }


    /**
     * Recover the key by:
     *   - splitting the content into salt, encrypted key and digest.
     *   - deriving the PBE key from the password and the salt.
     *   - decrypting the key with that PBE key.
     *   - making the digest of the password and the recovered key.
     *   - comparing the two digests
     * If the compare succeeds, the decrypted key is returned.
     *
     * @param protectedKey the ShroudedKeyBag holding the protected key
     */
    public byte [] recover(ShroudedKeyBag protectedKey)
        throws java.security.UnrecoverableKeyException
    {

        // Init values
        byte[] encryptedKey = null;
        byte[] encryptedKeyDigest = null;
        byte [] plaintextKey = null;
        byte[] pkcs8Content = null;
        byte[] salt = new byte[20];

        // First ensure we know how to handle the algorithm we're attempting to decrypt with.
        if ( !protectedKey.getEncryptionAlgorithm().getAlgorithmOID().equals( pbeAlgorithm ) )
        {
                throw new java.security.UnrecoverableKeyException("Unsupported key protection algorithm");
        }

        /*
         * Split the content field up into its components
         */
            pkcs8Content = protectedKey.getEncryptedData().getDefensiveBytes();
        // Content shorter than 40 bytes makes this length negative. That throws
        // NegativeArraySizeException, not UnrecoverableKeyException.
        encryptedKey = new byte[pkcs8Content.length-20-20];
        encryptedKeyDigest = new byte[20];
        System.arraycopy(pkcs8Content, 0, salt, 0, 20);
        System.arraycopy(pkcs8Content, 20, encryptedKey, 0, encryptedKey.length);
        System.arraycopy(pkcs8Content, 20 + encryptedKey.length, encryptedKeyDigest, 0, 20);

        /*
         * Derive the password key and then decrypt the encrypted key
         */
        try {
            PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, 8192);
            java.security.MessageDigest sha1Digest = au.gov.briravik.common.utils.Providers.getDigest(Oids.sha1);
            Pkcs12KeyDerivation pkcs12gen = new Pkcs12KeyDerivation(new String(this.passwordBytes), pbeSpec, sha1Digest, true);
            derivedKey = pkcs12gen.deriveKey(pbeAlgorithmId.getAlgorithmOID());
            cipherParams = pkcs12gen.deriveParameters(derivedKey.getAlgorithm());
            ByteArray encryptedPrivateKey = new ByteArray();
            AsymmetricWrapCipher pbeCipher = au.gov.briravik.common.utils.Providers.getAsymmetricWrapCipher(derivedKey.getAlgorithm());
            pbeCipher.init(Cipher.DECRYPT_MODE, derivedKey, cipherParams);
            encryptedPrivateKey.append(pbeCipher.update(encryptedKey));
            encryptedPrivateKey.append(pbeCipher.doFinal());
            plaintextKey = encryptedPrivateKey.getDefensiveBytes();
        }
        catch (javax.crypto.BadPaddingException bpe) {
            // Bad padding means a wrong password: log it and
            // report it to the caller.
            String errorMessage = "Incorrect password accessing a CSI certificate store key.";
                    Logs.log(CsiLogCategory.INCORRECT_PASSWORD, errorMessage);
            throw new java.security.UnrecoverableKeyException( errorMessage );
        }
        catch (Exception e) {
            // Log the failure and report it as an unrecoverable key
            String errorMessage = "KeyProtectorClient.recover: Unknown exception - " + e.getMessage();
                    Logs.log(CsiLogCategory.UNEXPECTED_ERROR, errorMessage, e);
            throw new java.security.UnrecoverableKeyException( errorMessage );
        }

        // Generate the digest of the password and the recovered key, then drop the password
        this.sha1Digest.update(this.passwordBytes);
        java.util.Arrays.fill(this.passwordBytes, (byte) 0);
        this.passwordBytes = null;
        this.sha1Digest.update(plaintextKey);
        byte[] plaintextKeyDigest = this.sha1Digest.digest();
        this.sha1Digest.reset();

        // Compare the digest of the recovered key with the digest
        // extracted from the content field
        for (int i=0; i < 20; i++)
        {
        	if (plaintextKeyDigest[i] != encryptedKeyDigest[i])
            {
                    String errorMessage = "Incorrect password accessing a CSI certificate store key.";
                    Logs.log(CsiLogCategory.INCORRECT_PASSWORD, errorMessage);
                throw new java.security.UnrecoverableKeyException( errorMessage );
            }
        }

        return plaintextKey;
    }
}
