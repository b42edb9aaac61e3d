package au.gov.briravik.clapi.packaging.xml.signature;

import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.SignatureOid;
import au.gov.briravik.clapi.common.UnsupportedAlgorithmException;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.CsiPrivateKey;
import au.gov.briravik.clapi.crypto.UserCancelledSignatureException;
import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.XMLException;
import au.gov.briravik.clapi.packaging.xml.XMLSerializer;
import au.gov.briravik.clapi.packaging.xml.XMLUtils;
import au.gov.briravik.clapi.packaging.xml.XMLDetailException;
import au.gov.briravik.clapi.packaging.xml.URI;
import au.gov.briravik.clapi.packaging.xml.resource.IDResolver;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContextException;
import au.gov.briravik.clapi.packaging.xml.signature.c14n.CanonicalizationMethod;
import au.gov.briravik.clapi.packaging.xml.signature.keyinfo.KeyInfo;
import au.gov.briravik.clapi.packaging.xml.signature.keyinfo.KeyValue;
import au.gov.briravik.clapi.packaging.xml.signature.keyinfo.X509Data;
import au.gov.briravik.clapi.packaging.xml.signature.properties.CSIAttributes;
import au.gov.briravik.clapi.packaging.xml.signature.properties.SigningTime;
import au.gov.briravik.clapi.packaging.xml.signature.properties.SignatureProperty;
import au.gov.briravik.clapi.packaging.xml.signature.properties.SignatureProperties;
import au.gov.briravik.clapi.packaging.xml.signature.transforms.Transforms;
import au.gov.briravik.clapi.packaging.xml.signature.transforms.Transform;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.MimeType;
import au.gov.briravik.common.utils.base64.Base64;
import au.gov.briravik.common.utils.CsiPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.SecretKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class provides methods for: constructing an XMLSignature from and serializing it to parts. Verifying and
 * Signing an XMLSignature.
 */
public class XMLSignature extends XMLElement
{

   /**
    * Set only by the parts constructor. Instances read from a Document leave it null, and
    * getSignedInfo then parses the child element on every call.
    */
   private SignedInfo signedInfo;

    /**
     * Creates a new XMLSignature from the supplied parts.
     */
    public XMLSignature(Document document, SignedInfo si, KeyInfo ki, XMLObject[] xmlObjects, String id)
    {
        super(document, "Signature", "http://www.w3.org/2000/09/xmldsig#");
        if (si == null)
            throw new IllegalArgumentException("XMLSignature(SignedInfo, KeyInfo) - The supplied SignedInfo is null.");

        if (ki == null)
            throw new IllegalArgumentException("XMLSignature(SignedInfo, KeyInfo) - The supplied KeyInfo is null.");

        signedInfo = si;
        // Children are added in xmldsig order: SignedInfo, SignatureValue, KeyInfo, then any
        // Objects. The whitespace text nodes only indent the output. They sit between children,
        // outside SignedInfo's canonical form.
        addReturn("  ");
        addChild(si);
        addReturn("  ");
        // The SignatureValue starts empty and is filled in by sign(). A signature built here is
        // not valid until sign() has run.
        addChild(new SignatureValue(document));
        addReturn("  ");
        addChild(ki);
        if (xmlObjects != null)
        {
            int count = xmlObjects.length;
            for (int i = 0; i < count; i++)
            {
                addReturn("  ");
                addChild(xmlObjects[i]);
            }
        }

        // This closes the indentation before the end tag, after the last child.
        addReturn(null);

        // A null id leaves the Signature element without an Id attribute.
        if (id != null)
            setAttribute("Id", id);
    }

    /**
     * Creates a new XMLSignature.
     */
    private XMLSignature(Element el)
    {
        super(el);
    }

    /**
     * Returns this XMLSignature's <code>SignedInfo</code> child element.
     *
     * @return this XMLSignature's <code>SignedInfo</code> child element.
     * @throws XMLSignatureException If this XMLDocument's <code>SignedInfo</code> child is incomplete or otherwise
     * invalid.
     */
    public SignedInfo getSignedInfo() throws XMLSignatureException
    {
        if (signedInfo != null)
            return signedInfo;

        try
        {
            // Parsing failures surface as IllegalArgumentException and are rethrown as
            // XMLSignatureException so that callers deal with a single checked type.
            return SignedInfo.getInstance(findChild("SignedInfo", "http://www.w3.org/2000/09/xmldsig#"));
        }
        catch (IllegalArgumentException e)
        {
            throw new XMLSignatureException("XMLSignature.getSignedInfo()", e);
        }
    }

    /**
     * Returns this XMLSignature's <code>SignatureValue</code> child element.
     *
     * @return this XMLSignature's <code>SignatureValue</code> child element.
     * @throws XMLSignatureException If this XMLDocument's <code>SignatureValue</code> child is incomplete or otherwise
     * invalid.
     */
    public SignatureValue getSignatureValue() throws XMLSignatureException
    {
        try
        {
            // The element is looked up on every call. sign() writes through the returned instance
            // into the document.
            return SignatureValue.getInstance(findChild("SignatureValue", "http://www.w3.org/2000/09/xmldsig#"));
        }
        catch (IllegalArgumentException e)
        {
            throw new XMLSignatureException("XMLSignature.getSignatureValue()", e);
        }
    }

    /**
     * Returns this XMLSignature's <code>KeyInfo</code> child element.
     *
     * @return this XMLSignature's <code>KeyInfo</code> child element.
     * @throws XMLSignatureException If this XMLDocument's <code>KeyInfo</code> child is incomplete or otherwise invalid.
     */
    public KeyInfo getKeyInfo() throws XMLSignatureException
    {
        try
        {
            return KeyInfo.getInstance(findChild("KeyInfo", "http://www.w3.org/2000/09/xmldsig#"));
        }
        catch (IllegalArgumentException e)
        {
            throw new XMLSignatureException("XMLSignature.getKeyInfo()", e);
        }
    }

