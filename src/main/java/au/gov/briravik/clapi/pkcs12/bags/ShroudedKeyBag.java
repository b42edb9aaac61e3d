/*
 * Holds a private key encrypted under a password, as an ASN.1 SEQUENCE of an AlgorithmIdentifier
 * and the encrypted bytes. Encryption and decryption both run the password through
 * Pkcs12KeyDerivation with SHA-1: deriveKey builds the cipher key from the algorithm OID, then
 * deriveParameters builds the IV, and the wrap cipher processes the data in one update plus
 * doFinal. The salt and iteration count travel inside the AlgorithmIdentifier, so getPrivateKey
 * can rebuild the same key from the password alone. The decrypted bytes are read as PKCS#8 to find
 * the key algorithm before a KeyFactory turns them into a PrivateKey.
 */
package au.gov.briravik.clapi.pkcs12.bags;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.Pkcs8EncodedPrivateKey;
import au.gov.briravik.clapi.crypto.symmetriccipher.AsymmetricWrapCipher;
import au.gov.briravik.clapi.pkcs12.Pkcs12Exception;
import au.gov.briravik.clapi.pkcs12.Pkcs12KeyDerivation;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Providers;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

public class ShroudedKeyBag extends ASN1Sequence {
    /**
     * Cached Class for PBEParameterSpec, loaded through class$ on first use in getPrivateKey.
     */
    static Class pbeParameterSpecClass;

    public ShroudedKeyBag() {
        addComponent(new AlgorithmIdentifier(), "encryptionAlgorithm");
        addComponent(new OctetString(), "encryptedData");
    }

    public ShroudedKeyBag(Key key, String password) throws Pkcs12Exception {
        if (key == null) {
            throw (new IllegalArgumentException(
                    "ShroudedKeyBag(Key,String) - Key is null."));
        }
        if (password == null) {
            throw (new IllegalArgumentException(
                    "ShroudedKeyBag(Key,String) - String is null."));
        }
        // Each bag gets a fresh 20-byte random salt and 2048 iterations; both are stored in the
        // PBE parameters below, so nothing else has to keep them.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[20];
        random.nextBytes(salt);
        PBEParameterSpec spec = new PBEParameterSpec(salt, 2048);
        try {
            MessageDigest digest = Providers.getDigest(Oids.sha1);
            Pkcs12KeyDerivation derivation = new Pkcs12KeyDerivation(password, spec, digest);
            // The key length and JCA key algorithm come from the JCA mapping of this OID, which
            // deriveKey splits as name/bits/algorithm.
            SecretKey secretKey = derivation.deriveKey(Oids.pbeWithSHAAnd3_KeyTripleDES_CBC);
            // Must follow deriveKey: deriveParameters derives an 8-byte IV with purpose id 2, and
            // for RC2 it also uses the key bits that deriveKey stored.
            AlgorithmParameters parameters = derivation.deriveParameters(secretKey.getAlgorithm());
            ByteArray encrypted = new ByteArray();
            AsymmetricWrapCipher cipher = Providers.getAsymmetricWrapCipher(secretKey.getAlgorithm());
            cipher.init(AsymmetricWrapCipher.ENCRYPT_MODE, secretKey, parameters);
            encrypted.append(cipher.update(key.getEncoded()));
            encrypted.append(cipher.doFinal());
            // Saves the salt and iteration count next to the same OID so getPrivateKey can derive
            // the key again.
            AlgorithmParameters pbeParameters = Providers.getAlgorithmParameters("PBE");
            pbeParameters.init(spec);
            addComponent(new AlgorithmIdentifier(Oids.pbeWithSHAAnd3_KeyTripleDES_CBC, pbeParameters), 
                    "encryptionAlgorithm");
            addComponent(new OctetString(encrypted), "encryptedData");
        } catch (Exception e) {
            throw (new Pkcs12Exception("Unexpected Exception.", e));
        }
    }

    /**
     * Wraps already encrypted data with its algorithm as given; nothing is checked against any
     * password here.
     */
    public ShroudedKeyBag(AlgorithmIdentifier algorithm, ByteArray encryptedData) {
        if (algorithm == null) {
            throw (new IllegalArgumentException(
                    "ShroudedKeyBag(AlgorithmIdentifier,ByteArray) - AlgorithmIdentifier is null."));
        }
        if (encryptedData == null) {
            throw (new IllegalArgumentException(
                    "ShroudedKeyBag(AlgorithmIdentifier,ByteArray) - ByteArray is null."));
        }
        addComponent(algorithm, "encryptionAlgorithm");
        addComponent(new OctetString(encryptedData), "encryptedData");
    }

