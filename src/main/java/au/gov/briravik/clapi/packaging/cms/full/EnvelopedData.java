package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.IssuerAndSerialNumber;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Attribute;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.common.SymmetricCipherOid;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.CsiPrivateKey;
import au.gov.briravik.clapi.crypto.SecretKeyMaterial;
import au.gov.briravik.clapi.crypto.UserCancelledCipherException;
import au.gov.briravik.clapi.crypto.symmetriccipher.SymmetricKeyGenerator;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.UserCancelledIOException;
import au.gov.briravik.common.utils.Providers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.util.Iterator;

import javax.crypto.SecretKey;

/**
 * An internal enveloped data object. <br> Acts as a wrapper for the ASN1 type EnvelopedData. <p>
 * <PRE> EnvelopedData ::= SEQUENCE { version CMSVersion, originatorInfo [0] IMPLICIT
 * OriginatorInfo OPTIONAL, recipientInfos RecipientInfos, encryptedContentInfo EncryptedContentInfo, unprotectedAttrs
 * [1] IMPLICIT UnprotectedAttributes OPTIONAL } </PRE>
 *
 */
public final class EnvelopedData extends ASN1Sequence implements Content
{
    private EncryptedContentInfo encryptedContentInfo = null;

    /**
     * Holds the generated session key when enveloping, or the unwrapped key after a successful
     * unwrapKey() when decoding.
     */
    public SecretKey secretKey = null;

    /**
     * Construct an instance of EnvelopedData for enveloping data.
     * <p/>
     * The EnvelopingParameters will give information about the content to be enveloped.
     *
     * @param parameters an EnvelopingParameters object which contains the data.
     * @throws java.io.IOException thrown if there is an encoding error.
     */
    public EnvelopedData(EnvelopingParameters parameters) throws IOException
    {
        super();

        if (parameters == null)
            throw new IllegalArgumentException("EnvelopedDataInternal(EnvelopingParameters) : " +
                    "EnvelopingParameters is null.");

        // Version is 2 when either originator info or unprotected attributes are present,
        // otherwise 0.
        addComponent(new Asn1Integer((parameters.hasAttributes() || parameters.hasOriginator()) ? 2 : 0),
                "version");

        // Absent optional parts are still added as empty Optionals, so component names and order
        // match the decoding constructor.
        if (parameters.hasOriginator())
            addComponent(new Optional(new ASN1Implicit(parameters.getOriginator(), 0)), "originatorInfo");
        else
            addComponent(new Optional(null, false), "originatorInfo");

        // Generated once, before the recipients, because every recipient wraps this same session
        // key.
        SecretKeyMaterial keyMaterial = createKeyMaterial(parameters.getCipherOID());

        // Add the recipients to the set.
        RecipientInfoSet recipientInfos = new RecipientInfoSet();
        Iterator it = parameters.getRecipients().iterator();
        while (it.hasNext())
        {
            CsiCertificate recipient = (CsiCertificate) it.next();
            // Each recipient certificate gets a key-transport entry wrapping the session key.
            recipientInfos.addRecipientInfo(new RecipientInfo(new KeyTransRecipientInfo(
                    recipient, keyMaterial.getSecretKey())));
        }
        addComponent(recipientInfos, "recipientInfos");

        // Its constructor initialises the content cipher with the same key material, including the
        // IV.
        EncryptedContentInfo eci = new EncryptedContentInfo(parameters.getContentType(), keyMaterial);

        addComponent(eci, "encryptedContentInfo");

        if (parameters.hasAttributes())
            addComponent(new Optional(new ASN1Implicit(parameters.getUnprotectedAttrs(), 1)), "unprotectedAttributes");
        else
            addComponent(new Optional(null, false), "unprotectedAttributes");
    }

    /**
     * Construct an instance of EnvelopedData.
     */
    public EnvelopedData()
    {
        // Insert the custom mappings for CMS attributes. 

        Attribute.addMapping(
            Oids.contentType,
            ASN1ObjectIdentifier.class);

        // These mappings are registered again on every decoding construction: contentType
        // attributes decode as object identifiers and smimeCapabilities as SMimeCapabilities.
        Attribute.addMapping(
            Oids.smimeCapabilities,
            SMimeCapabilities.class);

        // Same components in the same order as the enveloping constructor, with each optional part
        // able to decode as absent.
        addComponent(new Asn1Integer(), "version");
        addComponent(new Optional(new ASN1Implicit(new OriginatorInfo(), 0)), "originatorInfo");
        addComponent(new RecipientInfoSet(), "recipientInfos");
        addComponent(new EncryptedContentInfo(), "encryptedContentInfo");
        addComponent(new Optional(new ASN1Implicit(new Attributes(), 1)), "unprotectedAttributes");
    }

    /**
     * Returns an InputStream which should contain the encoded content.
     */
    public InputStream getInputStream()
    {
        return getEncryptedContentInfo().getContentInputStream();
    }

    /**
     * Returns an OutputStream we can write the byte[] into.
     *
     * @throws java.io.IOException thrown if there is a packaging or encoding exception.
     */
    public OutputStream getOutputStream() throws IOException
    {
        return getEncryptedContentInfo().getContentOutputStream();
    }

    /**
     * Must be called to ensure the output has been written correctly.
     */
    public void finish() throws IOException
    {
        try
        {
            // The inner content is finished first, so its encoding is complete before this outer
            // sequence is ended.
            getEncryptedContentInfo().finish();
            finishEncoding();
        } catch (CoderException e)
        {
            throw new BadMessageFormatException(
                    "EnvelopedDataInternal.finish() : " + e.getMessage(), e);
        }
    }

