/*
 * Maps seven known digest OIDs to a digest length in bytes and an algorithm name, and hands out
 * MessageDigest objects from the CSI provider. Each constructor first lets Oid check that the
 * string is well formed, then isValid narrows it to the seven OIDs. The public constructors fill
 * the name and length from the parallel getJCEName and getLength tables. getInstance returns the
 * shared constants, and getDigester refuses MD2, SHA384 and SHA512 even though they are
 * recognised.
 */
package au.gov.briravik.clapi.common;

import au.gov.briravik.clapi.crypto.provider.CsiProvider;
import au.gov.briravik.common.utils.Providers;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Represents Digest algorithms in the form of OIDs.
 */
public class DigestOid extends Oid {
    /**
     * Digest output size in bytes, e.g. 20 for SHA-1 and 0 for the null digest; the public
     * constructors throw rather than store -1.
     */
    private int       m_Length;
    /**
     * The name passed to MessageDigest.getInstance depends on which constructor built the
     * instance: the constants store SHA-1 and SHA-256, while the lookup tables give SHA1 and
     * SHA256.
     */
    private String    m_JCEName;

    // registers the CSI provider
    static  {
        CsiProvider.addCsiProvider();
    }

    private static final int MD5DIGESTLENGTH = 16;
    private static final int MD2DIGESTLENGTH = 16;
    private static final int SHA1DIGESTLENGTH = 20;
    private static final int SHA256DIGESTLENGTH = 32;
    private static final int SHA384DIGESTLENGTH = 48;
    private static final int SHA512DIGESTLENGTH = 64;
    private static final int NULLDIGESTLENGTH = 0;

    public static final DigestOid MD5 = new DigestOid("1.2.840.113549.2.5", MD5DIGESTLENGTH, "MD5");
    public static final DigestOid MD2 = new DigestOid("1.2.840.113549.2.2", MD2DIGESTLENGTH, "MD2");
    public static final DigestOid SHA256 = new DigestOid("2.16.840.1.101.3.4.2.1", SHA256DIGESTLENGTH, "SHA-256");
    public static final DigestOid SHA1 = new DigestOid("1.3.14.3.2.26", SHA1DIGESTLENGTH, "SHA-1");
    /**
     * Built with the public constructor, so the name and length come from the lookup tables:
     * SHA384 with 48 bytes here, and SHA512 with 64 on the next line.
     */
    public static final DigestOid SHA384 = new DigestOid("2.16.840.1.101.3.4.2.2");
    public static final DigestOid SHA512 = new DigestOid("2.16.840.1.101.3.4.2.3");
    public static final DigestOid NULL_DIGEST = new DigestOid("0.0.0.0.0.0.0", NULLDIGESTLENGTH, "Null");

    /**
     * A malformed string fails in Oid with IllegalArgumentException, while a well-formed but
     * unlisted one fails here with InvalidOidException.
     */
    public DigestOid(String oid) {
        super(oid);

        if (!isValid(oid))
            throw new InvalidOidException("DigestOid(String) - The supplied String does not represent a " +
                                                        "valid Digest Oid.");

        m_Length = getLength(oid);
        m_JCEName = getJCEName(oid);

        // Catches an OID that isValid accepts but a lookup table lacks, so any OID added to
        // isValid must also be added to getLength and getJCEName.
        if (m_Length == -1 || m_JCEName.equalsIgnoreCase(""))
			throw new InvalidOidException("Algorithm not supported by CSI Provider.");
     }

    /**
     * Sets the name and length directly instead of using the lookup tables, and skips the
     * unsupported-algorithm check.
     */
    private DigestOid(String oid, int length, String jceName) {
        super(oid);

        if (!isValid(oid))
            throw new InvalidOidException("DigestOid(String) - The supplied String does not represent a " +
                                                        "valid Digest Oid.");

        m_JCEName = jceName;
        m_Length = length;
     }

    /**
     * Create a DigestOid.
     * @param oid the oid.
     */
    public DigestOid(Oid oid) {
        // A null argument throws NullPointerException from getValue before any check runs.
        super(oid.getValue());

        if (!isValid(oid.getValue()))
            throw new InvalidOidException("DigestOid(String) - The supplied String does not represent a " +
                                                        "valid Digest Oid.");


        m_Length = getLength(oid);
        m_JCEName = getJCEName(oid);

        if (m_Length == -1 || m_JCEName.equalsIgnoreCase(""))
			throw new InvalidOidException("Algorithm not supported by CSI Provider ");
        }
        /**
        * this will validate the supplied String to ensure that it's a valid Digest Oid.
        *
        * @param oid The string to check.
        * @return true if it's a valid digest oid, false otherwise.
        */
    public static boolean isValid(String oid) {

        // Exact string match, so descendants and other spellings of these OIDs fail; a null
        // argument throws NullPointerException.
        if ((oid.equals("1.3.14.3.2.26")) ||
             (oid.equals("1.2.840.113549.2.2")) ||
             (oid.equals("1.2.840.113549.2.5")) ||
             (oid.equals("2.16.840.1.101.3.4.2.1")) ||
             (oid.equals("0.0.0.0.0.0.0")) ||
             (oid.equals("2.16.840.1.101.3.4.2.2")) ||
             (oid.equals("2.16.840.1.101.3.4.2.3"))
			)
            return true;
        else
            return false;
    }

