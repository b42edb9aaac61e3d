/*
 * Holds a digest value together with its algorithm, as an ASN.1 sequence of an AlgorithmIdentifier
 * named digestAlgorithm followed by an OCTET STRING named digest. The no-argument constructor adds
 * empty components for decoding to fill. The other constructor builds them from a digest OID with
 * an ASN.1 NULL parameter and the given bytes.
 */
package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.common.ByteArray;

/******************************************************************************/
/**
 * A digest value together with the algorithm that produced it.
 *
 * <pre>
 * DigestInfo ::= SEQUENCE {
 *     digestAlgorithm DigestAlgorithmIdentifier,
 *     digest          OCTET STRING }
 * </pre>
 */
/******************************************************************************/
public class DigestInfo extends ASN1Sequence {
    /**
     * Default constructor, for decoding.
     */
    public DigestInfo() {
        // The components are added in sequence order, and both getters look them up by these
        // names, so the names must match.
        addComponent(new AlgorithmIdentifier(), "digestAlgorithm");
        addComponent(new OctetString(), "digest");
    }

    /**
     * Creates a DigestInfo for the given algorithm and digest value.
     */
    public DigestInfo(DigestOid algorithm, ByteArray digest) {
        if (algorithm == null)
            throw new IllegalArgumentException("DigestInfo(DigestOid,ByteArray)"
                                               + " - DigestOid is null.");
        if (digest == null)
            throw new IllegalArgumentException("DigestInfo(DigestOid,ByteArray)"
                                               + " - ByteArray is null.");

        addComponent(new AlgorithmIdentifier(algorithm, new Null()), "digestAlgorithm");
        addComponent(new OctetString(digest), "digest");
    }

    public AlgorithmIdentifier getDigestAlgorithm() {
        return (AlgorithmIdentifier)getComponent("digestAlgorithm");
    }

    public ByteArray getDigest() {
        // Returns the bytes held by the digest OCTET STRING, which stays empty until a value is
        // decoded or supplied.
        return ((OctetString)getComponent("digest")).getValue();
    }
}