    /**
     * Attempts to decrypt the symmetric key.
     * <p/>
     * This must be called once prior to attempting to read the encrypted content.
     * <p/>
     * The private keys of the certificates in the CertificateCollection are looked up in the CertificateStore.
     *
     * @throws java.io.IOException             thrown if there is an io or packaging error.
     * @throws BadMessageFormatException thrown if the message format is not valid.
     */
    public CsiCertificate unwrapKey(CertificateCollection certificates) throws IOException
    {
        if (certificates == null)
            throw new IllegalArgumentException("EnvelopedDataInternal.unwrapKey(CertificateCollection) : " +
                    "CertificateCollection is null.");

        // An empty collection could never match a recipient, so it is rejected up front.
        if (certificates.isEmpty())
            throw new IllegalArgumentException("EnvelopedDataInternal.unwrapKey(CertificateCollection) : " +
                    "CertificateCollection is empty.");

        CertificateStore store = CertificateStore.getInstance();

        IssuerAndSerialNumber envelopedIssuer;
        try
        {
            Iterator it = getRecipientInfos().iterator();
            while (it.hasNext())
            {
                RecipientInfo recInfo = (RecipientInfo) it.next();

                KeyTransRecipientInfo recipientInfo = recInfo.getRecipient();

                Iterator certIter = certificates.iterator();
                while (certIter.hasNext())
                {
                    CsiCertificate userCert = (CsiCertificate) certIter.next();
                    CsiPrivateKey privateKey = store.getPrivateKey(userCert);

                    IssuerAndSerialNumber certIssuer = new IssuerAndSerialNumber(userCert);
                    envelopedIssuer = recipientInfo.getRecipientId().getIssuerAndSerialNumber();
                    // Recipients are matched by issuer and serial number. The first recipient, in
                    // set order, that matches any supplied certificate wins, and the session key
                    // is unwrapped with that certificate's private key.
                    if (envelopedIssuer.equals(certIssuer))
                    {
                        encryptedContentInfo = getEncryptedContentInfo();
                        secretKey = recipientInfo.unwrapKey(privateKey, encryptedContentInfo.getContentEncryptionAlgorithm());
                        // Null parameters make the content cipher take its parameters from the
                        // message's contentEncryptionAlgorithm.
                        encryptedContentInfo.setSessionKey(secretKey, null);

                        return userCert;
                    }
                }
            }
        } catch (CertificateException e)
        {
            throw new PackagingException(
                    "EnvDataInternal.unwrapKey(CertificateCollection) : " + e.getMessage(), e);
        } catch (UserCancelledCipherException e)
        {
            throw new UserCancelledIOException("Operation was cancelled.", e, e.getInvalidPasswordAttempts());
        }

        // Null when no recipient matches any supplied certificate; the content cannot be decrypted
        // then.
        return null;
    }

    /**
     * Generates a session key for the given cipher.
     */
    private SecretKeyMaterial createKeyMaterial(Oid cipherOID)
    {
        // Every cipher other than aes128CBC gets a key size of 168 bits.
        int keySizeBits = 168;
        if (cipherOID.equals(Oids.aes128CBC))
        {
            keySizeBits = 128;
        }

        SymmetricKeyGenerator generator =
                Providers.getSymmetricKeyGenerator(new SymmetricCipherOid(cipherOID.getValue()));

        generator.init(keySizeBits);

        // Also stored in the public field, so the enveloping side can read the session key.
        secretKey = generator.generateKey();

        return SecretKeyMaterial.getInstance(cipherOID, secretKey);
    }

    /**
     * Returns the version.
     */
    public int getVersion()
    {
        return ((Asn1Integer) getComponent("version")).value.intValue();
    }

    /**
     * Returns the OriginatorInfo, if it exists.
     */
    public OriginatorInfo getOriginatorInfo()
    {
        Optional optional = (Optional) getComponent("originatorInfo");
        if (optional.exists)
            return (OriginatorInfo) optional.getPrimitive();
        else
            return null;
    }

    /**
     * Return the RecipientInfoSet.
     */
    public RecipientInfoSet getRecipientInfos()
    {
        return (RecipientInfoSet) getComponent("recipientInfos");
    }

    /**
     * Returns the UnprotectedAttributes, if they exist.
     */
    public Attributes getUnprotectedAttributes()
    {
        Optional optional = (Optional) getComponent("unprotectedAttributes");
        if (optional.exists)
            return (Attributes) optional.getPrimitive();
        else
            return null;
    }

    /**
     * Returns the ContentType of the Encapsulated data.
     */
    public Pkcs7DataOid getContentType()
    {
        return getEncryptedContentInfo().getContentType();
    }

    public AlgorithmIdentifier getContentEncryptionAlgorithm()
    {
        return getEncryptedContentInfo().getContentEncryptionAlgorithm();
    }

    /**
     * Returns a byte[] containing the content.
     */
    public ByteArray getByteArray() throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        // Requires a prior successful unwrapKey(). The whole decrypted content is read into
        // memory.
        InputStream input = getInputStream();

        byte[] buffer = new byte[10240];

        int len = 0;
        while ((len = input.read(buffer)) != -1)
        {
            data.write(buffer, 0, len);
        }

        data.flush();
        data.close();

        return (new ByteArray(data.toByteArray()));
    }

    /**
     * Looked up once and cached; unwrapKey() also sets this field.
     */
    private EncryptedContentInfo getEncryptedContentInfo()
    {
        if (encryptedContentInfo == null)
            encryptedContentInfo = (EncryptedContentInfo) getComponent("encryptedContentInfo");

        return encryptedContentInfo;
    }
}
