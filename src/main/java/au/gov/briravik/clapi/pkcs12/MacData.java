package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.asn1.ASN1Default;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Asn1Integer;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.common.ByteArray;

import java.math.BigInteger;

/******************************************************************************/
/**
 * The password-based MAC protecting the integrity of a PFX.
 *
 * <pre>
 * MacData ::= SEQUENCE {
 *     mac         DigestInfo,
 *     macSalt     OCTET STRING,
 *     iterations  INTEGER DEFAULT 1 }
 * </pre>
 */
/******************************************************************************/
public class MacData extends ASN1Sequence {
    /**
     * Default constructor, for decoding.
     */
    public MacData() {
        addComponent(new DigestInfo(), "mac");
        addComponent(new OctetString(), "macSalt");
        // BigInteger.ONE is the DEFAULT from the definition, so a decoded MacData without
        // iterations carries the default of 1.
        addComponent(new ASN1Default(new Asn1Integer(1), BigInteger.ONE), "iterations");
    }

    /**
     * Creates the MacData for a MAC computed with the given salt and
     * iteration count.
     */
    public MacData(DigestInfo mac, ByteArray salt, int iterations) {
        if (mac == null)
            throw new IllegalArgumentException("MacData(DigestInfo,ByteArray,int)"
                                               + " - DigestInfo is null.");
        if (salt == null)
            throw new IllegalArgumentException("MacData(DigestInfo,ByteArray,int)"
                                               + " - ByteArray is null.");

        addComponent(mac, "mac");
        addComponent(new OctetString(salt), "macSalt");
        // The count is not checked here, so zero or negative values are encoded as given.
        addComponent(new ASN1Default(new Asn1Integer(iterations), BigInteger.ONE), "iterations");
    }

    public DigestInfo getDigestInfo() {
        return (DigestInfo)getComponent("mac");
    }

    public ByteArray getMacSalt() {
        return ((OctetString)getComponent("macSalt")).getValue();
    }

    public int getIterations() {
        // BigInteger.intValue keeps only the low 32 bits, so a decoded count of 4294967297 (2^32 +
        // 1) reads as 1.
        return ((Asn1Integer)getComponent("iterations").getPrimitive()).value.intValue();
    }
}