    public PublicKey getPublicKey() throws XMLSignatureException
    {
        // The key is taken from the KeyInfo element, so a KeyInfo without a usable key causes
        // verify(IDResolver) to fail here.
        return getKeyInfo().getPublicKey();
    }

    /**
     * Returns this XMLSignature's <code>CSIAttributes</code> element.
     *
     * @return this XMLSignature's <code>CSIAttributes</code> element.
     * @throws XMLSignatureException If this XMLDocument's <code>CSIAttributes</code> element is incomplete or
     * otherwise invalid.
     */
    public CSIAttributes getCSIAttributes() throws XMLSignatureException
    {
        // Returns null when the element is absent rather than throwing. Callers must handle a
        // signature that carries no CSIAttributes.
        Element el = findOwnElement("CSIAttributes");
        return (el != null) ? CSIAttributes.getInstance(el) : null;
    }

    /**
     * Returns this XMLSignature's <code>SigningTime</code> element.
     *
     * @return this XMLSignature's <code>SigningTime</code> element.
     * @throws XMLSignatureException If this XMLDocument's <code>SigningTime</code> element is incomplete or otherwise
     * invalid.
     */
    public SigningTime getSigningTime() throws XMLSignatureException
    {
        // Returns null when the element is absent. Enveloped signatures always carry a
        // SigningTime, while detached and embedded ones only do when it was requested.
        Element el = findOwnElement("SigningTime");

        return (el != null) ? SigningTime.getInstance(el) : null;
    }

    /**
     * Returns the contents of the Reference identified by the supplied index as an InputStream after any configured
     * Transforms have been performed on them.
     *
     * @return the contents of the Reference identified by the supplied index as an InputStream after any configured
     * Transforms have been performed on them.
     * @throws XMLSignatureException If this XMLSignature does not contain a Reference identified by the supplied
     * <code>refIndex</code> or any other issue occurs while attempting to obtain and process the contents of the
     * Reference.
     */
    public InputStream getTransformedReferenceStream(int refIndex) throws XMLSignatureException
    {
        try
        {
            // Gives the bytes a Reference feeds to its digest, after its Transforms have run but
            // before hashing. This is useful when comparing against a DigestValue.
            Reference ref = getSignedInfo().getReference(refIndex);

            // A missing index ends up here as a checked exception rather than as a null stream.
            if (ref == null)
                throw new XMLSignatureException("XMLSignature.getReferenceStream(int) - The XMLSignature does not " + "contain a Reference[" + refIndex + "] !");

            // The URI is resolved against this signature's owner document with no IDResolver.
            // External documents added to a resolver during signing are not consulted here.
            ResourceContext rc = ref.getUri().getResourceContext(XMLUtils.getOwnerDocument(this.getElement()), null);
            rc = ref.getTransforms().transform(rc, null);
            return rc.getInputStream();
        }
        catch (XMLDetailException e)
        {
            throw new XMLSignatureException("XMLSignature.getReferenceStream(int)", e);
        }
        catch (ResourceContextException e)
        {
            throw new XMLSignatureException("XMLSignature.getReferenceStream(int)", e);
        }
    }

    /**
     * Signs and appropriate digests this XMLSignature with the specified Key (PrivateKey for asymmetric signature
     * algorithms and a SecretKey for symmetric ones).
     *
     * @param key the Key (PrivateKey or SecretKey) to sign and appropriate digests this XMLSignature with.
     * @param dir the IDResolver used to resolve any fragment URIs not found within this XMLSignature.
     * @param nonRepudiation whether the signature is made for non repudiation.
     * @throws IllegalArgumentException If the supplied <code>Key</code> is <code>null</code> or neither a
     * <code>PrivateKey</code> nor a <code>SecretKey</code>.
     * @throws XMLSignatureException If the XMLSignature is incomplete, incorrect (ie. signing and/or digest algorithms
     * using incompatible keys or otherwise) or any other issue occurs while attempting to sign/digest the appropriate
     * parts of this XMLSignature.
     * @throws UserCancelledSignatureException If the user cancels the signing operation.
     */
    public void sign(Key key, IDResolver dir, boolean nonRepudiation) throws XMLSignatureException, UserCancelledSignatureException
    {
        // Defaults the MIME type to plain text. That type is only used when nonRepudiation is
        // true.
        sign(key, dir, nonRepudiation, MimeType.PLAIN_TEXT);
    }

    /**
     * Signs and appropriate digests this XMLSignature with the specified Key (PrivateKey for asymmetric signature
     * algorithms and a SecretKey for symmetric ones).
     *
     * @param key the Key (PrivateKey or SecretKey) to sign and appropriate digests this XMLSignature with.
     * @param dir the IDResolver used to resolve any fragment URIs not found within this XMLSignature.
     * @param nonRepudiation whether the signature is made for non repudiation.
     * @param mt MIME type of the text to sign.
     * @throws IllegalArgumentException If the supplied <code>Key</code> is <code>null</code> or neither a
     * <code>PrivateKey</code> nor a <code>SecretKey</code>.
     * @throws XMLSignatureException If the XMLSignature is incomplete, incorrect (ie. signing and/or digest algorithms
     * using incompatible keys or otherwise) or any other issue occurs while attempting to sign/digest the appropriate
     * parts of this XMLSignature.
     * @throws UserCancelledSignatureException If the user cancels the signing operation.
     */
    public void sign(Key key, IDResolver dir, boolean nonRepudiation, MimeType mt) throws XMLSignatureException, UserCancelledSignatureException
    {
        if (key == null)
            throw new IllegalArgumentException("XMLSignature.sign(Key, IDResolver) - The supplied Key is null.");

        // A PrivateKey is for asymmetric methods and a SecretKey for symmetric ones. Whether the
        // key fits the SignatureMethod is left to SignatureMethod.sign.
        if (!(key instanceof PrivateKey || key instanceof SecretKey))
        {
            throw new IllegalArgumentException("XMLSignature.sign(Key, IDResolver) - The supplied Key must be an " + "instanceof PrivateKey or SecretKey.");
        }

        SignedInfo sinfo = getSignedInfo();
        // Digests must be written before SignedInfo is canonicalized, because the DigestValue
        // elements live inside SignedInfo. Swapping these steps would sign SignedInfo with empty
        // or stale digests, and every later verify would fail on the signature value.
        sinfo.generateDigestValues(dir);

        SignatureMethod sigAlg = sinfo.getSignatureMethod();

        ByteArray signedInfoBytes = sinfo.getCanonicalizedSignedInfo();

        // Set multi doc spec if non-reps.
        MultiDocumentParameterSpec mdps = null;
        // The MIME type reaches the signature algorithm only through this spec, so for
        // non-nonRepudiation signing mt has no effect in this method.
        if (nonRepudiation)
            mdps = new MultiDocumentParameterSpec(mt, sinfo);

        ByteArray sigBytes = sigAlg.sign(key, signedInfoBytes, mdps);
        getSignatureValue().setValue(sigBytes);
    }

