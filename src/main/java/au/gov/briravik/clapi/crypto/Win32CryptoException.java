package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;

/**
 * TokenStoreException thrown for Windows errors returned from the Crypto API.
 */
class Win32CryptoException extends TokenStoreException {

    // Error code values are unsigned but java treats them as signed, so
    // any error code numerically less than this is treated as unsigned.
    private static long signThreshold = -2000L;

    /**
     * Built only when getMessage needs a description, then reused by the same exception.
     */
    private MessageTable descriptions;

    public long errorCode;
    public String detail;

    /**
     * The message passed to the superclass shows the raw code. Long.toHexString of a negative long
     * prints 16 digits, so -70 appears as ffffffffffffffba.
     */
    public Win32CryptoException(long error, String msg) {
        super(CsiLogCategory.CRYPTO_API_ERROR,
              "Win32 error from Crypto API ("
              + "0x" + Long.toHexString(error) + "): " + msg);
        // Codes below -2000 are masked to their low 32 bits. For example, -2147483647 becomes
        // 0x80000001, which is 2147483649.
        errorCode = toUnsigned(error);
        descriptions = null;
        detail = msg;
    }

    private long toUnsigned(long error) {
        if (error < signThreshold) {
            return (error & 0x00000000ffffffffL);
        } else {
            return error;
        }
    }

    public String getMessage() {
        // Positive codes, including masked ones, are printed without a table description. Zero and
        // negative codes are looked up in MessageTable.
        if (errorCode > 0) {
            return ("Win32 error from Crypto API (" + "0x" + Long.toHexString(errorCode) + "): " + detail);
        } else {
            if (descriptions == null) {
                descriptions = new MessageTable();
            }
            return("Win32 error from Crypto API ("
                   + "0x" + Long.toHexString(errorCode)
                   + ", " + (descriptions.describeCode(errorCode)) + "): " + detail);
        }
    }
}