    /**
     * Returns A new MessageDigest object that implements the underlying algorithm.
     * @return A new MessageDigest object that implements the underlying algorithm.
     * @throws java.security.GeneralSecurityException  If the algorithm is not supported.
     */
    public MessageDigest getDigester() throws java.security.GeneralSecurityException {
	     // Names are compared case-insensitively with the constants' names, e.g. new
	     // DigestOid("2.16.840.1.101.3.4.2.2") gets SHA384 from its table and throws here before
	     // any provider lookup.
	     if(getJCEName().equalsIgnoreCase(MD2.getJCEName()) || getJCEName().equalsIgnoreCase(SHA384.getJCEName())
        || getJCEName().equalsIgnoreCase(SHA512.getJCEName()))
            throw new GeneralSecurityException(getJCEName() + " is not a supported algorithm");
            try
            {
                // MessageDigest.getInstance returns a new object on each call, so callers need not
                // share or reset digests.
                return(MessageDigest.getInstance(m_JCEName,Providers.getCsiProvider()));
            } catch (NoSuchAlgorithmException ex) {
                // Only the message is carried into the new exception and the original is not
                // attached as its cause, so its trace is seen only on standard error.
                ex.printStackTrace();
                throw new GeneralSecurityException(ex.getMessage());
            }
    }

    /**
     * Return the Length of the Digest.
     *
     * @return The length of the digest.
     */
    public int getDigestLength() {
        return m_Length;
    }

    /**
     * Get an instance of a DigestOid for the supplied Oid.
     * @param oid The Oid to get the Instance for.
     * @return A DigestOid Object for the supplied Oid or null if supplied algorithm is invalid or not supported.
     */
    public static DigestOid getInstance(Oid oid) {
        // Oid.equals accepts a String and compares it with the stored value, so these branches
        // return the shared constants; any other OID yields null.
        if (oid.equals("1.3.14.3.2.26")) {
            return SHA1;
        }
        else if (oid.equals("1.2.840.113549.2.5")) {
            return MD5;
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
            return SHA256;
        }
        else if (oid.equals("0.0.0.0.0.0.0")) {
            return NULL_DIGEST;
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
            return SHA384;
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
            return SHA512;
        }
        else if (oid.equals("1.2.840.113549.2.2")) {
            return MD2;
        }
        else
            return null;
    }

    /**
     * Returns the empty string when no name is set, so getDigester's comparisons never see null.
     */
    private String getJCEName() {

        if (m_JCEName != null)
            return m_JCEName;
        else
            return "";
    }

    /**
     * An unknown OID yields the empty string, e.g. 1.3.14.3.2.26 gives SHA1.
     */
    private String getJCEName(String oid) {
        if (oid.equals("1.3.14.3.2.26")) {
            return "SHA1";
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
            return "SHA256";
        }
        else if (oid.equals("1.2.840.113549.2.2")) {
            return "MD2";
        }
        else if (oid.equals("1.2.840.113549.2.5")) {
            return "MD5";
        }
        else if (oid.equals("0.0.0.0.0.0.0")) {
            return "Null";
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
            return "SHA384";
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
            return "SHA512";
        }
        else
            return "";
    }

    /**
     * Gives the size in bytes or -1 if the OID is unknown, e.g. 2.16.840.1.101.3.4.2.3 gives 64.
     */
    private int getLength(String oid) {
        if (oid.equals("1.3.14.3.2.26")) {
            return SHA1DIGESTLENGTH;
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
            return SHA256DIGESTLENGTH;
        }
        else if (oid.equals("1.2.840.113549.2.5")) {
            return MD5DIGESTLENGTH;
        }
        else if (oid.equals("1.2.840.113549.2.2")) {
            return MD2DIGESTLENGTH;
        }
        else if (oid.equals("0.0.0.0.0.0.0")) {
            return NULLDIGESTLENGTH;
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
            return SHA384DIGESTLENGTH;
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
            return SHA512DIGESTLENGTH;
        }
        else
            return -1;
    }

    /**
     * Same mapping as the String version, matched by Oid.equals against the dotted text.
     */
    private String getJCEName(Oid oid) {
        if (oid.equals("1.3.14.3.2.26")) {
            return "SHA1";
        }
        else if (oid.equals("1.2.840.113549.2.5")) {
            return "MD5";
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
            return "SHA256";
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
            return "SHA384";
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
            return "SHA512";
        }
        else if (oid.equals("0.0.0.0.0.0.0")) {
            return "Null";
        }
        else if (oid.equals("1.2.840.113549.2.2")) {
            return "MD2";
        }
        else
            return "";
    }

    private int getLength(Oid oid) {
        if (oid.equals("1.3.14.3.2.26")) {
            return SHA1DIGESTLENGTH;
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.1")) {
            return SHA256DIGESTLENGTH;
        }
        else if (oid.equals("1.2.840.113549.2.5")) {
            return MD5DIGESTLENGTH;
        }
        else if (oid.equals("1.2.840.113549.2.2")) {
            return MD2DIGESTLENGTH;
        }
        else if (oid.equals("0.0.0.0.0.0.0")) {
            return NULLDIGESTLENGTH;
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.2")) {
            return SHA384DIGESTLENGTH;
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.3")) {
            return SHA512DIGESTLENGTH;
        }
        else
            return -1;
    }
}