    public Validity verify(Key key, IDResolver dir) throws XMLSignatureException
    {
        if (key == null)
            throw new IllegalArgumentException("XMLSignature.verify(Key) - The supplied Key is null.");

        // The counterpart of sign(): a PublicKey for asymmetric methods or a SecretKey for
        // symmetric ones.
        if (!(key instanceof PublicKey || key instanceof SecretKey))
        {
            throw new IllegalArgumentException("XMLSignature.verify(Key) - The supplied Key must be an " + "instanceof PublicKey or SecretKey.");
        }

        Validity v = new Validity();
        // SignedInfo is parsed fresh from the element here, not taken from the cached field, so
        // verification always checks what the document actually contains.
        SignedInfo sinfo = SignedInfo.getInstance(findChild("SignedInfo", "http://www.w3.org/2000/09/xmldsig#"));
        sinfo.verifyDigestValues(v, dir);

        // The signature value is checked even when digest checks fail. Digest and signature
        // outcomes are recorded separately in the returned Validity.
        boolean validSig = sinfo.getSignatureMethod().verify(key, sinfo.getCanonicalizedSignedInfo(), getSignatureValue().getValue());

        v.setSignatureValidity(validSig);
        return v;
    }

    public Validity verify(IDResolver dir) throws XMLSignatureException
    {
        // The key comes from this signature's own KeyInfo. The result therefore shows that the
        // signature agrees with the key it carries. Nothing in this method compares that key with
        // a certificate.
        return verify(getPublicKey(), dir);
    }

    /**
     * Returns a new XMLSignature derived from the supplied InputStream.
     *
     * @param is the InputStream containing an XMLSignature.
     * @return a new XMLSignature derived from the supplied InputStream.
     * @throws IllegalArgumentException If the supplied <code>InputStream</code> is <code>null</code>.
     * @throws XMLSignatureException If the supplied InputStream is incomplete or otherwise invalid.
     */
    public static XMLSignature getInstance(InputStream is) throws XMLSignatureException
    {
        if (is == null)
            throw new IllegalArgumentException("XMLSignature(InputStream) - The supplied InputStream is null.");

        try
        {
            return getInstance(XMLUtils.getDocument(is, false, true));
        }
        catch (XMLException e)
        {
            throw new XMLSignatureException("XMLSignature.getInstance(InputStream)", e);
        }
    }

    /**
     * Returns a new XMLSignature derived from the supplied Document.
     *
     * @param doc the Document containing an XMLSignature.
     * @return a new XMLSignature derived from the supplied Document.
     * @throws IllegalArgumentException If the supplied <code>Document</code> is <code>null</code>.
     * @throws XMLSignatureException If the supplied Document does not contain a properly formed <code>XMLSignature
     * </code> element, or there is any other issue.
     */
    public static XMLSignature getInstance(Document doc) throws XMLSignatureException
    {
        if (doc == null)
        {
            throw new IllegalArgumentException("XMLSignature.getInstance(Element) - The supplied Element is null.");
        }

        Element el;
        try
        {
            // The "dsig" prefix in the XPath is resolved by XMLUtils. A Document with no Signature
            // element ends in the exception below rather than in a null return.
            el = XMLUtils.findElement(doc, "//dsig:Signature");
        }
        catch (XMLException e)
        {
            throw new XMLSignatureException("XMLSignature.getInstance(Document) - " + e.toString());
        }

        if (el != null)
        {
            return new XMLSignature(el);
        }
        else
        {
            throw new XMLSignatureException("XMLSignature.getInstance(Document) - //dsig:Signature Element does " + "not exist in the supplied Document.");
        }
    }

    /**
     * Returns a new detached XMLSignature, held in its own Document, that signs the parts of the supplied Document
     * referenced by the supplied URIs using the specified <code>CsiCertificate</code>.
     * <p>
     * If the user currently logged into this VM does not have the appropriate permission to access the
     * <code>PrivateKey</code> associated with the specified <code>CsiCertificate</code>, then it is likely that a
     * "password prompt" window will be displayed asking for permission or that an Exception will be thrown, depending
     * on the underlying keystore's capability.
     *
     * @param doc the Document containing the referenced content.
     * @param csiCert the <code>CsiCertificate</code> containing the <code>PrivateKey</code> to use to sign the
     * XMLSignature.
     * @param toDigest the URIs of the content to reference and digest.
     * @param nonRepudiation The signing strength required for this signature.
     * @param signTime Should SigningTime be included as a reference?
     * @param id The XMLSignature's <code>Id</code> value, can be <code>null</code>.
     * @return a new detached XMLSignature signed with the specified <code>CsiCertificate</code>.
     * @throws IllegalArgumentException If the supplied <code>Document</code>, <code>CsiCertificate</code>, or <code>
     * String[]</code> are <code>null</code>.
     * @throws XMLSignatureException If the specified <code>CsiCertificate</code> cannot sign with the requested
     * strength, uses an unsupported algorithm or any other issue occurs while signing.
     * @throws UserCancelledSignatureException If the user cancels the signing operation.
     */
    public static XMLSignature buildDetached(Document doc, CsiCertificate csiCert, String[] toDigest, boolean nonRepudiation, boolean signTime, String id) throws
                                                                                                                                                                XMLSignatureException,
                                                                                                                                                                UserCancelledSignatureException
    {
        if (doc == null)
        {
            throw new IllegalArgumentException("XMLSignature.buildDetached(Document, CsiCertificate, String[]," + " boolean, String) - The supplied Document is null.");
        }

        if (csiCert == null)
        {
            throw new IllegalArgumentException("XMLSignature.buildDetached(Document, CsiCertificate, String[], " + "boolean, String) - The supplied CsiCertificate is null.");
        }

        if (toDigest == null)
        {
            throw new IllegalArgumentException("XMLSignature.buildDetached(Document, CsiCertificate, String[], " + "boolean, String) - The supplied String[] is null.");
        }

        // The requested strength must be allowed by the certificate. Exactly one of these two
        // checks applies, depending on nonRepudiation.
        if (nonRepudiation && !csiCert.canDoNonRepudiationSigning())
        {
            throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String)" + " - The supplied CsiCertificate cannot sign for non repudiation.");
        }

