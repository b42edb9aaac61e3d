package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.pkcs12.bags.ShroudedKeyBag;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.Providers;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

/**
 * KeyCipher used for the csistore of a CSI running in server mode.
 * The key is protected the way the standard Java key store protects its keys:
 * it is xored with a SHA-1 key stream drawn from the password and a random salt.
 * The content holds the salt, the encrypted key and the digest of the password and
 * the plaintext key, laid out as KeyProtector does.
 * The password is cleared after one protect or recover operation.
 */
final class ServerKeyCipher implements KeyCipher
{
    // Key protection algorithm of the Java key store
    static final Oid pbeAlgorithm = new Oid("1.3.6.1.4.1.42.2.17.1.1");
    /**
     * Only this algorithm is accepted by recover.
     */
    private static final AlgorithmIdentifier pbeAlgorithmId = new AlgorithmIdentifier(pbeAlgorithm);

    private static final int SALT_LENGTH = 20;
    private static final int DIGEST_LENGTH = 20;

    private byte[] passwordBytes;

    /**
     * Object constructor for this class.
     */
    ServerKeyCipher(char[] password)
    {
        if (password == null)
        {
            throw new IllegalArgumentException("password can't be null");
        }
        // Store each char as two big-endian bytes
        this.passwordBytes = new byte[2 * password.length];
        for (int i = 0, j = 0; j < password.length; j++)
        {
            this.passwordBytes[i++] = (byte) (password[j] >> 8);
            this.passwordBytes[i++] = (byte) password[j];
        }
    }

    /**
     * Protects the key and encodes it as a ShroudedKeyBag.
     */
    public ByteArray protect(Key key) throws KeyStoreException
    {
        if (key == null)
        {
            throw new IllegalArgumentException("plaintext key can't be null");
        }
        byte[] plaintextKey = key.getEncoded();
        if (plaintextKey == null)
        {
            throw new KeyStoreException("The key has no encoded form.");
        }

        // The layout is salt (20) | encrypted key | digest (20). A 100-byte key gives 140 bytes.
        byte[] content = new byte[SALT_LENGTH + plaintextKey.length + DIGEST_LENGTH];
        byte[] salt = new byte[SALT_LENGTH];
        Providers.getSecureRandom().nextBytes(salt);
        System.arraycopy(salt, 0, content, 0, SALT_LENGTH);
        // This must run before checkDigest, which clears the password.
        xorKeyStream(salt, plaintextKey, content, SALT_LENGTH);
        // The digest covers the plaintext, not the ciphertext.
        System.arraycopy(checkDigest(plaintextKey), 0, content, SALT_LENGTH + plaintextKey.length, DIGEST_LENGTH);
        Arrays.fill(plaintextKey, (byte) 0);

        try
        {
            return new ShroudedKeyBag(pbeAlgorithmId, new ByteArray(content)).encode();
        }
        catch (CoderException e)
        {
            throw new KeyStoreException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new KeyStoreException(e.getMessage());
        }
    }

    /**
     * Recovers the encoded key, checking the password against the stored digest.
     */
    public byte[] recover(ShroudedKeyBag protectedKey) throws UnrecoverableKeyException
    {
        if (!protectedKey.getEncryptionAlgorithm().getAlgorithmOID().equals(pbeAlgorithm))
        {
            throw new UnrecoverableKeyException("Unsupported key protection algorithm");
        }
        byte[] content = protectedKey.getEncryptedData().getDefensiveBytes();
        // The encrypted key may be empty, but the salt and digest must both be present.
        if (content.length < SALT_LENGTH + DIGEST_LENGTH)
        {
            throw new UnrecoverableKeyException("The protected key is too short.");
        }

        byte[] salt = new byte[SALT_LENGTH];
        System.arraycopy(content, 0, salt, 0, SALT_LENGTH);
        byte[] encryptedKey = new byte[content.length - SALT_LENGTH - DIGEST_LENGTH];
        System.arraycopy(content, SALT_LENGTH, encryptedKey, 0, encryptedKey.length);
        byte[] plaintextKey = new byte[encryptedKey.length];
        // This runs before checkDigest for the same reason as in protect: checkDigest clears the
        // password.
        xorKeyStream(salt, encryptedKey, plaintextKey, 0);

        byte[] storedDigest = new byte[DIGEST_LENGTH];
        System.arraycopy(content, SALT_LENGTH + encryptedKey.length, storedDigest, 0, DIGEST_LENGTH);
        // MessageDigest.isEqual compares the whole arrays. A mismatch means either a wrong
        // password or altered content.
        if (!MessageDigest.isEqual(checkDigest(plaintextKey), storedDigest))
        {
            String errorMessage = "Incorrect password accessing a CSI certificate store key.";
            Logs.log(CsiLogCategory.INCORRECT_PASSWORD, errorMessage);
            throw new UnrecoverableKeyException(errorMessage);
        }
        return plaintextKey;
    }

    /**
     * Xors the input with the key stream SHA-1(password | salt), SHA-1(password | previous block), ...
     */
    private void xorKeyStream(byte[] salt, byte[] in, byte[] out, int outOffset)
    {
        MessageDigest sha1 = Providers.getDigest(Oids.sha1);
        // Only the first block uses the salt. Byte 20 onwards uses SHA-1(password | previous
        // block). digest() returns a new array, so the salt is not changed.
        byte[] block = salt;
        for (int i = 0; i < in.length; i++)
        {
            if (i % DIGEST_LENGTH == 0)
            {
                sha1.update(this.passwordBytes);
                sha1.update(block);
                block = sha1.digest();
            }
            out[outOffset + i] = (byte) (in[i] ^ block[i % DIGEST_LENGTH]);
        }
    }

    /**
     * Digest of the password and the plaintext key; drops the password.
     */
    private byte[] checkDigest(byte[] plaintextKey)
    {
        MessageDigest sha1 = Providers.getDigest(Oids.sha1);
        sha1.update(this.passwordBytes);
        // The password is zeroed right after use, so only one protect or recover per instance gets
        // the real password.
        Arrays.fill(this.passwordBytes, (byte) 0);
        sha1.update(plaintextKey);
        return sha1.digest();
    }
}
