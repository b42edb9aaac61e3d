/*
 * Represents one signer's entry in a CMS signed message as an ordered ASN.1 sequence of named
 * components. The no-argument constructor prepares an empty template for decoding. It also
 * registers which class decodes each known signed attribute's value, so the getters can cast those
 * values. The second constructor builds an entry for encoding from a SigningParameters and a
 * Signature that already holds the signed data. verifyDigest checks a decoded entry against a
 * digest the caller computed, stores the result in verifyStatus, and returns it; getVerifyStatus
 * returns the stored value later. The static Class fields are caches shared by every instance and
 * filled on the first construction.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.AbstractTime;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.Time;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Attribute;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.UserCancelledSignatureException;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.UserCancelledIOException;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.common.utils.Logs;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;

public final class SignerInfo extends ASN1Sequence
{
    /**
     * Component names are the keys that link addComponent in both constructors to getComponent in
     * the getters, so each pair must use the same constant.
     */
    private static final String idVersion = "version";
    private static final String idSignerId = "signerIdentifier";
    private static final String idDigestAlg = "digestAlgorithm";
    private static final String idSignedAttrs = "signedAttributes";
    private static final String idSigAlg = "signatureAlgorithm";
    private static final String idSignature = "signatureValue";
    private static final String idUnsignedAttrs = "unsignedAttributes";

    /**
     * Stays false until verifyDigest runs, and is reset by every later call to it.
     */
    private boolean verifyStatus = false;

    /**
     * Decoding constructor: it registers OID-to-class mappings for attribute values, then adds
     * empty component templates for the decoder to fill.
     */
    public SignerInfo()
    {
        Logs.log(CsiLogCategory.CMS, "Decoding CMS");
        // The first construction loads each class and later instances reuse the cached value; the
        // attribute mapping is still re-registered on every construction.
        if (objectIdentifierClass == null)
        {
            objectIdentifierClass = ASN1ObjectIdentifier.class;
        }
        Attribute.addMapping(Oids.contentType, objectIdentifierClass);
        if (timeClass == null)
        {
            timeClass = Time.class;
        }
        Attribute.addMapping(Oids.signingTime, timeClass);
        if (octetStringClass == null)
        {
            octetStringClass = OctetString.class;
        }
        Attribute.addMapping(Oids.messageDigest, octetStringClass);
        if (signerInfoClass == null)
        {
            // A counterSignature value is itself a SignerInfo, so decoding one runs this
            // constructor again for the nested entry.
            signerInfoClass = loadClass("au.gov.briravik.clapi.packaging.cms.full.SignerInfo");
        }
        Attribute.addMapping(Oids.counterSignature, signerInfoClass);
        if (sMimeCapabilitiesClass == null)
        {
            sMimeCapabilitiesClass = loadClass("au.gov.briravik.clapi.packaging.cms.full.SMimeCapabilities");
        }
        Attribute.addMapping(Oids.smimeCapabilities, sMimeCapabilitiesClass);
        if (sMimeEncryptionKeyPreferenceClass == null)
        {
            sMimeEncryptionKeyPreferenceClass = loadClass("au.gov.briravik.clapi.packaging.cms.full.SMimeEncryptionKeyPreference");
        }
        Attribute.addMapping(Oids.smimeEncrypKeyPref, sMimeEncryptionKeyPreferenceClass);
        if (csiInformationClass == null)
        {
            csiInformationClass = loadClass("au.gov.briravik.clapi.packaging.cms.full.CsiInformation");
        }
        Attribute.addMapping(Oids.csiSigningInformation, csiInformationClass);
        // The order of these addComponent calls is the encoded field order; tags 0 and 1 are what
        // tell the signed and unsigned attribute sets apart when both are optional.
        addComponent(new Asn1Integer(), idVersion);
        addComponent(new Identifier(), idSignerId);
        addComponent(new AlgorithmIdentifier(), idDigestAlg);
        addComponent(new Optional(new ASN1Implicit(new Attributes(), 0)), idSignedAttrs);
        addComponent(new AlgorithmIdentifier(), idSigAlg);
        addComponent(new OctetString(), idSignature);
        addComponent(new Optional(new ASN1Implicit(new Attributes(), 1)), idUnsignedAttrs);
    }

    /**
     * Encoding constructor: it only calls sign(), never update(), so the caller must have
     * initialised sig with the signing key and fed it the bytes to be signed. Components are added
     * in the same order as the decoding constructor.
     */
    public SignerInfo(SigningParameters parameters, Signature sig) throws IOException
    {
        if (sig == null)
        {
            throw new IllegalArgumentException("SignerInfo(SigningParameters,Signature) : Signature is null.");
        }
        if (parameters == null)
        {
            throw new IllegalArgumentException("SignerInfo(SigningParameters,Signature) : SigningParameters is null.");
        }
        // True once setSignedAttributes or updateSignedAttributes has run;
        // setSignedAttributes(null) still counts, because it stores an empty set.
        if (!parameters.hasSignedAttributes())
        {
            throw new IllegalArgumentException("SignerInfo(SigningParameters,Signature) : There are no signed Attributes present.");
        }
        Logs.log(CsiLogCategory.CMS, "Encoding CMS");
        try
        {
            //-----------------------
            // Set version
            //-----------------------
            addComponent(new Asn1Integer(1L), idVersion);
            //-----------------------
            // Set signer identifier.
            //-----------------------
            Identifier id = new Identifier(parameters.getSigningCertificate());
            // The signer identifier is derived from the signing certificate, which is also the key
            // used below to find the private key.
            addComponent(id, idSignerId);
            //-----------------------
            // Set digest algorithm.
            //-----------------------
            addComponent(new AlgorithmIdentifier(parameters.getDigestAlgorithm(),new Null()), idDigestAlg);
            //-----------------------
            // Compute signature.
            //-----------------------
            byte[] sigBytes = sig.sign();
            Logs.log(CsiLogCategory.CMS, "Signature bytes:\n" + new ByteArray(sigBytes).toHexString());
            //---------------------------
            // Set signed attributes.
            //---------------------------
            Attributes attrs = parameters.getSignedAttributes();
            if (attrs == null)
            {
                throw new PackagingException("SignerInfo(SigningParameters,Signature) : Signed Attributes are null.");
            }
            // The attributes are added with implicit tag 0, so they encode with the [0] tag in the
            // message.
            addComponent(new Optional(new ASN1Implicit(attrs, 0)), idSignedAttrs);
            try
            {
                // This encoding is only for the log; a CoderException is ignored so that logging
                // can never abort signing.
                Logs.log(CsiLogCategory.CMS, "Signed attributes:\n" + attrs.encode().toHexString());
            }
            catch (CoderException ignore)
            {
            }
            //-------------------------------
            // Set the signature algorthm.
            //-------------------------------
            CertificateStore certStore = CertificateStore.getInstance();
            // The private key is used only for its algorithm name, which selects the signature
            // algorithm OID.
            PrivateKey key = certStore.getPrivateKey(parameters.getSigningCertificate());
            Oid oid;
            // Only the name "RSA" gives rsaEncryption; any other key algorithm name is recorded as
            // dsa.
            if (key.getAlgorithm().equals("RSA"))
            {
                oid = Oids.rsaEncryption;
            }
            else
            {
                oid = Oids.dsa;
            }
            addComponent(new AlgorithmIdentifier(oid,new Null()), idSigAlg);
            //---------------------
            // Set signature
            //---------------------
			addComponent(new OctetString(sigBytes) , idSignature);
            //---------------------------
            // Set unsigned attributes.
            //---------------------------
            if (parameters.hasUnsignedAttributes())
            {
                addComponent(new Optional(new ASN1Implicit(parameters.getUnsignedAttributes(), 1)), idUnsignedAttrs);
            }
            else
            {
                // With no unsigned attributes, an absent Optional still fills the slot, so
                // getUnsignedAttributes finds exists false and returns null.
                addComponent(new Optional(null, false), idUnsignedAttrs);
            }
        }
        catch (CertificateException e)
        {
            throw new PackagingException("Unexpected CertificateException.", e);
        }
        catch (SignatureException e)
        {
            // Cancellation is turned into a UserCancelledIOException that carries the count of
            // invalid password attempts, so callers can tell it apart from a signing failure.
            if (e instanceof UserCancelledSignatureException)
            {
                throw new UserCancelledIOException("User Cancelled.", e, ((UserCancelledSignatureException)e).getInvalidPasswordAttempts());
            }
            throw new PackagingException("Unexpected SignatureException.", e);
        }
    }

    /**
     * The caller supplies the content digest, computed with the algorithm recorded in
     * digestAlgorithm. A null certificate, a null or empty digest, or a digest whose length does
     * not match that algorithm raises IllegalArgumentException. For example, if getDigestLength
     * gives 20, a 16-byte digest is rejected before any signature work.
     */
    public boolean verifyDigest(ByteArray digest, CsiCertificate inCert) throws IOException
    {
        if (inCert == null)
        {
            throw new IllegalArgumentException("SignerInfo.verifyDigest(ByteArray,CsiCertificate) : CsiCertificate is null");
        }
        if (digest == null)
        {
            throw new IllegalArgumentException("SignerInfo.verifyDigest(ByteArray,CsiCertificate) : ByteArray is null.");
        }
        byte[] db = digest.getBytes();
        if (db.length == 0)
        {
            throw new IllegalArgumentException("SignerInfo.verifyDigest(ByteArray,CsiCertificate) : ByteArray length is 0.");
        }
        try
        {
            //--------------------------------
            // Check the supplied digest length
            // against the digest algorithm.
            //--------------------------------
            AlgorithmIdentifier algId = getDigestAlgorithm();
            String digestAlg = Oids.getJCAMapping(algId.getAlgorithmOID());
            DigestOid digestOid = DigestOid.getInstance(algId.getAlgorithmOID());
            if (db.length != digestOid.getDigestLength())
            {
                throw new IllegalArgumentException("SignerInfo.verifyDigest(ByteArray,CsiCertificate) : Invalid digest (" + digestAlg + ") supplied.");
            }
            //----------------------------
            // Get the signature algorithm.
            //----------------------------
            algId = getSignatureAlgorithm();
            String sigAlg = Oids.getJCAMapping(algId.getAlgorithmOID());
            Signature sig;
            //-------------------------------------------------
            // Make sure we handle signed attributes correctly.
            //-------------------------------------------------
            Attributes attrs = getSignedAttributes();
            // With signed attributes, the signature covers their encoding and the digest is
            // checked against the messageDigest attribute. Without them, the signature covers the
            // digest itself.
            if (attrs != null)
            {
                // decodeFully ensures every value is parsed before re-encoding. Turning off
                // implicit wrapping encodes the set under its own SET tag, which is what CMS
                // signs, not the [0] tag it carries inside the message.
                attrs.decodeFully();
                attrs.setImplicitlyWrapped(false);
                ByteArray attrBytes = attrs.encode();
                Logs.log(CsiLogCategory.CMS, "Encoded attributes: " + attrBytes.toHexString());
                //--------------------------------
                // Initialise the signature.
                //--------------------------------
                sig = Providers.getSignature(digestAlg + "with" + sigAlg);
                sig.initVerify(inCert);
                sig.update(attrBytes.getBytes());
                //--------------------------------------
                // Restore the implicitly wrapped flag.
                //--------------------------------------
                attrs.setImplicitlyWrapped(true);
                //--------------------------------------
                // Verify the signature.
                //--------------------------------------
                ByteArray sigBytes = getSignature();
                Logs.log(CsiLogCategory.CMS, "Signature bytes:\n" + sigBytes.toHexString());
                // The digest must be included in the signed attributes.
                boolean sigValid = sig.verify(sigBytes.getBytes());
                Logs.log(CsiLogCategory.CMS, "Signature valid: " + sigValid);
                // The digest is compared only when the signature holds; otherwise the result is
                // false without reading messageDigest.
                if (sigValid)
                {
                    //--------------------------------------
                    // Verify the digest.
                    //--------------------------------------
                    Attribute attr = attrs.getAttribute(Oids.messageDigest);
                    if (attr == null)
                    {
                        // CMS requires a messageDigest attribute whenever signed attributes are
                        // present, so its absence is treated as an error, not as a failed check.
                        throw new PackagingException("SignerInfo.verifyDigest(ByteArray,CsiCertificate) : The signed attributes do not contain a messageDigest attribute. This is illegal CMS syntax.");
                    }
                    // The cast relies on the mapping from messageDigest to OctetString that the
                    // decoding constructor registers.
                    OctetString dig = (OctetString)attr.getFirstAttributeValue();
                    ByteArray b1 = dig.getValue();
                    Logs.log(CsiLogCategory.CMS, "Decoded digest:    " + b1.toHexString());
                    Logs.log(CsiLogCategory.CMS, "Calculated digest: " + digest.toHexString());
                    // sigValid is always true at this point, so the result is just whether the
                    // supplied digest equals the signed one.
                    verifyStatus = sigValid & digest.equals(b1);
                    Logs.log(CsiLogCategory.CMS, "Digest Valid: " + verifyStatus);
                }
                else
                {
                    verifyStatus = false;
                }
            }
            else  // No signed attributes at all.
            {
                Logs.log(CsiLogCategory.CMS, "Calculated digest: " + digest.toHexString());
                //--------------------------------
                // Initialise the signature.
                //--------------------------------
                sig = Providers.getSignature(sigAlg + "withNULL");
                sig.initVerify(inCert);
                sig.update(digest.getBytes());
                //--------------------------------------
                // Verify the signature.
                //--------------------------------------
                ByteArray sigBytes = getSignature();
                Logs.log(CsiLogCategory.CMS, "Signature bytes:\n" + sigBytes.toHexString());
                // The digest itself is signed directly.
                verifyStatus = sig.verify(sigBytes.getBytes());
            }
        }
        catch (InvalidKeyException e)
        {
            throw new PackagingException("SignerInfo.verifyDigest(byte[],CsiCertificate) : " + e.getMessage(), e);
        }
        catch (SignatureException e)
        {
            throw new PackagingException("SignerInfo.verifyDigest(byte[],CsiCertificate) : " + e.getMessage(), e);
        }
        catch (CoderException e)
        {
            throw new BadMessageFormatException("SignerInfo.verifyDigest(byte[],CsiCertificate) : " + e.getMessage(), e);
        }
        // Returns the stored value, which getVerifyStatus also exposes until the next call.
        return verifyStatus;
    }

    /**
     * This method extracts a specific authenticated attribute from the signed attributes.
     * @return The CsiInformation object or null if not present.
     */
    public CsiInformation getCsiInformation()
    {
        // Returns null when there are no signed attributes or no CSI signing information
        // attribute. The cast relies on the mapping to CsiInformation registered at construction.
        Attributes attrs = getSignedAttributes();
        if (attrs == null)
        {
            return null;
        }
        Attribute attr = attrs.getAttribute(Oids.csiSigningInformation);
        if (attr == null)
        {
            return null;
        }
        return (CsiInformation)attr.getFirstAttributeValue();
    }

    // Helper methods.
    public int getVersion()
    {
        // The stored integer is narrowed to int.
        return ((Asn1Integer)getComponent(idVersion)).value.intValue();
    }

    public Identifier getIdentifier()
    {
        return (Identifier)getComponent(idSignerId);
    }

    public AlgorithmIdentifier getDigestAlgorithm()
    {
        return (AlgorithmIdentifier)getComponent(idDigestAlg);
    }

    public Attributes getSignedAttributes()
    {
        // exists is false both for a decoded message without the [0] set and for an entry built
        // without it.
        Optional partial = (Optional)getComponent(idSignedAttrs);
        if (partial.exists)
        {
            return (Attributes)partial.getPrimitive();
        }
        return null;
    }

    public AlgorithmIdentifier getSignatureAlgorithm()
    {
        return (AlgorithmIdentifier)getComponent(idSigAlg);
    }

    public ByteArray getSignature()
    {
        return ((OctetString)getComponent(idSignature)).getValue();
    }

    public Attributes getUnsignedAttributes()
    {
        Optional partial = (Optional)getComponent(idUnsignedAttrs);
        // exists is false when the message has no [1] set, and for entries built without unsigned
        // attributes, because of the absent placeholder.
        if (partial.exists)
        {
            return (Attributes)partial.getPrimitive();
        }
        return null;
    }

    /**
     * This method returns the result of the verify operation.
     * @return True if the signature verifies, false otherwise.
     */
    public boolean getVerifyStatus()
    {
        // Returns false until verifyDigest has completed on this instance.
        return verifyStatus;
    }

    /**
     * This method extracts a specific authenticated attribute from the signed attributes.
     * @return The signing time. Null is returned if the attribute was not found.
     */
    public java.util.Date getSigningTime()
    {
        Date signingTime = null;
        Attributes attrs = getSignedAttributes();
        // contains is checked first, so getAttribute is only reached when the attribute exists.
        // Time is a choice type, and its chosen alternative is converted to a java.util.Date.
        if (attrs != null && attrs.contains(Oids.signingTime))
        {
            Attribute signTimeAttr = attrs.getAttribute(Oids.signingTime);
            Time time = (Time)signTimeAttr.getFirstAttributeValue();
            signingTime = ((AbstractTime)time.getChoice()).value.getTime();
        }
        return signingTime;
    }

    /**
     * These are static, so one mapping setup is shared by every SignerInfo and filled on first
     * construction.
     */
    static Class objectIdentifierClass;
    static Class timeClass;
    static Class octetStringClass;
    static Class signerInfoClass;
    static Class sMimeCapabilitiesClass;
    static Class sMimeEncryptionKeyPreferenceClass;
    static Class csiInformationClass;

	/**
	 * A missing class becomes a NoClassDefFoundError with the ClassNotFoundException as its cause,
	 * so construction fails with an Error, not a checked exception.
	 */
	static Class loadClass(String name) {
    	try {
        	return Class.forName(name);
    	}
    	catch (ClassNotFoundException e) {
        	throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    	}
	}

}