    public AlgorithmIdentifier getEncryptionAlgorithm() {
        return (AlgorithmIdentifier) getComponent("encryptionAlgorithm");
    }

    public ByteArray getEncryptedData() {
        OctetString encryptedData = (OctetString) getComponent("encryptedData");
        return encryptedData.getValue();
    }

    public PrivateKey getPrivateKey(String password) throws Pkcs12Exception {
        if (password == null) {
            throw (new IllegalArgumentException(
                    "ShroudedKeyBag.getPrivateKey(String) - String is null"));
        }
        try {
            // Throws InvalidParameterSpecException when the stored parameters cannot be read as a
            // PBE salt and iteration count.
            PBEParameterSpec spec = (PBEParameterSpec) getEncryptionAlgorithm().getAlgorithmParameters().
                    getParameterSpec(pbeParameterSpecClass == null ? (pbeParameterSpecClass = class$("javax.crypto.spec.PBEParameterSpec")) : pbeParameterSpecClass);

            MessageDigest digest = Providers.getDigest(Oids.sha1);

            Pkcs12KeyDerivation derivation = new Pkcs12KeyDerivation(password, spec, digest);

            // Uses the stored OID rather than a fixed one, so cipher and key size follow whatever
            // OID the bag carries.
            SecretKey secretKey = derivation.deriveKey(getEncryptionAlgorithm().getAlgorithmOID());
            AlgorithmParameters parameters = derivation.deriveParameters(secretKey.getAlgorithm());
            ByteArray decrypted = new ByteArray();
            AsymmetricWrapCipher cipher = Providers.getAsymmetricWrapCipher(secretKey.getAlgorithm());
            cipher.init(AsymmetricWrapCipher.DECRYPT_MODE, secretKey, parameters);
            decrypted.append(cipher.update(getEncryptedData().getBytes()));
            decrypted.append(cipher.doFinal());
            Pkcs8EncodedPrivateKey privateKeyInfo = new Pkcs8EncodedPrivateKey();
            // Decoded only to learn the key's algorithm OID; the KeyFactory below receives the
            // full decrypted bytes.
            privateKeyInfo.decode(decrypted);
            KeyFactory keyFactory = Providers.getKeyFactory(Oids.getJCAMapping(privateKeyInfo.getAlgorithmOid()));
            return (keyFactory.generatePrivate(new PKCS8EncodedKeySpec(decrypted.getBytes())));
        } catch (InvalidParameterSpecException e) {
            // IOException and IllegalStateException are reported as IO_ERROR and every other
            // listed exception as CRYPTO_ERROR; unchecked exceptions not listed here pass through
            // unwrapped.
            throw (new Pkcs12Exception(CsiLogCategory.CRYPTO_ERROR, "Unable to retrieve private key.",
                    e));
        } catch (NoSuchAlgorithmException e) {
            throw (new Pkcs12Exception(CsiLogCategory.CRYPTO_ERROR, "Unable to retrieve private key.",
                    e));
        } catch (CoderException e) {
            throw (new Pkcs12Exception(CsiLogCategory.CRYPTO_ERROR, "Unable to retrieve private key.",
                    e));
        } catch (IOException e) {
            throw (new Pkcs12Exception(CsiLogCategory.IO_ERROR,
                    "Unable to retrieve private key.", e));
        } catch (InvalidKeyException e) {
            throw (new Pkcs12Exception(CsiLogCategory.CRYPTO_ERROR, "Unable to retrieve private key.",
                    e));
        } catch (InvalidAlgorithmParameterException e) {
            throw (new Pkcs12Exception(CsiLogCategory.CRYPTO_ERROR, "Unable to retrieve private key.",
                    e));
        } catch (IllegalStateException e) {
            throw (new Pkcs12Exception(CsiLogCategory.IO_ERROR,
                    "Unable to retrieve private key.", e));
        } catch (IllegalBlockSizeException e) {
            throw (new Pkcs12Exception(CsiLogCategory.CRYPTO_ERROR, "Unable to retrieve private key.",
                    e));
        } catch (BadPaddingException e) {
            throw (new Pkcs12Exception(CsiLogCategory.CRYPTO_ERROR, "Unable to retrieve private key.",
                    e));
        } catch (InvalidKeySpecException e) {
            throw (new Pkcs12Exception(CsiLogCategory.CRYPTO_ERROR, "Unable to retrieve private key.",
                    e));
        }
    }

    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError with its
     * cause; getPrivateKey uses it to fill pbeParameterSpecClass.
     */
    static Class class$(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(e));
        }
    }
}
