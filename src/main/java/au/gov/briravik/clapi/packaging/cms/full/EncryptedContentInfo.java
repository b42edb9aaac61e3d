/*
 * Holds the CMS EncryptedContentInfo sequence and streams its content through a symmetric cipher.
 * The encrypting constructor sets up the cipher from the key material and records the matching
 * content encryption algorithm identifier. The decoding constructor leaves the cipher null until
 * setSessionKey initialises it from an unwrapped key and the decoded identifier. Content then
 * passes through cipher streams that wrap the DataContent streams, and finish closes the stream in
 * use and, when encrypting, completes the encoding. The calls must run in order: setSessionKey
 * (when decoding), then the content stream getter, then finish.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.crypto.PbeParameters;
import au.gov.briravik.clapi.crypto.SecretKeyMaterial;
import au.gov.briravik.clapi.crypto.symmetriccipher.AsymmetricWrapCipher;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.common.utils.Providers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A wrapped representation of the ASN.1 type EncryptedContentInfo.
 * <br>
 * It is defined as following... <br>
 * <p/>
 * <pre>
 *  EncryptedContentInfo ::= SEQUENCE {
 *    contentType ContentType,
 *    contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *    encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </pre>
 * <p/>
 */
final class EncryptedContentInfo extends ASN1Sequence
{
    /**
     * Shared by both modes; it stays null until addAlgorithmIdentifier or setSessionKey
     * initialises it, and the content streams are built around it.
     */
    private AsymmetricWrapCipher cipher = null;
    /**
     * Set by the stream getters and closed by finish, which does not check for null, so a stream
     * must have been obtained before finish is called.
     */
    private InputStream contentInputStream = null;
    private OutputStream contentOutputStream = null;
    /**
     * Guards the two stream getters and selects the cipher mode in setSessionKey; only the
     * decoding constructor clears it.
     */
    private boolean encrypting = true;

    /**
     * Construct an instance of EncryptedContentInfo for decoding.
     */
    public EncryptedContentInfo()
    {
        super();

        // Cleared so that setSessionKey later initialises the cipher in decrypt mode.
        encrypting = false;

        addComponent(new ASN1ObjectIdentifier(), "contentType");
        addComponent(new AlgorithmIdentifier(), "contentEncryptionAlgorithm");
        // Optional because the encrypted content may be absent; getContentInputStream then returns
        // null.
        addComponent(new Optional(new ASN1Implicit(new DataContent(), 0)), "encryptedContent");
    }

    /**
     * Construct an instance of EncryptedContentInfo for encryption.
     *
     * @param contentType contentType of the content.
     * @param key         the key to use to encrypt the content.
     */
    public EncryptedContentInfo(Oid contentType, SecretKeyMaterial key) throws IOException
    {
        super();

        if (contentType == null)
            throw new IllegalArgumentException("EncryptedContentInfo(Oid,SecretKeyMaterial) : Oid is null.");

        if (key == null)
            throw new IllegalArgumentException("EncryptedContentInfo(Oid,SecretKeyMaterial) : " +
                    "SecretKeyMaterial is null.");

        addComponent(new ASN1ObjectIdentifier(contentType), "contentType");

        // Adds the contentEncryptionAlgorithm component itself, so it must run between the other
        // two addComponent calls to keep the schema order contentType, contentEncryptionAlgorithm,
        // encryptedContent.
        addAlgorithmIdentifier(key);

        addComponent(new Optional(new ASN1Implicit(new DataContent(), 0)), "encryptedContent");
    }

    /**
     * Returns an InputStream which decrypts the encrypted content.
     */
    public InputStream getContentInputStream()
    {
        if (encrypting)
            throw new IllegalStateException("EncryptedContentInfo.getContentInputStream() : " +
                    "Unable to get the content InputStream when encrypting. Use getContentOutputStream() instead.");

        Content encryptedContent = getEncryptedContent();
        if (encryptedContent == null)
            return null;

        try
        {
            // Decrypts as the caller reads, so setSessionKey must have been called first; before
            // that the cipher field is still null.
            contentInputStream = new CsiCipherInputStream(
                    encryptedContent.getInputStream(), cipher);

            return contentInputStream;

        } catch (IOException ioe)
        {
            // A failure to open the underlying stream gives the same null as absent content, so
            // callers cannot tell the two cases apart.
            return null;
        }
    }

