/*
 * Maps negative numeric error codes to fixed English descriptions for Win32CryptoException. The
 * constructor fills one Hashtable keyed by Long, pairing message fields with codes, and
 * describeCode looks up a code and falls back to a generic sentence when there is no entry.
 * Win32CryptoException creates a table lazily and consults it only for codes that are zero or
 * below after its unsigned conversion. That conversion turns anything under -2000 positive, so a
 * table entry keyed below -2000 would never be looked up; every code used here lies between -998
 * and -70.
 */
package au.gov.briravik.clapi.crypto;

import java.util.Hashtable;

/*
 * Management of messages for Win32CryptoException.
 */

class MessageTable {

    // Messages for failures in the native wrapper
    private String locateCertificateBadSize =
        "Locate certificate failure (bad certificate size)";
    /**
     * These are instance fields holding string literals, so each MessageTable has its own
     * references, but the text itself is the same shared literal in every instance.
     */
    private String locateStoreNameBadSize =
        "Locate certificate failure (bad store name size)";
    private String locateCertificateNotRetrieved =
        "Locate certificate failure (cannot get certificate)";
    private String locateStoreNameNotRetrieved =
        "Locate certificate failure (cannot get store name)";
    private String locateIsFoundBadSize =
        "Locate certificate failure (bad isFound size)";
    private String locateIsFoundNotRetrieved =
        "Locate certificate failure (cannot get isFound)";
    private String locateNoCertificate =
        "Locate certificate failure (no certificate)";
    /**
     * The retrieve messages below are registered under codes -90 to -96, in the order they are
     * declared.
     */
    private String retrieveStoreNameBadSize =
        "Retrieve certificate failure (bad store name size)";
    private String retrieveStoreNameNotRetrieved =
        "Retrieve certificate failure (cannot get store name)";
    private String retrieveListAddMethodMissing =
        "Retrieve certificate failure (cannot get list add method)";
    private String retrieveNoNewCertificate =
        "Retrieve certificate failure (no new certificate)";
    private String retrieveNoCertificateAccess =
        "Retrieve certificate failure (no certificate access)";
    private String retrieveBadListAdd =
        "Retrieve certificate failure (bad list add)";
    private String retrieveListObjectClassMissing =
        "Retrieve certificate failure (cannot get list object class)";
    /**
     * The wrap digest messages are registered under -110 to -121, one code per message counting
     * downward from the round value.
     */
    private String wrapDigestBadDigestSize =
        "Wrap digest failure (bad digest size)";
    private String wrapDigestBadDigestType =
        "Wrap digest failure (bad digest type value)";
    private String wrapDigestBadCertificateSize =
        "Wrap digest failure (bad certificate size)";
    private String wrapDigestBadStoreNameSize =
        "Wrap digest failure (bad store name size)";
    private String wrapDigestBadSignatureSize =
        "Wrap digest failure (bad signature size)";
    private String wrapDigestDigestNotRetrieved =
        "Wrap digest failure (cannot get digest)";
    private String wrapDigestCertificateNotRetrieved =
        "Wrap digest failure (cannot get certificate)";
    private String wrapDigestStoreNameNotRetrieved =
        "Wrap digest failure (cannot get store name)";
    private String wrapDigestSignatureNotRetrieved =
        "Wrap digest failure (cannot get signature)";
    private String wrapDigestNoDigest =
        "Wrap digest failure (no digest)";
    private String wrapDigestNoCertificate =
        "Wrap digest failure (no certificate)";
    private String wrapDigestLengthMismatch =
        "Wrap digest failure (generated and expected signature lengths do not match)";
    /**
     * The unwrap key messages take codes -130 to -143, again in declaration order.
     */
    private String unwrapKeyBadWrappedKeySize =
        "Unwrap key failure (bad wrapped key size)";
    private String unwrapKeyBadCertificateSize =
        "Unwrap key failure (bad certificate size)";
    private String unwrapKeyBadStoreNameSize =
        "Unwrap key failure (bad store name size)";
    private String unwrapKeyBadKeySize =
        "Unwrap key failure (bad key size)";
    private String unwrapKeyWrappedKeyNotRetrieved =
        "Unwrap key failure (cannot get wrapped key)";
    private String unwrapKeyCertificateNotRetrieved =
        "Unwrap key failure (cannot get certificate)";
    private String unwrapKeyStoreNameNotRetrieved =
        "Unwrap key failure (cannot get store name)";
    private String unwrapKeyKeyNotRetrieved =
        "Unwrap key failure (cannot get key)";
    private String unwrapKeyBadKeyType =
        "Unwrap key failure (bad key type)";
    private String unwrapKeyNoWrappedKey =
        "Unwrap key failure (no wrapped key)";
    private String unwrapKeyNoCertificate =
        "Unwrap key failure (no certificate)";
    private String unwrapKeyBadUnwrappedKeySize =
        "Unwrap key failure (bad unwrapped key size)";
    private String unwrapKeyLengthNotRetrieved =
        "Unwrap key failure (cannot get key length)";
    private String unwrapKeyBadKeyLengthSize =
        "Unwrap key failure (bad key length size)";

