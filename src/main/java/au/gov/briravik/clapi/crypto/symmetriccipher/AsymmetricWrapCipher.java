/*
 * Holds either a symmetric block cipher (3DES, RC2 or AES) or an RSA key-wrapping cipher, chosen
 * by the first token of a slash-separated transformation string. After construction exactly one of
 * cipher and keyWrapCipher is non-null. The SecretKey init methods, update, doFinal and
 * getBlockSize need the block cipher, while init(int, Key), wrap and unwrap need the RSA cipher;
 * calling the wrong group throws IllegalStateException. Callers construct, then init, then either
 * stream data through update and doFinal or call wrap and unwrap. One SecureRandom, taken at
 * construction, is passed to every init.
 */
package au.gov.briravik.clapi.crypto.symmetriccipher;

import au.gov.briravik.clapi.crypto.RsaCipher;
import au.gov.briravik.common.utils.Providers;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public final class AsymmetricWrapCipher {

    /**
     * Values 1 to 4 match the javax.crypto.Cipher constants, and the int is passed unchanged to
     * the underlying engine's init.
     */
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;
    public static final int WRAP_MODE = 3;
    public static final int UNWRAP_MODE = 4;
    public static final int SIGN_MODE = 5;
    public static final int VERIFY_MODE = 6;
    public static final int DIGEST_MODE = 7;

    /**
     * Exactly one of these two is set by the constructor, and every method checks its own one to
     * decide whether the call is allowed.
     */
    private BlockCipher cipher = null;
    private RsaCipher keyWrapCipher = null;
    private SecureRandom random = null;

    /**
     * Creates a symmetric cipher or an RSA key wrapping cipher.
     * @param transformation "algorithm", optionally followed by "/mode" and "/padding".
     * Algorithms: "3DES", "DES3", "DESede", "RC2", "AES", "RSA"
     */
    public AsymmetricWrapCipher(String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // Tokenise transformation parameter into component parts
        StringTokenizer tokens = new StringTokenizer(transformation, "/");
        // A null string makes the StringTokenizer constructor throw NullPointerException, and an
        // empty or all-slash string makes nextToken throw NoSuchElementException. Empty tokens are
        // skipped, so "AES//PKCS5Padding" makes the padding name the mode, and any tokens after
        // the third are ignored.
        String algorithm = tokens.nextToken();
        String strMode = (tokens.hasMoreTokens()) ? tokens.nextToken() : null;
        String strPadding = (tokens.hasMoreTokens()) ? tokens.nextToken() : null;
        // Instantiate the cipher for the algorithm
        if (algorithm.equals("3DES") || algorithm.equals("DES3") || algorithm.equals("DESede"))
        {
            cipher = new TripleDes();
        } else if (algorithm.equals("RC2"))
        {
            cipher = new Rc2();
        } else if (algorithm.equals("AES"))
        {
            cipher = new Rijndael();
        } else if (algorithm.equals("RSA"))
        {
            keyWrapCipher = new RsaCipher();
        } else
        {
            // The comparisons are case-sensitive, so "aes" or "Rsa" ends up here.
            throw new NoSuchAlgorithmException(transformation
                    + "is not supported by the CSI");
        }
        // Set the operating mode if given
        if (strMode != null)
        {
            // Mode and padding go to whichever cipher was created, and they are applied before any
            // init.
            if (cipher != null) cipher.engineSetMode(strMode); else keyWrapCipher.setMode(strMode);
        }
        // Set the padding scheme if given
        if (strPadding != null)
        {
            if (cipher != null) cipher.engineSetPadding(strPadding); else keyWrapCipher.setPadding(strPadding);
        }
        // This one random source is reused by every later init on this instance.
        random = Providers.getSecureRandom();
    }

    /**
     * Initialises the symmetric cipher.
     * @param mode   One of the mode constants of this class
     * @param skey   The symmetric key
     * @param params The algorithm parameters
     */
    public final void init(int mode, SecretKey skey, AlgorithmParameters params)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (cipher == null)
        {
            throw new IllegalStateException("CipherWrapper is not properly initialised.");
        }
        // Fails with IllegalStateException when the transformation was "RSA".
        cipher.engineInit(mode, skey, params, random);
    }

    /**
     * Initialises the symmetric cipher.
     * @param mode   One of the mode constants of this class
     * @param skey   The symmetric key
     * @param params The algorithm parameter specification
     */
    public final void initWithParameterSpec(int mode, SecretKey skey, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (cipher == null)
        {
            throw new IllegalStateException("CipherWrapper is not properly initialised.");
        }
        cipher.engineInit(mode, skey, params, random);
    }

    /**
     * Initialises only the RSA cipher, with a public or private Key rather than a SecretKey.
     */
    public final void init(int mode, Key key) throws InvalidKeyException
    {
        if (keyWrapCipher == null)
        {
            throw new IllegalStateException("CipherWrapper is not properly initialised.");
        }
        keyWrapCipher.init(mode, key, random);
    }

    public final byte[] update(byte[] buffer) throws IllegalStateException
    {
        // A null buffer throws NullPointerException here, before the state check runs.
        return update(buffer, 0, buffer.length);
    }

    public final byte[] update(byte[] buffer, int offset, int length) throws IllegalStateException
    {
        if (cipher == null)
        {
            throw new IllegalStateException("CipherWrapper is not properly initialised.");
        }
        return cipher.engineUpdate(buffer, offset, length);
    }

    public final byte[] doFinal() throws IllegalStateException, IllegalBlockSizeException, BadPaddingException
    {
        if (cipher == null)
        {
            throw new IllegalStateException("CipherWrapper is not properly initialised.");
        }
        // Adds no input of its own, so all data must already have gone through update; the
        // returned bytes are whatever the engine still holds, after padding is applied or removed.
        return cipher.engineDoFinal(null, 0, 0);
    }

    public final byte[] wrap(SecretKey key) throws IllegalStateException, IllegalBlockSizeException, InvalidKeyException
    {
        if (keyWrapCipher == null)
        {
            throw new IllegalStateException("CipherWrapper is not initalised for key wrapping.");
        }
        return keyWrapCipher.wrap(key);
    }

    public final Key unwrap(byte[] buffer, String algorithm, int mode)
            throws IllegalStateException, InvalidKeyException, NoSuchAlgorithmException
    {
        if (keyWrapCipher == null)
        {
            throw new IllegalStateException("CipherWrapper is not initalised for key unwrapping.");
        }
        // The algorithm name and mode are passed on so the RSA cipher can rebuild the right kind
        // of Key from the wrapped bytes.
        return keyWrapCipher.unwrap(buffer, algorithm, mode);
    }

    public final int getBlockSize()
    {
        if (cipher == null)
        {
            throw new IllegalStateException("CipherWrapper is not properly initialised.");
        }
        return cipher.engineGetBlockSize();
    }

} // AsymmetricWrapCipher
