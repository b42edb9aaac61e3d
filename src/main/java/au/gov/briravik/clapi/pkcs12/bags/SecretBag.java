/*
 * Uses a PKCS#12 secret bag to carry a certificate collection: the collection is packed into a CMS
 * ContentInfo of type signedData with no signers, that structure is DER-encoded, and the bytes
 * become the OCTET STRING value under secretId data. The mappings table registers only the data
 * OID, as OCTET STRING, which lets secretValue resolve its type from secretId. getCertificates
 * reverses the packing by decoding the octet string as a ContentInfo and reading the SignedData
 * certificates.
 */
package au.gov.briravik.clapi.pkcs12.bags;

import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1Constructed;
import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Implicit;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.Optional;
import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.packaging.cms.full.CertificateSet;
import au.gov.briravik.clapi.packaging.cms.full.Crls;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.SignedData;
import au.gov.briravik.clapi.packaging.cms.full.SignerInfos;

import java.io.IOException;

public class SecretBag extends ASN1Sequence {
    private static ASN1AnyDefinedByMapping mappings = new ASN1AnyDefinedByMapping();
    static Class octetStringClass;
    static Class algorithmIdentifierClass;

    /**
     * Components start without values; secretValue reads secretId from this sequence by name to
     * choose its type.
     */
    public SecretBag() {
        addComponent(new ASN1ObjectIdentifier(), "secretId");
        addComponent(new ASN1Explicit(new ASN1AnyDefinedBy(this, "secretId", mappings), 0), 
                "secretValue");
    }

    // Stores the certificates as an encoded signedData ContentInfo without signers
    public SecretBag(CertificateCollection certificates) throws CertStoreException,
            IOException, CoderException {
        if (certificates == null) {
            throw (new IllegalArgumentException(
                    "SecretBag(CertificateCollection) - CertificateCollection is null."));
        }
        // An empty collection is refused, so every bag built this way holds at least one
        // certificate.
        if (certificates.size() == 0) {
            throw (new IllegalArgumentException(
                    "SecretBag(CertificateCollection) - CertificateCollection is empty."));
        }
        ASN1Constructed encapsulatedContent = new ASN1Sequence();
        encapsulatedContent.addComponent(new ASN1ObjectIdentifier(Oids.data), "eContentType");
        // The encapsulated content has type data and an empty eContent; only the fields carrying
        // no data (eContent here, the CRLs below) get the false flag, while the certificate set
        // uses the default.
        Optional content = new Optional(new ASN1Explicit(new OctetString(), 0), false);
        encapsulatedContent.addComponent(content, "eContent");
        // Fields a to f follow CMS SignedData order: version 1, digest algorithms as an empty set
        // of AlgorithmIdentifier, encapsulated content, certificates under implicit [0], CRLs
        // under implicit [1] and an empty signer set; ContentInfo in getCertificates reads them
        // back in this order.
        ASN1Constructed signedData = new ASN1Sequence();
        signedData.addComponent(new Asn1Integer(1L), "a");
        signedData.addComponent(new SetOf(algorithmIdentifierClass == null ? (algorithmIdentifierClass = class$("au.gov.briravik.clapi.common.AlgorithmIdentifier"))
                : algorithmIdentifierClass), "b");
        signedData.addComponent(encapsulatedContent, "c");
        signedData.addComponent(new Optional(new ASN1Implicit(new CertificateSet(certificates), 0)), "d");
        signedData.addComponent(new Optional(new ASN1Implicit(new Crls(), 1), false), "e");
        signedData.addComponent(new SignerInfos(), "f");
        ASN1Sequence contentInfo = new ASN1Sequence();
        contentInfo.addComponent(new ASN1ObjectIdentifier(Oids.signedData), "g");
        contentInfo.addComponent(new ASN1Explicit(signedData, 0), "h");
        // The ContentInfo, with the signedData OID as g and the body under explicit [0] as h, is
        // encoded here and the bag keeps only these bytes.
        OctetString secretValue = new OctetString(contentInfo.encode());
        addComponent(new ASN1ObjectIdentifier(Oids.data), "secretId");
        addComponent(new ASN1Explicit(new ASN1AnyDefinedBy(this, "secretId", mappings, secretValue), 0), 
                "secretValue");
    }

    public Oid getSecretId() {
        return ((ASN1ObjectIdentifier) getComponent("secretId")).oid;
    }

    public ASN1Interface getSecretValue() {
        ASN1Explicit secretValue = (ASN1Explicit) getComponent("secretValue");
        if (secretValue == null) {
            return null;
        }
        return secretValue.getPrimitive();
    }

    public CertificateCollection getCertificates() throws IOException,
            CoderException {
        // Any other secretId returns null; the cast below holds because the data OID maps to
        // OctetString.
        if (getSecretId().equals(Oids.data)) {
            OctetString secretValue = (OctetString) getSecretValue();
            ContentInfo contentInfo = new ContentInfo();
            contentInfo.decode(secretValue.getValue());
            return (((SignedData) contentInfo.getContent()).getCertificates());
        }
        return null;
    }

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError with the
     * original as cause; used once to fill algorithmIdentifierClass.
     */
    static Class class$(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(e));
        }
    }

    static {
        mappings.addMapping(
                Oids.data,
                octetStringClass == null ? 
                        (octetStringClass = OctetString.class) : octetStringClass);
    }

}
