/*
 * Holds public-key encryption OIDs from two different arcs. The constructor adds no prefix check
 * of its own, so any string the Oid base accepts is allowed.
 */
package au.gov.briravik.clapi.common;

public class PublicKeyEncryptionOid extends Oid {

    public static final PublicKeyEncryptionOid RSAENCRYPTION = new PublicKeyEncryptionOid("1.2.840.113549.1.1.1");
    public static final PublicKeyEncryptionOid RSAENCRYPTION_OAEP = new PublicKeyEncryptionOid("1.2.840.113549.1.1.7");
    public static final PublicKeyEncryptionOid RSA = new PublicKeyEncryptionOid("2.5.8.1.1");

    public PublicKeyEncryptionOid(String oid) {
        super(oid);
    }
}
