package au.gov.briravik.clapi.common;

import java.util.StringTokenizer;

public class SymmetricCipherOid extends Oid {

    public static final SymmetricCipherOid RC2CBC = new SymmetricCipherOid("1.2.840.113549.3.2");
    public static final SymmetricCipherOid RC4 = new SymmetricCipherOid("1.2.840.113549.3.4");
    // RC4 id-RSADSI encryptionAlgorithm(3) 4
    public static final SymmetricCipherOid RC5CBC = new SymmetricCipherOid("1.2.840.113549.3.8");
    public static final SymmetricCipherOid TRIPLEDESCBC = new SymmetricCipherOid("1.2.840.113549.3.7");
    // DES-EDE3-CBC id-RSADSI encryptionAlgorithm(3) 7 Identified as DESEDE3 in Appendix B of [PKCS5]
    public static final SymmetricCipherOid DES3CBC = new SymmetricCipherOid("1.2.840.10046.1.2");
    // DES cbc id-oiw secsig(3) algorithm(2) 7
    public static final SymmetricCipherOid DESCBC = new SymmetricCipherOid("1.3.14.3.2.7");
    // AES 128
    public static final SymmetricCipherOid AES128CBC = new SymmetricCipherOid("2.16.840.1.101.3.4.1.2");
    // AES 192
    public static final SymmetricCipherOid AES192CBC = new SymmetricCipherOid("2.16.840.1.101.3.4.1.22");
    // AES 256
    public static final SymmetricCipherOid AES256CBC = new SymmetricCipherOid("2.16.840.1.101.3.4.1.42");

    /**
     * There is no arc check, because the constants span the 1.2.840.113549, 1.2.840.10046, 1.3.14
     * and 2.16.840 arcs.
     */
    public SymmetricCipherOid(String oid) {
        super(oid);
    }

    public String getKeyName() {
        // the key name is the algorithm part of the JCA "algorithm/mode/padding" mapping
        String jcaName = Oids.getJCAMapping(this);
        // Only the first token is returned: a mapping of "AES/CBC/PKCS5Padding" gives "AES", and a
        // name without "/" comes back whole. An empty mapping makes nextToken throw
        // NoSuchElementException.
        StringTokenizer st = new StringTokenizer(jcaName, "/");
        return st.nextToken();
    }
}