    // CSP availability and CSP lookup messages
    private String cspAvailabilityBadNameSize =
        "Retrieve CSP availability failure (bad csp name size)";
    private String cspAvailabilityBadTypeSize =
        "Retrieve CSP availability failure (bad csp type size)";
    private String cspAvailabilityBadIsAvailableSize =
        "Retrieve CSP availability failure (bad isAvailable size)";
    private String cspAvailabilityNameNotRetrieved =
        "Retrieve CSP availability failure (cannot get csp name string)";
    private String cspAvailabilityTypeNotRetrieved =
        "Retrieve CSP availability failure (cannot get csp type string)";
    private String cspAvailabilityArrayNotRetrieved =
        "Retrieve CSP availability failure (cannot get isAvailable array)";
    /**
     * The Get CSP messages move to a separate range, -510 to -518, which leaves a wide gap after
     * -143 where any code falls to the default sentence.
     */
    private String getCspNoSha1 =
        "Get CSP failure (no sha1)";
    private String getCspInvalidSha1Size =
        "Get CSP failure (invalis sha1 size)";
    private String getCspCertificateNotFound =
        "Get CSP failure (certificate not found)";
    private String getCspBadSha1Size =
        "Get CSP failure (bad sha1 size)";
    private String getCspKeyInfoAllocFailed =
        "Get CSP failure (cannot allocate memory for key info)";
    private String getCspContainerNameAllocFailed =
        "Get CSP failure (cannot allocate memory for container name)";
    private String getCspContainerNameConversionFailed =
        "Get CSP failure (failed conversion of container name from wide to multibyte string)";
    private String getCspProviderNameAllocFailed =
        "Get CSP failure (cannot allocate memory for provider name)";
    private String getCspProviderNameConversionFailed =
        "Get CSP failure (failed conversion of provider name from wide to multibyte string)";