    /**
     * Returns an OutputStream we can write the byte[] into.
     */
    public OutputStream getContentOutputStream()
    {
        if (!encrypting)
            throw new IllegalStateException("EncryptedContentInfo.getContentOutputStream() : " +
                    "Unable to get the content OutputStream when decrypting. Use getContentInputStream() instead.");

        Content encryptedContent = getEncryptedContent();
        if (encryptedContent == null)
            return null;

        try
        {
            // Encrypts as the caller writes, using the cipher already initialised in encrypt mode
            // by the constructor.
            contentOutputStream = new CsiCipherOutputStream(
                    encryptedContent.getOutputStream(), cipher);

            return contentOutputStream;

        } catch (IOException ioe)
        {
            return null;
        }
    }

    /**
     * Must be called to flush the encoded content and finish decoding.
     *
     * @throws BadMessageFormatException thrown if the content cannot be encoded.
     */
    public void finish() throws IOException
    {
        try
        {
            if (encrypting)
            {
                // The content stream is flushed and closed before finishEncoding, so all written
                // content is in place before the enclosing sequence is completed.
                contentOutputStream.flush();
                contentOutputStream.close();

                finishEncoding();
            } else
            {
                contentInputStream.close();
            }
        } catch (CoderException ce)
        {
            // Coder failures while completing the encoding are reported as a message format error
            // that keeps the original cause.
            throw new BadMessageFormatException(
                    "EncryptedContentInfo.finish() : " + ce.getMessage(), ce);
        }
    }

    /**
     * Returns the Content Type.
     */
    public Pkcs7DataOid getContentType()
    {
        // A new Pkcs7DataOid is built from the stored identifier value on every call.
        return new Pkcs7DataOid(((ASN1ObjectIdentifier) getComponent("contentType")).oid.getValue());
    }

    /**
     * Returns the AlgorithmIdentifier.
     */
    public AlgorithmIdentifier getContentEncryptionAlgorithm()
    {
        return (AlgorithmIdentifier) getComponent("contentEncryptionAlgorithm");
    }

