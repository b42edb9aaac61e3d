/*
 * Holds the PKCS #12 bag type OIDs as constants and rejects, at construction, any string that
 * isValid does not accept.
 */
package au.gov.briravik.clapi.common;

public class Pkcs12BagOid extends Oid {

    /**
     * Each constant appends to Oids.p12BagTypes, so it constructs only if that base plus the
     * suffix starts with the prefix in isValid.
     */
    static public final Pkcs12BagOid KEY_BAG = new Pkcs12BagOid(Oids.p12BagTypes + ".1");
    static public final Pkcs12BagOid SHROUDED_KEY_BAG = new Pkcs12BagOid(Oids.p12BagTypes + ".2");
    static public final Pkcs12BagOid CERT_BAG = new Pkcs12BagOid(Oids.p12BagTypes + ".3");
    static public final Pkcs12BagOid CRL_BAG = new Pkcs12BagOid(Oids.p12BagTypes + ".4");
    static public final Pkcs12BagOid SECRET_BAG = new Pkcs12BagOid(Oids.p12BagTypes + ".5");
    static public final Pkcs12BagOid SAFE_CONTENTS_BAG = new Pkcs12BagOid(Oids.p12BagTypes + ".6");


    public Pkcs12BagOid(String oid) {
        super(oid);
        if (!isValid(oid)) {
            throw new InvalidOidException("Pkcs12AlgorithmOid(String) - The supplied String does not represent a valid PKCS #12 Bag Oid.");
        }
    }

//  ***************************************************************
//  **** STATIC METHODS ****************************************
//  ***************************************************************

    public static boolean isValid(String oid) {
        // This prefix is narrower than the algorithm arc. "1.2.840.113549.1.12.10.1.2" passes,
        // while "1.2.840.113549.1.12.10.2.1" fails.
        return oid.startsWith("1.2.840.113549.1.12.10.1.");
    }
}