    // Messages for failures reported by CAPI
    private String locateCapiBadSha1Size =
        "Locate certificate failure [CAPI] (bad sha1 size)";
    /**
     * From here on the message text carries the CAPI tag, and the codes continue in the 500 and
     * 600 ranges: -530 to -532 for locate and -550 to -551 for retrieve.
     */
    private String locateCapiNoSha1 =
        "Locate certificate failure [CAPI] (no sha1)";
    private String locateCapiInvalidSha1Size =
        "Locate certificate failure [CAPI] (invalid sha1 size)";
    private String retrieveCapiNoCertificateList =
        "Retrieve certificate failure [CAPI] (no certificate list)";
    private String retrieveCapiNoNewCertificate =
        "Retrieve certificate failure [CAPI] (no new certificate)";
    /**
     * The CAPI wrap digest messages take -590 to -601, running straight through -599 to -600
     * without a gap.
     */
    private String wrapCapiCertificateNotFound =
        "Wrap digest failure [CAPI] (certificate not found)";
    private String wrapCapiBadKeyUsage =
        "Wrap digest failure [CAPI] (bad key usage)";
    private String wrapCapiBadDigestType =
        "Wrap digest failure [CAPI] (bad digest type)";
    private String wrapCapiBadDigestSize =
        "Wrap digest failure [CAPI] (bad digest size)";
    private String wrapCapiBadSignature =
        "Wrap digest failure [CAPI] (bad signature)";
    private String wrapCapiNoSignature =
        "Wrap digest failure [CAPI] (no signature)";
    private String wrapCapiInvalidSignature =
        "Wrap digest failure [CAPI] (invalid signature)";
    private String wrapCapiSha1Unsupported =
        "Wrap digest failure [CAPI] (SHA1 not supported by CSP)";
    private String wrapCapiMd5Unsupported =
        "Wrap digest failure [CAPI] (MD5 not supported by CSP)";
    private String wrapCapiRsaSignUnsupported =
        "Wrap digest failure [CAPI] (RSA sign not supported by CSP)";
    private String wrapCapiDsaSignUnsupported =
        "Wrap digest failure [CAPI] (DSA sign not supported by CSP)";
    private String wrapCapiAlgorithmUnsupported =
        "Wrap digest failure [CAPI] (Algoritm not supported: must be RSA/SHA1, RSA/MD5 or DSA/SHA1)";
    /**
     * The CAPI unwrap key messages take -610 to -625, the longest contiguous block in the table.
     */
    private String unwrapCapiCertificateNotFound =
        "Unwrap key failure [CAPI] (certificate not found)";
    private String unwrapCapiBadKeyUsage =
        "Unwrap key failure [CAPI] (bad key usage)";
    private String unwrapCapiNoMemory =
        "Unwrap key failure [CAPI] (no memory for capi structure)";
    private String unwrapCapiInvalidSimpleKeyLength =
        "Unwrap key failure [CAPI] (invalid simple key length)";
    private String unwrapCapiNoStructure =
        "Unwrap key failure [CAPI] (no capi structure)";
    private String unwrapCapiInvalidKeyType =
        "Unwrap key failure [CAPI] (invalid key type)";
    private String unwrapCapiNoSessionKey =
        "Unwrap key failure [CAPI] (no session key)";
    private String unwrapCapiInvalidSimpleBlobLength =
        "Unwrap key failure [CAPI] (invalid simple blob length)";
    private String unwrapCapiNoSimpleBlob =
        "Unwrap key failure [CAPI] (no simple blob)";
    private String unwrapCapiInvalidSimpleBlob =
        "Unwrap key failure [CAPI] (invalid simple blob)";
    private String unwrapCapiInvalidSessionKeyLength =
        "Unwrap key failure [CAPI] (invalid session key length)";
    private String unwrapCapi3DesUnsupported =
        "Unwrap key failure [CAPI] (3DES not supported by CSP)";
    private String unwrapCapiAes128Unsupported =
        "Unwrap key failure [CAPI] (AES 128 not supported by CSP)";
    private String unwrapCapiAes192Unsupported =
        "Unwrap key failure [CAPI] (AES 192 not supported by CSP)";
    private String unwrapCapiAes256Unsupported =
        "Unwrap key failure [CAPI] (AES 256 not supported by CSP)";
    private String unwrapCapiRsaExchangeUnsupported =
        "Unwrap key failure [CAPI] (RSA key exchange not supported by CSP)";
    private String retrieveCspAvailabilityUnknownType =
        "Retrieve CSP availability failure [CAPI] (unknwon CSP type)";
    /**
     * This catch-all CAPI text is stored under -998, well apart from the other blocks.
     */
    private String capiFailure =
        "Failure [CAPI]";

    /**
     * The table is keyed by Long, never Integer, because Long.equals rejects an Integer key, so a
     * lookup with the wrong boxed type would always miss.
     */
    private Hashtable messagesByCode = null;

