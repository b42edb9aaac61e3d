/*
 * Holds the PKCS #7 content type OIDs as ContentOid constants and refuses, at construction,
 * strings outside the PKCS #7 arc.
 */
package au.gov.briravik.clapi.common;

public class Pkcs7DataOid extends ContentOid {

    static public final Pkcs7DataOid DATA = new Pkcs7DataOid("1.2.840.113549.1.7.1");
    static public final Pkcs7DataOid SIGNED_DATA = new Pkcs7DataOid("1.2.840.113549.1.7.2");
    static public final Pkcs7DataOid ENVELOPED_DATA = new Pkcs7DataOid("1.2.840.113549.1.7.3");
    static public final Pkcs7DataOid SIGNED_AND_ENVELOPED_DATA = new Pkcs7DataOid("1.2.840.113549.1.7.4");
    static public final Pkcs7DataOid DIGESTED_DATA = new Pkcs7DataOid("1.2.840.113549.1.7.5");
    static public final Pkcs7DataOid ENCRYPTED_DATA = new Pkcs7DataOid("1.2.840.113549.1.7.6");


    public Pkcs7DataOid(String oid) {
        super(oid);
        // The check runs after super(oid), so an invalid string reaches the ContentOid constructor
        // before InvalidOidException is thrown.
        if (!isValid(oid)) {
            throw new InvalidOidException("Pkcs7DataOid(String) - The supplied String does not represent a valid PKCS #7 Data Oid.");
        }
    }

//  ***************************************************************
//  **** STATIC METHODS ****************************************
//  ***************************************************************

    public static boolean isValid(String oid) {
        // "1.2.840.113549.1.7.6" is accepted. "1.2.840.113549.1.70" is rejected because the
        // trailing dot is part of the prefix. A null argument throws NullPointerException.
        return oid.startsWith("1.2.840.113549.1.7.");
    }
}
