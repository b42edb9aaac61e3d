/*
 * Builds and reads a CMS SignedData as an ASN.1 sequence of version, digestAlgorithms,
 * encapsulatedContentInfo, optional certificates [0] and crls [1], and signerInfos. The
 * no-argument constructor lays out empty components for decoding. The SigningParameters
 * constructor either prepares a Signature over signed attributes or, for certificates only, builds
 * a digest-only structure with no signer. When signing, content is written through
 * getOutputStream, and finish then appends signerInfos and completes the encoding. When verifying,
 * content read through getInputStream, digestContent or getByteArray feeds one MessageDigest per
 * listed algorithm, and verify must run after that content is fully read.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.ConstructedOf;
import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.IssuerAndSerialNumber;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs7DataOid;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.NonRepudiationParameterSpec;
import au.gov.briravik.clapi.packaging.exceptions.BadMessageFormatException;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class SignedData extends ASN1Sequence implements Content {

    /**
     * Decoding layout: encoding is false, so finish only finishes the encapsulated content and
     * adds no signerInfos.
     */
    public SignedData() {
        // Decoding.
        this.encoding = false;

        // Add components.
        this.addComponent(new Asn1Integer(), "version");
        // The AlgorithmIdentifier class is loaded by name on first use and then kept in the static
        // field for later instances.
        this.addComponent(new SetOf(
                SignedData.algorithmIdentifierClass != null ?
                        SignedData.algorithmIdentifierClass :
                        (SignedData.algorithmIdentifierClass =
                                classForName("au.gov.briravik.clapi.common.AlgorithmIdentifier"))), "digestAlgorithms");
        // The same object is kept in the field and added as a component, so getContentType and
        // finish reach the decoded content info.
        this.encapsulatedContentInfo = new EncapsulatedContentInfo();
        this.addComponent(this.encapsulatedContentInfo, "encapsulatedContentInfo");
        // Certificates use implicit tag 0 and crls implicit tag 1, and both may be absent.
        this.addComponent(new Optional(new ASN1Implicit(new CertificateSet(), 0)), "certificates");
        this.addComponent(new Optional(new ASN1Implicit(new RevocationInfoChoices(), 1)), "crls");
        this.addComponent(new SignerInfos(), "signerInfos");
    }

    /**
     * Encoding layout: initSigning or initDetached adds version, digestAlgorithms and
     * encapsulatedContentInfo. Certificates and crls follow only when the parameters carry
     * originator information, and finish adds signerInfos last.
     */
    public SignedData(final SigningParameters signingParameters) throws IOException {
        // bad constructor
        if (signingParameters == null)
            throw new IllegalArgumentException(
                    "SignedDataInternal(SigningParameters) : SigningParameters is null.");
        this.signingParameters = signingParameters;

        // Certificates-only output has no signer, so initDetached sets digestOnly instead of
        // preparing a Signature.
        if (this.signingParameters.shouldCreateCertificatesOnly()) initDetached();
        else initSigning();

        // Add Originator Information.
        if (this.signingParameters.hasOriginatorInfo()) {
            final OriginatorInfo ori = this.signingParameters.getOriginatorInfo();
            if (ori.getCertificates() != null) {
                this.addComponent(new Optional(new ASN1Implicit(ori.getCertificates(), 0)), "certificates");
            } else {
                // A missing certificate set is still added, as an absent Optional, so the
                // component name exists.
                this.addComponent(new Optional(null, false), "certificates");
            }
            final RevocationInfoChoices ric = ori.getRevocationInfoChoices();
            // Revocation info with no choices is likewise added as absent rather than as an empty
            // [1] set.
            if (ric.hasNoChoices()) {
                this.addComponent(new Optional(null, false), "crls");
            } else {
                this.addComponent(new Optional(new ASN1Implicit(ric, 1)), "crls");
            }
        }
    }

    /**
     * Returns null when the content is not encapsulated, and in that case sets up no digesters.
     * Otherwise it returns a stream whose reading updates the digesters.
     */
    public InputStream getInputStream() throws IOException {
        this.encapsulatedContentInfo = this.getEncapsulatedContentInfo();
        InputStream contentInputStream = this.encapsulatedContentInfo.getContentInputStream();
        if (contentInputStream == null) return null;

        return digesting(contentInputStream);
    }

    /**
     * For detached content, the caller's stream is read to its end and the bytes are dropped,
     * which leaves the digests in the digesters for verify.
     */
    public void digestContent(final InputStream is) throws IOException {
        final InputStream inputStream = digesting(is);
        final byte[] buffer = new byte[10240];
        int numRead;

        while (!((numRead = inputStream.read(buffer)) == -1)) {
            // Reading feeds the digesters.
        }
    }

    /**
     * Sets up a digester for each supported digest algorithm of this SignedData
     * and wraps the given stream so that reading it feeds them.
     */
    private InputStream digesting(InputStream inputStream) {
        // Each call replaces the digesters, so verify only uses those of the stream wrapped most
        // recently.
        final List digestAlgorithmOids = this.getDigestAlgorithmOids();
        this.digesters = new LinkedList();
        for (final Iterator i = digestAlgorithmOids.iterator(); ; ) {
            if (!(i.hasNext())) break;
            final Oid digestAlgorithm = (Oid) i.next();
            // An algorithm without a digester is logged and skipped. If no algorithm is supported,
            // the list is empty and the stream comes back unwrapped.
            try {
                this.digesters.add(DigestOid.getInstance(digestAlgorithm).getDigester());
            } catch (GeneralSecurityException e) {
                // Non-fatal. Next algorithm.
                Logs.log(CsiLogCategory.DEFAULT,
                        digestAlgorithm + " not a supported algorithm");
                e.printStackTrace();
            }
        }
        for (Iterator iterator = this.digesters.iterator(); ; ) {
            if (!(iterator.hasNext())) break;
            final MessageDigest messageDigest = (MessageDigest) iterator.next();
            // Each DigestInputStream wraps the previous one, so every byte read reaches every
            // digester. With two algorithms the result is DigestInputStream(DigestInputStream(in,
            // first), second).
            inputStream = new DigestInputStream(inputStream, messageDigest);
        }
        return inputStream;
    }

    /**
     * Supplies digests already computed over detached content, replacing any that digesting set
     * up. verify casts each element to MessageDigest.
     */
    public void setDetachedDigesters(final Collection digesters) {
        if (digesters == null)
            throw new IllegalArgumentException(
                    "SignedDataInternal.setDetachedDigesters(Collection) : Collection is null.");
        if (digesters.isEmpty())
            throw new IllegalArgumentException(
                    "SignedDataInternal.setDetachedDigesters(Collection) : Collection is empty.");
        this.digesters = digesters;
    }

    /**
     * Needs an instance built with SigningParameters. In digest-only mode it returns null because
     * there is no signature to feed; otherwise it returns a SignatureOutputStream over the
     * signature prepared in initSigning.
     */
    public OutputStream getOutputStream() throws IOException {
        // Set up Signing.
        if (this.digestOnly) return null;
        OutputStream outputStream = null;
        // In signing mode this is the only place the field is set, so getOutputStream must run
        // before finish.
        this.encapsulatedContentInfo = this.getEncapsulatedContentInfo();

        // A detached signature gets no content stream, so null is passed on and no content is
        // written into the encapsulated content info.
        if (!(this.signingParameters.shouldSignatureBeDetached())) {
            outputStream = this.encapsulatedContentInfo.getContentOutputStream();
        }
        return new SignatureOutputStream(outputStream, this.signature);
    }

    /**
     * Finishes the encapsulated content first. When encoding, it then appends signerInfos as the
     * last component and completes the encoding, and any CoderException becomes a
     * BadMessageFormatException.
     */
    public void finish() throws IOException {
        try {
            // Finish the EncapsulatedContentInfo.
            this.encapsulatedContentInfo.finish();

            // Encode with signing stuff.
            if (encoding) {
                final SignerInfos si = new SignerInfos();
                // Digest-only output gets an empty signerInfos set. Otherwise one SignerInfo is
                // built from the parameters and the signature, which by this point has received
                // the content written through getOutputStream.
                if (!digestOnly) {
                    SignerInfo signerInfo = new SignerInfo(this.signingParameters, this.signature);
                    si.addSignerInfo(signerInfo);
                }

                this.addComponent(si, "signerInfos");
                finishEncoding();
            }
        } catch (CoderException e) {
            throw new BadMessageFormatException(
                    "SignedDataInternal.finish() : " + e.getMessage(), e);
        }
    }


    /**
     * Rejects a null or empty collection. Signers are tried in order, and the result is the
     * certificate of the first signer that has a matching certificate, has a digester for its
     * digest algorithm and then verifies.
     */
    public CsiCertificate verify(final CertificateCollection certificates) throws IOException {
        // Bad Parameters.
        if (certificates == null)
            throw new IllegalArgumentException(
                    "SignedDataInternal.verify(CertificateCollection)" +
                            " : CertificateCollection is null.");
        if (certificates.isEmpty())
            throw new IllegalArgumentException(
                    "SignedDataInternal.verify(CertificateCollection)" +
                            " : CertificateCollection is empty.");

        try {
            final SignerInfos signerInfos = this.getSignerInfos();
            for (final Iterator i = signerInfos.iterator(); ; ) {
                if (!(i.hasNext())) break;

                // Get the signer's IssuerAndSerialNumber.
                final SignerInfo signerInfo = (SignerInfo) i.next();
                final IssuerAndSerialNumber sidIssuerAndSerialNumber =
                        signerInfo.getIdentifier().getIssuerAndSerialNumber();

                // The inner loop stops at the first certificate whose IssuerAndSerialNumber equals
                // the signer's identifier. A signer with no matching certificate is skipped.
                CsiCertificate verificationCertificate = null;
                for (Iterator certificatesIterator = certificates.iterator();
                     certificatesIterator.hasNext() && verificationCertificate == null; ) {
                    final CsiCertificate certificate = (CsiCertificate) certificatesIterator.next();
                    final IssuerAndSerialNumber certIssuerAndSerialNumber = new IssuerAndSerialNumber(certificate);
                    // Compare IDs.
                    if (certIssuerAndSerialNumber.equals(sidIssuerAndSerialNumber))
                        // Completed
                        verificationCertificate = certificate;
                }

                // Can only verify if the correct certificate can be found.
                if (!(verificationCertificate == null)) {
                    // Match with a MessageDigest.
                    MessageDigest digest = null;
                    // The digesters come from digesting or setDetachedDigesters, so the content
                    // must already have been read or supplied before verify runs.
                    boolean found = false;
                    for (Iterator iterator1 = this.digesters.iterator();
                         iterator1.hasNext() && !(found); ) {
                        digest = (MessageDigest) iterator1.next();
                        // Each digester's JCA algorithm name is mapped to an OID and compared with
                        // the signer's digest algorithm OID. A signer whose algorithm has no
                        // digester is skipped by the continue below.
                        if (!(signerInfo.getDigestAlgorithm().getAlgorithmOID().equals(
                                Oids.getOIDMapping(digest.getAlgorithm())))) {
                            // Do Next.
                        } else {
                            // Completed.
                            found = true;
                        }
                    }

                    // Verify with the MessageDigester
                    if (!found) continue;
                    // digest() completes the digester's computation, and verifyDigest checks that
                    // value against the signer and its certificate. getVerifyStatus then reports
                    // whether the check matched.
                    signerInfo.verifyDigest(new ByteArray(digest.digest()), verificationCertificate);

                    // check if the verification succeeded.
                    if (signerInfo.getVerifyStatus()) return verificationCertificate;
                }
            }
            // null means no signer verified against the given certificates.
            return null;
        } catch (CertificateException e) {
            // A CertificateException raised in the loop becomes a PackagingException.
            throw new PackagingException(
                    "SigDataInternal.verify(CertificateCollection) : " +
                            e.getMessage(), e);
        }
    }


    /**
     * Reads the field. In signing mode the field is set only after getOutputStream or
     * getInputStream has run.
     */
    public Pkcs7DataOid getContentType() {
        return this.encapsulatedContentInfo.getContentType();
    }

    public int getVersion() {
        final Asn1Integer version = (Asn1Integer) this.getComponent("version");
        // Gives 1 or 3 for a signing instance, 1 for certificates-only, and the decoded value
        // otherwise.
        return version.value.intValue();
    }

    /**
     * Collects the algorithm OIDs in the set's iteration order and keeps duplicates. An empty set
     * gives an empty list.
     */
    public List getDigestAlgorithmOids() {
        final ConstructedOf digestAlgorithms = (SetOf) this.getComponent("digestAlgorithms");
        final List oids = new LinkedList();
        for (final Iterator i = digestAlgorithms.iterator(); ; ) {
            if (!(i.hasNext())) break;
            final Oid oid = ((AlgorithmIdentifier) i.next()).getAlgorithmOID();
            oids.add(oid);
        }
        return oids;
    }

    public CertificateCollection getCertificates() {
        final Optional optional = (Optional) this.getComponent("certificates");
        // Returns null when the certificates component is absent.
        if (optional.exists) {
            CertificateSet certSet = (CertificateSet) optional.getPrimitive();
            return certSet.getCertificates();
        }
        return null;
    }

    public Collection getCrls() {
        final Optional optional = (Optional) this.getComponent("crls");
        // A present crls component yields its CRLs; an absent one gives null.
        if (optional.exists) {
            return ((RevocationInfoChoices) optional.getPrimitive()).getCrls();
        }
        return null;
    }

    public SignerInfos getSignerInfos() {
        return ((SignerInfos) this.getComponent("signerInfos"));
    }

    public ByteArray getByteArray() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads the encapsulated content through getInputStream, so this also replaces the
        // digesters and leaves them holding the digest of the full content. It needs encapsulated
        // content, because getInputStream returns null without it.
        final InputStream is = this.getInputStream();
        final byte[] buffer = new byte[10240];
        int numRead;

        while (!((numRead = is.read(buffer)) == -1)) {
            baos.write(buffer, 0, numRead);
        }
        baos.flush();
        baos.close();

        return new ByteArray(baos.toByteArray());
    }


    // Initialise Signing.
    private void initSigning() throws PackagingException {
        // version : 1 or 3
        int version = 1;
        // Version 1 is kept only for the plain data content type; any other content type gives 3.
        if (!this.signingParameters.getContentType().equals(Oids.data)) version = 3;
        this.addComponent(new Asn1Integer(version), "version");

        // SetOf DigestAlgorithmIdentifiers.
        final ConstructedOf digestAlgorithms = new SetOf(
                SignedData.algorithmIdentifierClass != null ?
                        SignedData.algorithmIdentifierClass :
                        (SignedData.algorithmIdentifierClass =
                                classForName("au.gov.briravik.clapi.common.AlgorithmIdentifier")));
        // The single digest algorithm is the parameters' digest, with NULL parameters.
        digestAlgorithms.addComponent(new AlgorithmIdentifier(
                this.signingParameters.getDigestAlgorithm(),
                new Null()));
        this.addComponent(digestAlgorithms, "digestAlgorithms");

        // Signed attributes, with the content type.
        this.signedAttributes = this.signingParameters.getSignedAttributes();
        // The content-type attribute holds the same content type that the encapsulated content
        // info is given at the end of this method.
        this.signedAttributes.addAttribute(Oids.contentType,
                new ASN1ObjectIdentifier(this.signingParameters.getContentType()));

        // Signature.
        this.signature = null;

        // In server mode the S/MIME capabilities and encryption key preference attributes are left
        // out. The signing information attribute is added in both modes.
        try {
            // Do not calculate these signed attributes if using server mode
            if (!CsiPreferences.getInstance().isServerModeEnabled()) {
                // smime capabilities
                final SMimeCapabilities cap = new SMimeCapabilities();

                // Capabilities are listed in this order: AES-256 CBC, Triple DES CBC, RSA
                // encryption, SHA-1 with RSA, DSA with SHA-1 and SHA-1.
                cap.addCapability(new SMimeCapability(Oids.aes256CBC, null));
                cap.addCapability(new SMimeCapability(Oids.tripleDesCBC, null));
                cap.addCapability(new SMimeCapability(Oids.rsaEncryption, null));
                cap.addCapability(new SMimeCapability(Oids.sha1WithRSAEncryption, null));
                cap.addCapability(new SMimeCapability(Oids.dsaWithSHA1, null));
                cap.addCapability(new SMimeCapability(Oids.sha1, null));
                this.signedAttributes.addAttribute(Oids.smimeCapabilities, cap);

                // smime encryption key preference
                if (this.signingParameters.getEncryptionCertificate() != null) {
                    // Added only when the parameters name an encryption certificate.
                    this.signedAttributes.addAttribute(Oids.smimeEncrypKeyPref,
                            new SMimeEncryptionKeyPreference(this.signingParameters.getEncryptionCertificate()));
                }
            }

            // Signing-Information
            final CsiInformation csiInformation = new CsiInformation(this.signingParameters);
            this.signedAttributes.addAttribute(Oids.csiSigningInformation, csiInformation);
            // The completed attribute set is handed back to the parameters after the signing
            // information has been added.
            this.signingParameters.updateSignedAttributes(this.signedAttributes);

            // Private key of the signing certificate.
            final PrivateKey key =
                    CertificateStore.getInstance().getPrivateKey(
                            this.signingParameters.getSigningCertificate());

            // Create the signature instance
            final String algorithm =
                    Oids.getJCAMapping(this.signingParameters.getDigestAlgorithm()) + "with" + key.getAlgorithm();
            // The algorithm name joins the digest's JCA name and the key algorithm. For example, a
            // SHA256 mapping and an RSA key give SHA256withRSA.
            this.signature = Providers.getSignature(algorithm);
            // Add parameters if required
            if (this.signingParameters.isNonRepudiationIntended()) {
                // All parameters are set before initSign: first the non-repudiation spec, only
                // when intended, and then the signed attributes.
                this.signature.setParameter(new NonRepudiationParameterSpec(this.signingParameters.getMimeType()));
            }
            this.signature.setParameter(new AttributesParameterSpec(signedAttributes));
            // Initialise the signature
            this.signature.initSign(key);
        } catch (InvalidAlgorithmParameterException e) {
            // Parameter, certificate and key failures all become a PackagingException with the
            // same message prefix.
            throw new PackagingException("SigDataInternal(SigningParameters) : " + e.getMessage(), e);
        } catch (CertificateException e) {
            throw new PackagingException("SigDataInternal(SigningParameters) : " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            throw new PackagingException("SigDataInternal(SigningParameters) : " + e.getMessage(), e);
        }

        // EncapsulatedContentInfo
        this.addComponent(new EncapsulatedContentInfo(
                this.signingParameters.getContentType(),
                !(this.signingParameters.shouldSignatureBeDetached())
        ), "encapsulatedContentInfo");
    }


    // Initialise Detached Digesters.
    private void initDetached() {
        // flag for getOutputStream() and finish() methods
        this.digestOnly = true;

        // Certificates-only layout: version 1, an empty digestAlgorithms set, and the data content
        // type without encapsulated content.
        this.addComponent(new Asn1Integer(1L), "version");
        this.addComponent(new SetOf(
                SignedData.algorithmIdentifierClass != null ?
                        SignedData.algorithmIdentifierClass :
                        (SignedData.algorithmIdentifierClass =
                                classForName("au.gov.briravik.clapi.common.AlgorithmIdentifier"))), "digestAlgorithms");
        this.encapsulatedContentInfo = new EncapsulatedContentInfo(
                Oids.data, false);
        this.addComponent(this.encapsulatedContentInfo, "encapsulatedContentInfo");
    }


    private EncapsulatedContentInfo getEncapsulatedContentInfo() {
        return (EncapsulatedContentInfo) this.getComponent("encapsulatedContentInfo");
    }

    // Loads a class by name, failing with a NoClassDefFoundError.
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Shared by every instance and filled on first use by the constructors.
     */
    static Class algorithmIdentifierClass;

    // Detached Digesters stuff
    private Collection digesters = null;	// Detached Digesters

    // Signature Stuff
    private Signature signature = null;
    /**
     * Set only by the SigningParameters constructor, and read by getOutputStream.
     */
    private SigningParameters signingParameters = null;
    /**
     * Filled in initSigning and passed to the Signature through AttributesParameterSpec.
     */
    private Attributes signedAttributes = null;

    // Internals
    private EncapsulatedContentInfo encapsulatedContentInfo = null;
    /**
     * True unless the no-argument constructor ran. finish only adds signerInfos and encodes when
     * it is true.
     */
    private boolean encoding = true;
    /**
     * Set by initDetached. It makes getOutputStream return null and makes finish add an empty
     * signerInfos.
     */
    private boolean digestOnly = false;
}
