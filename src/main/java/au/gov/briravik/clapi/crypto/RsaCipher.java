/*
 * Wraps a single RsaCipherSpi and forwards each public call, unchanged, to the matching engine
 * method on it, so callers use Cipher-style names without calling the SPI directly. The class
 * keeps no state of its own beyond that instance. Settings made through setMode, setPadding or
 * init stay on it and apply to later wrap, unwrap and size calls on the same object.
 */
package au.gov.briravik.clapi.crypto;

public class RsaCipher {

    /**
     * Created once in the constructor and never replaced, so every call on one RsaCipher reaches
     * the same SPI object and shares its settings.
     */
    private RsaCipherSpi cipher = null;

    /**
     * Create an instance.
     */
    public RsaCipher() {
        cipher = new RsaCipherSpi();
    }

    public void setMode(String mode) throws java.security.NoSuchAlgorithmException {
        cipher.engineSetMode(mode);
    }

    public void setPadding(String paddingString) throws javax.crypto.NoSuchPaddingException {
        cipher.engineSetPadding(paddingString);
    }

    public int getBlockSize() {
        return cipher.engineGetBlockSize();
    }

    public int getOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    public byte[] getIv() {
        return cipher.engineGetIV();
    }

    public java.security.AlgorithmParameters getParameters() {
        return cipher.engineGetParameters();
    }

    /**
     * The three init overloads differ only in how parameters arrive: none, as a spec, or as an
     * AlgorithmParameters object.
     */
    public void init(int opmode, java.security.Key key, java.security.SecureRandom random)
            throws java.security.InvalidKeyException {
        cipher.engineInit(opmode, key, random);
    }

    public void init(int opmode, java.security.Key key, java.security.spec.AlgorithmParameterSpec params,
                     java.security.SecureRandom random) throws java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException {
        cipher.engineInit(opmode, key, params, random);
    }

    public void init(int opmode, java.security.Key key, java.security.AlgorithmParameters params,
                     java.security.SecureRandom random) throws java.security.InvalidKeyException,
            java.security.InvalidAlgorithmParameterException {
        cipher.engineInit(opmode, key, params, random);
    }

    public byte[] wrap(java.security.Key key) throws javax.crypto.IllegalBlockSizeException,
            java.security.InvalidKeyException {
        return cipher.engineWrap(key);
    }

    /**
     * Besides key and algorithm errors, the engine may throw UserCancelledCipherException, which
     * callers must handle separately.
     */
    public java.security.Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException,
            UserCancelledCipherException {
        return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }

    public int getKeySize(java.security.Key key) throws java.security.InvalidKeyException {
        return cipher.engineGetKeySize(key);
    }
} // end: RsaCipher class