        if (!nonRepudiation && !csiCert.canDoAuthenticationSigning())
        {
            throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String)" + " - The supplied CsiCertificate cannot sign for authentication.");
        }

        // separate document holding the signature
        Document doc2;
        try
        {
            // The detached signature gets a Document of its own. The content it signs stays in doc
            // and is reached through the resolver built below.
            doc2 = XMLUtils.getDocument(false, true);
        }
        catch (XMLException e)
        {
            throw new XMLSignatureException("XMLSignature.buildDetached(Document, CsiCertificate, String[]," + " boolean, String)", e);
        }

        // SignedInfo is canonicalized with comments, while content references use the plain C14N
        // transform. The two URIs are distinct and must not be merged.
        CanonicalizationMethod canonMeth = CanonicalizationMethod.getInstance(doc2, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

        PublicKey pk = csiCert.getPublicKey();
        SignatureMethod signMeth = getSignatureAlgorithm(csiCert, doc2, pk);

        String digestMethod;
        try
        {
            digestMethod = getDigestMethod(csiCert);
        }
        catch (UnsupportedAlgorithmException e)
        {
            throw new XMLSignatureException(e.getMessage());
        }

        // One Reference per URI, then one for CSIAttributes, then one for SigningTime when
        // requested. For example, 3 URIs with signTime set gives 5 entries: indices 0 to 2 for
        // content, 3 for "#signedCSIAttributes" and 4 for "#signedSigningTime".
        Reference[] refs = new Reference[toDigest.length + 1 + (signTime ? 1 : 0)];

        int count = toDigest.length;
        for (int i = 0; i < count; i++)
        {
            Transforms trans = new Transforms(doc2);
            trans.addTransform(Transform.getInstance(doc2, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", null));
            // Content references carry the nonRepudiation flag, while property references are
            // always built with false.
            refs[i] = new Reference(doc2, trans, new DigestMethod(doc2, digestMethod), null, new URI(toDigest[i]), null, nonRepudiation);
        }

        // signature property references carry no transforms
        refs[toDigest.length] = new Reference(doc2, null, new DigestMethod(doc2, digestMethod), null, new URI("#signedCSIAttributes"), null, false);
        // This Reference and the SigningTime property added at 478 are both governed by signTime.
        // Changing one without the other leaves either a dangling "#signedSigningTime" reference
        // or an unsigned property.
        if (signTime)
            refs[toDigest.length + 1] = new Reference(doc2, null, new DigestMethod(doc2, digestMethod), null, new URI("#signedSigningTime"), null, false);

        SignedInfo si = new SignedInfo(doc2, canonMeth, signMeth, refs);

        KeyInfo ki = new KeyInfo(doc2);
        ki.addKeyValue(new KeyValue(doc2, pk));
        ki.addX509Data(new X509Data(doc2, csiCert));

        CsiPreferences prefs = CsiPreferences.getInstance();
        // The CSIAttributes record the MIME type as plain text whatever is signed. Only
        // buildEnveloped takes a MIME type from the caller.
        XMLElement csiE = CSIAttributes.buildInstance(doc2, nonRepudiation, prefs.getVersion(), prefs.isServerModeEnabled(), csiCert.getStoreType().toString(), MimeType.PLAIN_TEXT.toString());
        SignatureProperty sigProp1 = new SignatureProperty(doc2, csiE.getElement(), "signedCSIAttributes", id);

        XMLElement stE = SigningTime.buildInstance(doc2, new Date());
        // A SigningTime element is always built, but it only enters the document when signTime is
        // set. The time recorded is the moment of construction, which comes before the private key
        // is fetched and the signature value computed.
        SignatureProperty sigProp2 = new SignatureProperty(doc2, stE.getElement(), "signedSigningTime", id);

        SignatureProperties sps = new SignatureProperties(doc2, signTime ? new SignatureProperty[] { sigProp1, sigProp2 } : new SignatureProperty[] { sigProp1 });

        XMLObject parent = new XMLObject(doc2, sps.getElement(), "signatureProperties");
        XMLSignature sig = new XMLSignature(doc2, si, ki, new XMLObject[] { parent }, id);

        // sign this XMLSignature
        CsiPrivateKey priv = CertificateStore.getInstance().getPrivateKey(csiCert);

        // need to import sig into doc to perform digest resolution
        doc2.appendChild(sig.getElement());
        // The resolver searches the signature's own document first, so the property fragments are
        // found there. The caller's document is added next so the content URIs can resolve. Both
        // lookups need the signature to be attached to doc2, which is why the append comes first.
        IDResolver dir;
        try
        {
            dir = new IDResolver(doc2);
            dir.addDocument(doc);
        }
        catch (ResourceContextException e)
        {
            throw new XMLSignatureException("XMLSignature.buildDetached(Document, CsiCertificate, String[]," + " boolean, String)", e);
        }

        // The MIME type defaults to plain text here, matching the CSIAttributes built above.
        sig.sign(priv, dir, nonRepudiation);

        return sig;
    }

    /**
     * Constructs and adds to the supplied Element, an XMLSignature that provides a signature of the XMLDocument
     * referenced by the supplied String[]s. The Element can be within an XMLDocument different to those referenced by
     * the String[] such as the case when signing an XMLDocument pointed to by a Reference's URI.
     * <p>
     * Each URI in the supplied String[] is used to reference a seperate XMLDocument and corresponding Reference in the
     * <code>SignedInfo</code>.
     * <p>
     * This method creates the XMLSignature's <code>SignedInfo</code> with a {@link CanonicalizationMethod} of
     * canonical XML with comments and a <code>SignatureMethod</code> algorithm dependent on the supplied
     * <code>CsiCertificate</code>'s <code>PrivateKey</code> and generate the appropriate Reference
     * <code>DigestValues</code>. The supplied <code>CsiCertificate</code> and the referenced <code> Documents</code>
     * are used to sign this XMLSignature. If the user currently logged into this VM does not have the appropriate
     * permission to access the <code>PrivateKey</code> associated with the specified <code>CsiCertificate</code>, then
     * it is likely that a "password prompt" window will be displayed asking for permission or that an Exception will be
     * thrown, depending on the underlying keystore's capability.
     *
     * @param ele the Element to contain the XMLSignature.
     * @param csiCert the <code>CsiCertificate</code> containing the <code>PrivateKey</code> to use to sign the
     * XMLSignature.
     * @param uris the String[] of URIs to create a Reference corresponding to each referenced XMLDocument.
     * @param nonRepudiation The signing strength required for this signature.
     * @param signingTime Should SigningTime be included?
     * @param id The XMLSignature's <code>Id</code> value, can be <code>null</code>.
     * @throws IllegalArgumentException If the supplied <code>Node</code>, <code>CsiCertificate</code>, or <code>
     * String[]</code> are <code>null</code>.
     * @throws XMLSignatureException If the specified <code>CsiCertificate</code> cannot sign with the requested
     * strength, uses an unsupported algorithm or any other issue occurs while signing.
     * @throws UserCancelledSignatureException If the user cancels the signing operation.
     */
    public static void buildEmbedded(Element ele, CsiCertificate csiCert, String[] uris, boolean nonRepudiation, boolean signingTime, String id) throws XMLSignatureException,
                                                                                                                                                       UserCancelledSignatureException
    {
        if (ele == null)
        {
            throw new IllegalArgumentException("XMLSignature.buildEmbedded(Element, CsiCertificate, String[], " + "boolean, String) - The supplied Node is null.");
        }

        if (csiCert == null)
        {
            throw new IllegalArgumentException("XMLSignature.buildEmbedded(Element, CsiCertificate, String[], " + "boolean, String) - The supplied CsiCertificate is null.");
        }

        if (uris == null)
        {
            throw new IllegalArgumentException("XMLSignature.buildEmbedded(Element, CsiCertificate, String[], " + "boolean, String) - The supplied String[] is null.");
        }

        if (nonRepudiation && !csiCert.canDoNonRepudiationSigning())
        {
            throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String)" + " - The supplied CsiCertificate cannot sign for non repudiation.");
        }

        if (!nonRepudiation && !csiCert.canDoAuthenticationSigning())
        {
            throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String)" + " - The supplied CsiCertificate cannot sign for authentication.");
        }

        Document doc = XMLUtils.getOwnerDocument(ele);

        // setup CanonicalizationMethod
        CanonicalizationMethod canonMeth = CanonicalizationMethod.getInstance(doc, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

        PublicKey pk = csiCert.getPublicKey();
        SignatureMethod signMeth = getSignatureAlgorithm(csiCert, doc, pk);

        String digestMethod;
        try
        {
            digestMethod = getDigestMethod(csiCert);
        }
        catch (UnsupportedAlgorithmException e)
        {
            throw new XMLSignatureException(e.getMessage());
        }

        // Same layout as in buildDetached: the uris, then CSIAttributes, then SigningTime only
        // when signingTime is set.
        Reference[] refs = new Reference[uris.length + 1 + (signingTime ? 1 : 0)];

        int count = uris.length;
        String uri;
        for (int i = 0; i < count; i++)
        {
            uri = uris[i];
            Transforms trans = new Transforms(doc);
            trans.addTransform(Transform.getInstance(doc, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", null));
            refs[i] = new Reference(doc, trans, new DigestMethod(doc, digestMethod), null, new URI(uri), null, nonRepudiation);
        }

        // signature property references carry no transforms
        refs[uris.length] = new Reference(doc, null, new DigestMethod(doc, digestMethod), null, new URI("#signedCSIAttributes"), null, false);

        if (signingTime)
            refs[uris.length + 1] = new Reference(doc, null, new DigestMethod(doc, digestMethod), null, new URI("#signedSigningTime"), null, false);

        SignedInfo si = new SignedInfo(doc, canonMeth, signMeth, refs);

        KeyInfo ki = new KeyInfo(doc);
        ki.addKeyValue(new KeyValue(doc, pk));
        ki.addX509Data(new X509Data(doc, csiCert));

        CsiPreferences prefs = CsiPreferences.getInstance();
        XMLElement csiE = CSIAttributes.buildInstance(doc, nonRepudiation, prefs.getVersion(), prefs.isServerModeEnabled(), csiCert.getStoreType().toString(), MimeType.PLAIN_TEXT.toString());

        SignatureProperty sigProp1 = new SignatureProperty(doc, csiE.getElement(), "signedCSIAttributes", id);

        XMLElement stE = SigningTime.buildInstance(doc, new Date());
        SignatureProperty sigProp2 = new SignatureProperty(doc, stE.getElement(), "signedSigningTime", id);

        // This must agree with the optional SigningTime Reference at 595.
        SignatureProperties sps = new SignatureProperties(doc, signingTime ? new SignatureProperty[] { sigProp1, sigProp2 } : new SignatureProperty[] { sigProp1 });

        XMLObject parent = new XMLObject(doc, sps.getElement(), "signatureProperties");

        XMLSignature sig = new XMLSignature(doc, si, ki, new XMLObject[] { parent }, id);

        // sign this XMLSignature
        CsiPrivateKey priv = CertificateStore.getInstance().getPrivateKey(csiCert);

        // need to import sig into doc to perform digest resolution
        ele.appendChild(sig.getElement());
        // No IDResolver is passed, so every URI in uris must resolve inside the owner document of
        // ele. The signature is appended to ele before signing so that its own property fragments
        // can be found there.
        sig.sign(priv, null, nonRepudiation);
    }

    /**
     * Constructs an XMLSignature (an enveloped XMLSignature containing an XMLObject element that in turn contains this
     * byte of data) that provides a signature of the supplied ByteArray. The XMLSignature can later be embedded within
     * a surrounding Element within an XMLDocument by using the {@link Element#appendChild(org.w3c.dom.Node)} method.
     * <p>
     * This method creates the XMLSignature's <code>SignedInfo</code> with a {@link CanonicalizationMethod} of
     * canonical XML with comments and a <code>SignatureMethod</code> algorithm dependent on the supplied
     * <code>CsiCertificate</code>'s <code>PrivateKey</code> and generate the appropriate Reference
     * <code>DigestValues</code>. The supplied <code>CsiCertificate</code> is used to sign this XMLSignature. If the user
     * currently logged into this VM does not have the appropriate permission to access the <code>PrivateKey</code>
     * associated with the specified <code>CsiCertificate</code>, then it is likely that a "password prompt" window will
     * be displayed asking for permission or that an Exception will be thrown, depending on the underlying keystore's
     * capability.
     *
     * @param toSign a ByteArray to sign inside of the XMLSignature.
     * @param csiCert the <code>CsiCertificate</code> containing the <code>PrivateKey</code> to use to sign the
     * XMLSignature.
     * @param nonRepudiation The signing strength required for this signature.
     * @param id The XMLSignature's <code>Id</code> value, can be <code>null</code>.
     * @return a new XMLSignature that signs the supplied ByteArray using the specified <code>CsiCertificate</code>.
     * @throws IllegalArgumentException If the supplied <code>CsiCertificate</code> is <code>null</code>.
     * @throws XMLSignatureException If the specified <code>CsiCertificate</code> cannot sign with the requested
     * strength, uses an unsupported algorithm or any other issue occurs while signing.
     * @throws UserCancelledSignatureException If the user cancels the signing operation.
     */
    public static XMLSignature buildEnveloped(ByteArray toSign, CsiCertificate csiCert, boolean nonRepudiation, String id) throws XMLSignatureException,
                                                                                                                                  UserCancelledSignatureException
    {
        return buildEnveloped(new ByteArray[] { toSign }, csiCert, nonRepudiation, id, MimeType.PLAIN_TEXT);
    }

    /**
     * Constructs an XMLSignature (an enveloped XMLSignature containing an XMLObject element that in turn contains this
     * byte of data) that provides a signature of the supplied ByteArray. The XMLSignature can later be embedded within
     * a surrounding Element within an XMLDocument by using the {@link Element#appendChild(org.w3c.dom.Node)} method.
     * <p>
     * This method creates the XMLSignature's <code>SignedInfo</code> with a {@link CanonicalizationMethod} of
     * canonical XML with comments and a <code>SignatureMethod</code> algorithm dependent on the supplied
     * <code>CsiCertificate</code>'s <code>PrivateKey</code> and generate the appropriate Reference
     * <code>DigestValues</code>. The supplied <code>CsiCertificate</code> is used to sign this XMLSignature. If the user
     * currently logged into this VM does not have the appropriate permission to access the <code>PrivateKey</code>
     * associated with the specified <code>CsiCertificate</code>, then it is likely that a "password prompt" window will
     * be displayed asking for permission or that an Exception will be thrown, depending on the underlying keystore's
     * capability.
     *
     * @param toSign a ByteArray to sign inside of the XMLSignature.
     * @param csiCert the <code>CsiCertificate</code> containing the <code>PrivateKey</code> to use to sign the
     * XMLSignature.
     * @param nonRepudiation The signing strength required for this signature.
     * @param id The XMLSignature's <code>Id</code> value, can be <code>null</code>.
     * @param mt MIME type of the text to sign.
     * @return a new XMLSignature that signs the supplied ByteArray using the specified <code>CsiCertificate</code>.
     * @throws IllegalArgumentException If the supplied <code>CsiCertificate</code> is <code>null</code>.
     * @throws XMLSignatureException If the specified <code>CsiCertificate</code> cannot sign with the requested
     * strength, uses an unsupported algorithm or any other issue occurs while signing.
     * @throws UserCancelledSignatureException If the user cancels the signing operation.
     */
    public static XMLSignature buildEnveloped(ByteArray toSign, CsiCertificate csiCert, boolean nonRepudiation, String id, MimeType mt) throws XMLSignatureException,
                                                                                                                                               UserCancelledSignatureException
    {
        return buildEnveloped(new ByteArray[] { toSign }, csiCert, nonRepudiation, id, mt);
    }

    /**
     * Constructs an XMLSignature (an enveloped XMLSignature containing an XMLObject element that in turn contains the
     * byte of data in each ByteArray in the supplied array) that provides a signature of the supplied ByteArrays. The
     * XMLSignature can later be embedded within a surrounding Element within an XMLDocument by using the {@link
     * Element#appendChild(org.w3c.dom.Node)} method.
     * <p>
     * This method creates the XMLSignature's <code>SignedInfo</code> with a {@link CanonicalizationMethod} of
     * canonical XML with comments and a <code>SignatureMethod</code> algorithm dependent on the supplied
     * <code>CsiCertificate</code>'s <code>PrivateKey</code> and generate the appropriate Reference
     * <code>DigestValues</code>. The supplied <code>CsiCertificate</code> is used to sign this XMLSignature. If the user
     * currently logged into this VM does not have the appropriate permission to access the <code>PrivateKey</code>
     * associated with the specified <code>CsiCertificate</code>, then it is likely that a "password prompt" window will
     * be displayed asking for permission or that an Exception will be thrown, depending on the underlying keystore's
     * capability.
     *
     * @param toSign a ByteArray array to sign inside of the XMLSignature.
     * @param csiCert the <code>CsiCertificate</code> containing the <code>PrivateKey</code> to use to sign the
     * XMLSignature.
     * @param nonRepudiation The signing strength required for this signature.
     * @param id The XMLSignature's <code>Id</code> value, can be <code>null</code>.
     * @return a new XMLSignature that signs the supplied ByteArray array using the specified <code>CsiCertificate
     * </code>.
     * @throws IllegalArgumentException If the supplied <code>ByteArray</code> array is <code>null</code> or empty, or
     * <code>CsiCertificate</code> is <code>null</code>.
     * @throws XMLSignatureException If the specified <code>CsiCertificate</code> cannot sign with the requested
     * strength, uses an unsupported algorithm or any other issue occurs while signing.
     * @throws UserCancelledSignatureException If the user cancels the signing operation.
     */
    public static XMLSignature buildEnveloped(ByteArray[] toSign, CsiCertificate csiCert, boolean nonRepudiation, String id) throws XMLSignatureException, UserCancelledSignatureException
    {
        return buildEnveloped(toSign, csiCert, nonRepudiation, id, MimeType.PLAIN_TEXT);
    }

    /**
     * Constructs an XMLSignature (an enveloped XMLSignature containing an XMLObject element that in turn contains the
     * byte of data in each ByteArray in the supplied array) that provides a signature of the supplied ByteArrays. The
     * XMLSignature can later be embedded within a surrounding Element within an XMLDocument by using the {@link
     * Element#appendChild(org.w3c.dom.Node)} method.
     * <p>
     * This method creates the XMLSignature's <code>SignedInfo</code> with a {@link CanonicalizationMethod} of
     * canonical XML with comments and a <code>SignatureMethod</code> algorithm dependent on the supplied
     * <code>CsiCertificate</code>'s <code>PrivateKey</code> and generate the appropriate Reference
     * <code>DigestValues</code>. The supplied <code>CsiCertificate</code> is used to sign this XMLSignature. If the user
     * currently logged into this VM does not have the appropriate permission to access the <code>PrivateKey</code>
     * associated with the specified <code>CsiCertificate</code>, then it is likely that a "password prompt" window will
     * be displayed asking for permission or that an Exception will be thrown, depending on the underlying keystore's
     * capability.
     *
     * @param toSign a ByteArray array to sign inside of the XMLSignature.
     * @param csiCert the <code>CsiCertificate</code> containing the <code>PrivateKey</code> to use to sign the
     * XMLSignature.
     * @param nonRepudiation The signing strength required for this signature.
     * @param id The XMLSignature's <code>Id</code> value, can be <code>null</code>.
     * @param mt MIME type of the text to sign.
     * @return a new XMLSignature that signs the supplied ByteArray array using the specified <code>CsiCertificate
     * </code>.
     * @throws IllegalArgumentException If the supplied <code>ByteArray</code> array is <code>null</code> or empty, or
     * <code>CsiCertificate</code> is <code>null</code>.
     * @throws XMLSignatureException If the specified <code>CsiCertificate</code> cannot sign with the requested
     * strength, uses an unsupported algorithm or any other issue occurs while signing.
     * @throws UserCancelledSignatureException If the user cancels the signing operation.
     */
    public static XMLSignature buildEnveloped(ByteArray[] toSign, CsiCertificate csiCert, boolean nonRepudiation, String id, MimeType mt) throws XMLSignatureException,
                                                                                                                                                UserCancelledSignatureException

    {

        if (toSign == null || toSign.length == 0)
        {
            throw new IllegalArgumentException("XMLSignature.buildEnveloped(ByteArray[], " + "CsiCertificate, boolean, String) - The supplied ByteArray[] is either " + "null or of length 0.");
        }

        if (csiCert == null)
        {
            throw new IllegalArgumentException("XMLSignature.buildEnveloped(ByteArray[], " + "CsiCertificate, boolean, String) - The supplied CsiCertificate is null.");
        }

        if (nonRepudiation && !csiCert.canDoNonRepudiationSigning())
        {
            throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String)" + " - The supplied CsiCertificate cannot sign for non repudiation.");
        }

        if (!nonRepudiation && !csiCert.canDoAuthenticationSigning())
        {
            throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String)" + " - The supplied CsiCertificate cannot sign for authentication.");
        }

        // Only the enveloped builders refuse non-repudiation with this certificate kind.
        // buildDetached and buildEmbedded do not check it.
        if (nonRepudiation && csiCert.isIdentrusCertificate())
        {
            throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String)" + " - You cannot sign for non repudiation with an Identrus certificate.");
        }

        Document doc;
        try
        {
            // The enveloped signature becomes the root of a new Document, and the signed data
            // travels inside its Objects.
            doc = XMLUtils.getDocument(false, true);
        }
        catch (XMLException e)
        {
            throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String)", e);
        }

        // setup CanonicalizationMethod
        CanonicalizationMethod canonMeth = CanonicalizationMethod.getInstance(doc, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

        PublicKey pk = csiCert.getPublicKey();
        SignatureMethod signMeth = getSignatureAlgorithm(csiCert, doc, pk);

        String digestMethod;
        try
        {
            digestMethod = getDigestMethod(csiCert);
        }
        catch (UnsupportedAlgorithmException e)
        {
            throw new XMLSignatureException(e.getMessage());
        }

        // Enveloped signatures always carry a SigningTime reference, so the array is the data
        // count plus 2. For example, 2 ByteArrays give refs[0] "#data0", refs[1] "#data1", refs[2]
        // "#signedCSIAttributes" and refs[3] "#signedSigningTime".
        Reference[] refs = new Reference[toSign.length + 2];
        int count = toSign.length;
        for (int i = 0; i < count; i++)
        {
            Transforms trans = new Transforms(doc);
            // Each Object holds the Base64 text of the data. The xmldsig base64 transform decodes
            // it again, so the digest covers the caller's original bytes, not their encoded form.
            trans.addTransform(Transform.getInstance(doc, "http://www.w3.org/2000/09/xmldsig#base64", null));
            // "#data" + i must match the Id "data" + i given to the XMLObject at 839. Both are
            // built from the same index, so the two loops must stay in step.
            refs[i] = new Reference(doc, trans, new DigestMethod(doc, digestMethod), null, new URI("#data" + i), null, nonRepudiation);
        }

        // signature property references carry no transforms
        refs[count] = new Reference(doc, null, new DigestMethod(doc, digestMethod), null, new URI("#signedCSIAttributes"), null, false);
        refs[count + 1] = new Reference(doc, null, new DigestMethod(doc, digestMethod), null, new URI("#signedSigningTime"), null, false);
        SignedInfo si = new SignedInfo(doc, canonMeth, signMeth, refs);

        KeyInfo ki = new KeyInfo(doc);
        ki.addKeyValue(new KeyValue(doc, pk));
        ki.addX509Data(new X509Data(doc, csiCert));
        // One Object per ByteArray, plus one more for the signature properties, which always takes
        // the last slot (index count).
        XMLObject[] xmlObjects = new XMLObject[count + 1];
        ByteArray b;
        Text tex;
        for (int i = 0; i < count; i++)
        {
            try
            {
                b = Base64.encode(toSign[i]);
            }
            catch (IOException e)
            {
                throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String)", e);
            }

            tex = doc.createTextNode(b.toString());
            xmlObjects[i] = new XMLObject(doc, tex, "data" + i);
        }

        CsiPreferences prefs = CsiPreferences.getInstance();
        // Unlike the other builders, the caller's MIME type is recorded here, and it is also
        // passed to sign() at 860.
        XMLElement csiE = CSIAttributes.buildInstance(doc, nonRepudiation, prefs.getVersion(), prefs.isServerModeEnabled(), csiCert.getStoreType().toString(), mt.toString());
        SignatureProperty sigProp1 = new SignatureProperty(doc, csiE.getElement(), "signedCSIAttributes", id);

        // signing time
        XMLElement stE = SigningTime.buildInstance(doc, new Date());
        SignatureProperty sigProp2 = new SignatureProperty(doc, stE.getElement(), "signedSigningTime", id);

        SignatureProperties sps = new SignatureProperties(doc, new SignatureProperty[] { sigProp1, sigProp2 });
        XMLObject parent = new XMLObject(doc, sps.getElement(), "signatureProperties");

        xmlObjects[count] = parent;

        XMLSignature sig = new XMLSignature(doc, si, ki, xmlObjects, id);

        // sign this XMLSignature
        CsiPrivateKey priv = CertificateStore.getInstance().getPrivateKey(csiCert);
        // Attaching the signature as the document root makes "#data" and the property fragments
        // resolvable when sign() generates the digests.
        doc.appendChild(sig.getElement());
        sig.sign(priv, null, nonRepudiation, mt);
        return sig;
    }


    /**
     * Returns a String representation of this XMLSignature.
     */
    public String toString()
    {
        Document doc = XMLUtils.getOwnerDocument(getElement());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // The whole owner document is serialized. For an embedded signature the result
            // includes all surrounding content, not just the Signature element.
            XMLSerializer.serialize(doc, out);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
        // The bytes are decoded with the platform default charset.
        return new String(out.toByteArray());

    }

    /** The first CSI element of this name inside this signature (a document may hold several signatures), or null. */
    private Element findOwnElement(String localName)
    {
        // The search covers only this signature's descendants, so in a document holding several
        // signatures each one finds its own element. Document order makes the first match the
        // outermost or earliest.
        NodeList nl = getElement().getElementsByTagNameNS(NAMESPACE_CSI, localName);
        return (nl.getLength() > 0) ? (Element) nl.item(0) : null;
    }

    private static String getDigestMethod(CsiCertificate csiCert) throws UnsupportedAlgorithmException
    {
        // The digest algorithm follows the certificate's signature algorithm OID. An OID with no
        // mapping throws UnsupportedAlgorithmException, and callers rewrap it keeping only its
        // message.
        return XMLUtils.getDigestMethod(SignatureOid.getDigestOid(csiCert.getSigAlgOID()));
    }

    private static SignatureMethod getSignatureAlgorithm(CsiCertificate csiCert, Document doc, PublicKey pk) throws XMLSignatureException
    {
        SignatureMethod signMeth = null;

        // The method is picked from the certificate's signature algorithm OID together with the
        // key type. OIDs are dotted digits, so ignoring case changes nothing.
        String sigAlgOID = csiCert.getX509Certificate().getSigAlgOID();
        if (pk instanceof RSAPublicKey)
        {
            if (sigAlgOID.equalsIgnoreCase(Oids.sha1WithRSASignature.toString()))
            {
                signMeth = new SignatureMethod(doc, "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
            }
            else if (sigAlgOID.equalsIgnoreCase(Oids.sha256WithRSAEncryption.toString()))
            {
                signMeth = new SignatureMethod(doc, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
            }
            else if (sigAlgOID.equalsIgnoreCase(Oids.sha384WithRSAEncryption.toString()))
            {
                signMeth = new SignatureMethod(doc, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
            }
            else if (sigAlgOID.equalsIgnoreCase(Oids.sha512WithRSAEncryption.toString()))
            {
                signMeth = new SignatureMethod(doc, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
            }
            else
                throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String) - The supplied CsiCertificate's PublicKey is not an RSAPublicKey " + "nor is it a DSAPublicKey, only " + "these Key types are supported.");
        }
        else if (pk instanceof DSAPublicKey)
        {
            // DSA keys always map to dsa-sha1, whatever the certificate's OID.
            signMeth = new SignatureMethod(doc, "http://www.w3.org/2000/09/xmldsig#dsa-sha1");
        }
        else
            throw new XMLSignatureException("XMLSignature.buildEnveloped(ByteArray[], CsiCertificate, boolean, " + "String) - The supplied CsiCertificate's PublicKey is not an RSAPublicKey " + "nor is it a DSAPublicKey, only " + "these Key types are supported.");
        return signMeth;
    }


}
