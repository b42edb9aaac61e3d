/*
 * Holds the PKCS #12 password-based encryption algorithm OIDs as constants and rejects, at
 * construction, any string outside the PKCS #12 arc.
 */
package au.gov.briravik.clapi.common;

public class Pkcs12AlgorithmOid extends Oid {

    /**
     * Each constant appends to Oids.pkcs12, so it passes the constructor check only if that base
     * yields the prefix tested in isValid.
     */
    static public final Pkcs12AlgorithmOid PBE_WITH_SHA_AND_128BITRC4 = new Pkcs12AlgorithmOid(Oids.pkcs12 + ".1.1");
    static public final Pkcs12AlgorithmOid PBE_WITH_SHA_AND_40BIT_RC4 = new Pkcs12AlgorithmOid(Oids.pkcs12 + ".1.2");
    static public final Pkcs12AlgorithmOid PBE_WITH_SHA_AND_3KEYTRIPLEDES_CBC = new Pkcs12AlgorithmOid(Oids.pkcs12 + ".1.3");
    static public final Pkcs12AlgorithmOid PBE_WITH_SHA_AND_2KEYTRIPLEDES_CCBC = new Pkcs12AlgorithmOid(Oids.pkcs12 + ".1.4");
    static public final Pkcs12AlgorithmOid PBE_WITH_SHA_AND_128BITRC2_CBC = new Pkcs12AlgorithmOid(Oids.pkcs12 + ".1.5");
    static public final Pkcs12AlgorithmOid PBE_WITH_SHA_AND_40BITRC2_CBC = new Pkcs12AlgorithmOid(Oids.pkcs12 + ".1.6");

    public Pkcs12AlgorithmOid(String oid) {
        super(oid);
        // Java runs super(oid) first, so the base class already holds the string when this check
        // throws InvalidOidException.
        if (!isValid(oid)) {
            throw new InvalidOidException("Pkcs12AlgorithmOid(String) - The supplied String does not represent a valid PKCS #12 Algorithm Oid.");
        }
    }

//  ***************************************************************
//  **** STATIC METHODS ****************************************
//  ***************************************************************

    public static boolean isValid(String oid) {
        // This is a prefix test only. "1.2.840.113549.1.12.1.3" passes. "1.2.840.113549.1.120"
        // fails for lack of the trailing dot. A null argument throws NullPointerException from
        // startsWith.
        return oid.startsWith("1.2.840.113549.1.12.");
    }
}
