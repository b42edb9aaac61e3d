/*
 * Builds and reads the CMS recipient entry that carries a content-encryption key wrapped with a
 * recipient's public key. The no-argument constructor lays out empty components for decoding,
 * while the certificate constructor fills them by wrapping a secret key for sending. unwrapKey
 * reverses this with the matching private key to recover the key for a named content algorithm.
 * Components are looked up by the names given when they were added.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.InvalidConfigurationException;
import au.gov.briravik.clapi.crypto.symmetriccipher.AsymmetricWrapCipher;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Providers;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

public final class KeyTransRecipientInfo extends ASN1Sequence
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.KeyTransRecipientInfo ::= SEQUENCE {
    //   version                     Version,  -- always set to 0 or 2
    //   recipientId                 RecipientIdentifier,
    //   keyEncryptionAlgorithm      KeyEncryptionAlgorithmIdentifier,
    //   encryptedKey                EncryptedKey }
    //----------------------------------------------------------------

    

    /**
    Constructor for use by ASN.1 runtime.
    */
    public KeyTransRecipientInfo()
    {
        // Empty shells in definition order; the decoder fills them, and the getters below cast
        // each one by its name.
        addComponent(new Asn1Integer(),                   "version");
        addComponent(new Identifier(),                    "recipientId");
        addComponent(new AlgorithmIdentifier(),           "keyEncryptionAlgorithm");
        addComponent(new au.gov.briravik.clapi.asn1.OctetString(),               "encryptedKey");
    }

    /**
    Constructor for use by Packager.
    @throws PackagingException Thrown if an error occurs creating the SEQ.
    @throws IOException Thrown if an error occurs creating the SEQ.
    */
    public KeyTransRecipientInfo(CsiCertificate cert,
                                 SecretKey      key) throws IOException
    {
        if  (cert == null)
        {
            throw new IllegalArgumentException("KeyTransRecipientInfo(CsiCertificate, SecretKey) : CsiCertificate is null.");
        }
        if  (key == null)
        {
            throw new IllegalArgumentException("KeyTransRecipientInfo(CsiCertificate, SecretKey) : SecretKey is null.");
        }
        
        try
        {
            // The order of addComponent calls fixes the encoding order, so the key algorithm and
            // the wrapped key must be added after these two, as done below.
            addComponent(new Asn1Integer(0L),              "version");
            addComponent(new Identifier(cert),             "recipientId");

            AsymmetricWrapCipher cipher = null;

            // The wrapping cipher and the recorded algorithm identifier are both chosen from the
            // certificate's public key algorithm, compared ignoring case, so "rsa" and "RSA" both
            // take the first branch; each branch records a NULL parameter.
            String keyAlg = cert.getPublicKey().getAlgorithm();

            if ("RSA".equalsIgnoreCase(keyAlg))
            {
                cipher = Providers.getAsymmetricWrapCipher("RSA");
                this.addComponent(new AlgorithmIdentifier(Oids.rsaEncryption, new Null()), "keyEncryptionAlgorithm");
            }
            else if ("DSA".equalsIgnoreCase(keyAlg))
            {
                cipher = Providers.getAsymmetricWrapCipher("DSA");
                this.addComponent(new AlgorithmIdentifier(Oids.dsa, new Null()), "keyEncryptionAlgorithm");
            }
            else
            {
                // Any other key type stops construction here, before any cipher is initialised.
                throw new PackagingException("KeyTransRecipientInfo(CsiCertificate,SecretKey) : This certificate specifies an unsupported wrapping algorithm.");
            }

            // The cipher must be put in wrap mode with the recipient's public key before wrap is
            // called; the wrapped bytes become the encryptedKey octet string.
            cipher.init(Cipher.WRAP_MODE, cert.getPublicKey());
            addComponent(new au.gov.briravik.clapi.asn1.OctetString(cipher.wrap(key)),     "encryptedKey");
        }
        catch (InvalidKeyException ikx)
        {
            // Key and block-size failures from the cipher are rethrown as PackagingException, with
            // the original kept as the cause.
            throw new PackagingException("KeyTransRecipientInfo(CsiCertificate,SecretKey) : "+ikx.getMessage(), ikx);
        }
        catch (IllegalBlockSizeException ibsx)
        {
            throw new PackagingException("KeyTransRecipientInfo(CsiCertificate,SecretKey) : "+ibsx.getMessage(), ibsx);
        }
        catch (CertificateException cx)
        {
            // A CertificateException raised while reading the certificate, such as when building
            // the identifier, is wrapped the same way.
            throw new PackagingException("KeyTransRecipientInfo(CsiCertificate,SecretKey) : "+cx.getMessage(), cx);
        }
    }

    /**
    Gets the version.
    @return Returns the version.
    */
    public int getVersion()
    {
        return ((Asn1Integer)getComponent("version")).value.intValue();
    }

    /**
    Gets the RecipientIdentifier.
    @return Returns the recipientID.
    */
    public Identifier getRecipientId()
    {
        return (Identifier)getComponent("recipientId");
    }

    /**
    Gets the KeyEncryptionAlgorithm.
    @return Returns the keyEncryptionAlgorithm.
    */
    public AlgorithmIdentifier getKeyEncryptionAlgorithm()
    {
        return (AlgorithmIdentifier)getComponent("keyEncryptionAlgorithm");
    }

    /**
    Gets the EncryptedkeyData.
    @return Returns the encryptedKeyData.
    */
    public ByteArray getEncryptedKey()
    {
        // Returns the wrapped key bytes exactly as stored; they only become a usable key through
        // unwrapKey with the matching private key.
        return ((au.gov.briravik.clapi.asn1.OctetString)getComponent("encryptedKey")).getValue();
    }


    /** UNWRAPS the internal data using supplied private key*/
    public SecretKey unwrapKey(PrivateKey key, AlgorithmIdentifier contentEncryptionAlgorithm) throws IOException
    {
        try
        {
            // check the wrapping algorithm is supported..
            String s = getKeyEncryptionAlgorithm().getAlgorithmName();
            if (s.indexOf("RSA") == -1 && s.indexOf("DSA") != -1) {
                throw new PackagingException("KeyTransRecipientInfo.unwrapKey(PrivateKey, AlgorithmIdentifier) : This certificate specifies an unsupported wrapping algorithm.");
            }

            // The wrapping cipher is looked up by the algorithm name recorded in the message, then
            // set to unwrap mode with the caller's private key.
            AsymmetricWrapCipher cipher = Providers.getAsymmetricWrapCipher(s);

            cipher.init(Cipher.UNWRAP_MODE, key);

            // Only the part before the first slash is passed to unwrap, so "AES/CBC/PKCS5Padding"
            // becomes "AES"; the name must contain a '/', because indexOf returns -1 otherwise and
            // substring(0, -1) throws.
            String algName= contentEncryptionAlgorithm.getAlgorithmName();
            
            // algorithm part before the first '/'
            algName= algName.substring(0, algName.indexOf("/"));
            return (SecretKey)cipher.unwrap(this.getEncryptedKey().getBytes(), algName, 7);


        }
        catch (NoSuchAlgorithmException nsax)
        {
            // A missing algorithm is reported as a configuration problem rather than as a bad
            // message.
            throw new InvalidConfigurationException("KeyTransRecipientInfo.unwrapKey(PrivateKey, Algorithmidentifier) : "+nsax.getMessage());
        }

        catch (InvalidKeyException ikx)
        {
            throw new PackagingException("KeyTransRecipientInfo.unwrapKey(PrivateKey, Algorithmidentifier) : "+ikx.getMessage(), ikx);
        }
    }
} // end of class KeyTransRecipientInfo