    /**
     * Set the SecretKey used to decrypt the message.
     * <p/>
     * If the AlgorithmParameters are null then the parameters of the content encryption algorithm are used.
     *
     * @throws java.io.IOException thrown if a message format problem occurs.
     */
    public void setSessionKey(SecretKey secretKey, AlgorithmParameters algorithmParameters) throws IOException
    {
        if (secretKey == null)
            throw new IllegalArgumentException("EncryptedContentInfo.setSessionKey(SecretKey," +
                    "AlgorithmParameters) : SecretKey is null.");

        AlgorithmIdentifier algorithmIdentifier = getContentEncryptionAlgorithm();

        try
        {
            // With no parameters given, both the parameters and the JCA name come from the decoded
            // algorithm identifier, and only PKCS5Padding is appended. With parameters given, the
            // transformation is built from the key's algorithm instead; for example a key
            // algorithm of AES gives AES/CBC/PKCS5Padding.
            if (algorithmParameters == null)
            {
                // Assume the parameters are in the algorithm identifier.
                algorithmParameters = algorithmIdentifier.getAlgorithmParameters();

                String jcaName = algorithmIdentifier.getAlgorithmName();

                cipher = Providers.getAsymmetricWrapCipher(jcaName + "/PKCS5Padding");
            } else
            {
                cipher = Providers.getAsymmetricWrapCipher(secretKey.getAlgorithm() + "/CBC/PKCS5Padding");
            }

            // The mode follows the encrypting flag, which is false for any instance built with the
            // decoding constructor.
            cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    secretKey, algorithmParameters);

        } catch (NoSuchAlgorithmException nsa)
        {
            // A missing algorithm is a packaging error, while a coder failure while reading the
            // decoded identifier means the message itself is malformed.
            throw new PackagingException("Unexpected NoSuchAlgorithmException.", nsa);
        } catch (CoderException ce)
        {
            throw new BadMessageFormatException("Unexpected CoderException.", ce);
        } catch (InvalidKeyException ike)
        {
            throw new PackagingException(
                    "EncryptedContentInfo.setSessionKey(SecretKey,AlgorithmParameters) :  " +
                    ike.getMessage(), ike);
        } catch (InvalidAlgorithmParameterException iape)
        {
            throw new PackagingException(
                    "EncryptedContentInfo.setSessionKey(SecretKey,AlgorithmParameters) :  " +
                    iape.getMessage(), iape);
        }
    }

    /**
     * Initialises the cipher for encryption and adds the content encryption AlgorithmIdentifier.
     * <p/>
     * We assume the key and cipher info are ok.
     */
    private void addAlgorithmIdentifier(SecretKeyMaterial key) throws IOException
    {
        try
        {
            SecretKey secretKey = key.getSecretKey();

            // The JCA name mapped from the key's OID decides the branch: names starting with PBE
            // take the cipher from the secret key's own algorithm.
            String cipherName = Oids.getJCAMapping(key.getAlgorithmOID());

            // In the PBE branch the name is cut after the first slash at or beyond index 5, so a
            // name such as PBEWithX/Y leaves Y for the parameters lookup; if there is no such
            // slash, indexOf returns -1 and substring keeps the whole name.
            if (!cipherName.startsWith("PBE"))
            {
                // We will use PKCS5Padding.
                cipher = Providers.getAsymmetricWrapCipher(cipherName + "/PKCS5Padding");
            } else
            {
                // Remove the PBE part from the algorithm name
                cipherName = cipherName.substring(
                        cipherName.indexOf("/", 5) + 1,
                        cipherName.length());

                cipher = Providers.getAsymmetricWrapCipher(secretKey.getAlgorithm());
            }

            // These parameters carry the key material's IV. The same object both initialises the
            // cipher and, for non-PBE keys, is encoded into the algorithm identifier, so a decoder
            // recovers the same IV.
            AlgorithmParameters parameters = Providers.getAlgorithmParameters(cipherName);

            // Set the initialisation vector.
            parameters.init(new IvParameterSpec(key.getInitialisationVector()));

            // Start the cipher.
            cipher.init(Cipher.ENCRYPT_MODE, key.getSecretKey(), parameters);

            // The mapping is looked up again because cipherName may have been shortened above. PBE
            // keys record their PBE parameters instead of the IV parameters.
            if (!Oids.getJCAMapping(key.getAlgorithmOID()).startsWith("PBE"))
                addComponent(new AlgorithmIdentifier(key.getAlgorithmOID(), parameters), "contentEncryptionAlgorithm");
            else
                addComponent(new AlgorithmIdentifier(key.getAlgorithmOID(), new PbeParameters(key.getPBEParameters())),
                        "contentEncryptionAlgorithm");

        } catch (InvalidParameterSpecException e)
        {
            // Each JCA failure is rethrown as a PackagingException carrying the original message
            // and cause.
            throw new PackagingException(
                    "EncryptedContentInfo.addAlgorithmIdentifier(SecretKeyMaterial) : " +
                    e.getMessage(), e);
        } catch (InvalidKeyException e)
        {
            throw new PackagingException(
                    "EncryptedContentInfo.addAlgorithmIdentifier(SecretKeyMaterial) : " +
                    e.getMessage(), e);
        } catch (InvalidAlgorithmParameterException iape)
        {
            throw new PackagingException(
                    "EncryptedContentInfo.addAlgorithmIdentifier(SecretKeyMaterial) : " +
                    iape.getMessage(), iape);
        }
    }

    private Content getEncryptedContent()
    {
        // Returns the DataContent only when the Optional reports it present, otherwise null, which
        // both stream getters pass on to their callers.
        Optional optional = (Optional) getComponent("encryptedContent");
        if (optional.exists)
            return (DataContent) optional.getPrimitive();
        else
            return null;
    }
}