    /**
     * The whole table is rebuilt on every construction, so Win32CryptoException builds one only
     * when getMessage needs it and keeps it on the exception for later calls.
     */
    MessageTable() {
        messagesByCode = new Hashtable();
        // Codes -70 to -76 cover locating a certificate. The lookup is exact, so a neighbouring
        // value such as -77 or -69 has no entry and gets the default sentence.
        messagesByCode.put(new Long(-70), locateCertificateBadSize);
        messagesByCode.put(new Long(-71), locateStoreNameBadSize);
        messagesByCode.put(new Long(-72), locateCertificateNotRetrieved);
        messagesByCode.put(new Long(-73), locateStoreNameNotRetrieved);
        messagesByCode.put(new Long(-74), locateIsFoundBadSize);
        messagesByCode.put(new Long(-75), locateIsFoundNotRetrieved);
        messagesByCode.put(new Long(-76), locateNoCertificate);
        // Each put uses a fresh Long, and Hashtable matches keys by equals, so lookups succeed
        // even though describeCode creates a different Long object for the same value.
        messagesByCode.put(new Long(-90), retrieveStoreNameBadSize);
        messagesByCode.put(new Long(-91), retrieveStoreNameNotRetrieved);
        messagesByCode.put(new Long(-92), retrieveListAddMethodMissing);
        messagesByCode.put(new Long(-93), retrieveNoNewCertificate);
        messagesByCode.put(new Long(-94), retrieveNoCertificateAccess);
        messagesByCode.put(new Long(-95), retrieveBadListAdd);
        messagesByCode.put(new Long(-96), retrieveListObjectClassMissing);
        // Hashtable.put replaces any earlier value for an equal key, so reusing a code anywhere in
        // this constructor would make the later message win and silently hide the earlier one.
        messagesByCode.put(new Long(-110), wrapDigestBadDigestSize);
        messagesByCode.put(new Long(-111), wrapDigestBadDigestType);
        messagesByCode.put(new Long(-112), wrapDigestBadCertificateSize);
        messagesByCode.put(new Long(-113), wrapDigestBadStoreNameSize);
        messagesByCode.put(new Long(-114), wrapDigestBadSignatureSize);
        messagesByCode.put(new Long(-115), wrapDigestDigestNotRetrieved);
        messagesByCode.put(new Long(-116), wrapDigestCertificateNotRetrieved);
        messagesByCode.put(new Long(-117), wrapDigestStoreNameNotRetrieved);
        messagesByCode.put(new Long(-118), wrapDigestSignatureNotRetrieved);
        messagesByCode.put(new Long(-119), wrapDigestNoDigest);
        messagesByCode.put(new Long(-120), wrapDigestNoCertificate);
        messagesByCode.put(new Long(-121), wrapDigestLengthMismatch);
        // Unwrap key failures start at -130; for example, -133 maps to the bad key size message
        // and -143 to the bad key length size message.
        messagesByCode.put(new Long(-130), unwrapKeyBadWrappedKeySize);
        messagesByCode.put(new Long(-131), unwrapKeyBadCertificateSize);
        messagesByCode.put(new Long(-132), unwrapKeyBadStoreNameSize);
        messagesByCode.put(new Long(-133), unwrapKeyBadKeySize);
        messagesByCode.put(new Long(-134), unwrapKeyWrappedKeyNotRetrieved);
        messagesByCode.put(new Long(-135), unwrapKeyCertificateNotRetrieved);
        messagesByCode.put(new Long(-136), unwrapKeyStoreNameNotRetrieved);
        messagesByCode.put(new Long(-137), unwrapKeyKeyNotRetrieved);
        messagesByCode.put(new Long(-138), unwrapKeyBadKeyType);
        messagesByCode.put(new Long(-139), unwrapKeyNoWrappedKey);
        messagesByCode.put(new Long(-140), unwrapKeyNoCertificate);
        messagesByCode.put(new Long(-141), unwrapKeyBadUnwrappedKeySize);
        messagesByCode.put(new Long(-142), unwrapKeyLengthNotRetrieved);
        messagesByCode.put(new Long(-143), unwrapKeyBadKeyLengthSize);
        // The first block of 500-range codes is for CSP lookup, running from -510 (no sha1) to
        // -518 (provider name conversion).
        messagesByCode.put(new Long(-510), getCspNoSha1);
        messagesByCode.put(new Long(-511), getCspInvalidSha1Size);
        messagesByCode.put(new Long(-512), getCspCertificateNotFound);
        messagesByCode.put(new Long(-513), getCspBadSha1Size);
        messagesByCode.put(new Long(-514), getCspKeyInfoAllocFailed);
        messagesByCode.put(new Long(-515), getCspContainerNameAllocFailed);
        messagesByCode.put(new Long(-516), getCspContainerNameConversionFailed);
        messagesByCode.put(new Long(-517), getCspProviderNameAllocFailed);
        messagesByCode.put(new Long(-518), getCspProviderNameConversionFailed);
        // Locate failures reported by CAPI come next, so -530 and -70 both describe a locate
        // failure but different messages are returned for each.
        messagesByCode.put(new Long(-530), locateCapiBadSha1Size);
        messagesByCode.put(new Long(-531), locateCapiNoSha1);
        messagesByCode.put(new Long(-532), locateCapiInvalidSha1Size);
        // Only two retrieve codes come from CAPI, -550 and -551, unlike the seven native retrieve
        // codes above.
        messagesByCode.put(new Long(-550), retrieveCapiNoCertificateList);
        messagesByCode.put(new Long(-551), retrieveCapiNoNewCertificate);
        // The CAPI wrap digest codes follow. For example, -597, -598, -599 and -600 report SHA1,
        // MD5, RSA sign and DSA sign unsupported, and -601 reports an unsupported algorithm
        // combination.
        messagesByCode.put(new Long(-590), wrapCapiCertificateNotFound);
        messagesByCode.put(new Long(-591), wrapCapiBadKeyUsage);
        messagesByCode.put(new Long(-592), wrapCapiBadDigestType);
        messagesByCode.put(new Long(-593), wrapCapiBadDigestSize);
        messagesByCode.put(new Long(-594), wrapCapiBadSignature);
        messagesByCode.put(new Long(-595), wrapCapiNoSignature);
        messagesByCode.put(new Long(-596), wrapCapiInvalidSignature);
        messagesByCode.put(new Long(-597), wrapCapiSha1Unsupported);
        messagesByCode.put(new Long(-598), wrapCapiMd5Unsupported);
        messagesByCode.put(new Long(-599), wrapCapiRsaSignUnsupported);
        messagesByCode.put(new Long(-600), wrapCapiDsaSignUnsupported);
        messagesByCode.put(new Long(-601), wrapCapiAlgorithmUnsupported);
        // The CAPI unwrap key codes run from -610 to -625; -621 to -624 report 3DES and the three
        // AES sizes unsupported, and -625 reports RSA key exchange unsupported.
        messagesByCode.put(new Long(-610), unwrapCapiCertificateNotFound);
        messagesByCode.put(new Long(-611), unwrapCapiBadKeyUsage);
        messagesByCode.put(new Long(-612), unwrapCapiNoMemory);
        messagesByCode.put(new Long(-613), unwrapCapiInvalidSimpleKeyLength);
        messagesByCode.put(new Long(-614), unwrapCapiNoStructure);
        messagesByCode.put(new Long(-615), unwrapCapiInvalidKeyType);
        messagesByCode.put(new Long(-616), unwrapCapiNoSessionKey);
        messagesByCode.put(new Long(-617), unwrapCapiInvalidSimpleBlobLength);
        messagesByCode.put(new Long(-618), unwrapCapiNoSimpleBlob);
        messagesByCode.put(new Long(-619), unwrapCapiInvalidSimpleBlob);
        messagesByCode.put(new Long(-620), unwrapCapiInvalidSessionKeyLength);
        messagesByCode.put(new Long(-621), unwrapCapi3DesUnsupported);
        messagesByCode.put(new Long(-622), unwrapCapiAes128Unsupported);
        messagesByCode.put(new Long(-623), unwrapCapiAes192Unsupported);
        messagesByCode.put(new Long(-624), unwrapCapiAes256Unsupported);
        messagesByCode.put(new Long(-625), unwrapCapiRsaExchangeUnsupported);
        // -998 is the last entry and the table's generic CAPI failure; nearby values such as -997
        // or -999 are not mapped.
        messagesByCode.put(new Long(-998), capiFailure);
    }

    /**
     * Returns the registered message for the exact code, or a fixed fallback sentence, so the
     * result is never null and a caller can concatenate it directly. For example,
     * describeCode(-133) gives the bad key size message, while describeCode(-100), which falls in
     * the gap between the retrieve and wrap blocks, gives the fallback.
     */
    String describeCode(long errorCode) {
        // The long argument is boxed into a Long so that it matches the key type used by every put
        // in the constructor.
        String description = (String)messagesByCode.get(new Long(errorCode));
        if (description != null) {
            return description;
        } else {
            // Any code with no entry, positive or negative, ends up here, including codes such as
            // -300 that fall between two blocks.
            return "no description associated with error code";
        }
    }
}
