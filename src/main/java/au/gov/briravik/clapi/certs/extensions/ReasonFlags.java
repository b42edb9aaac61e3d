/*
 * Decodes the ReasonFlags bit string into a cached boolean array, so that individual revocation
 * reasons can be tested by bit position. The cache is filled only in setValue. Until then,
 * hasReason answers false and getReasonFlags returns null. The constants name bit positions 0 to
 * 6, and the name table supplies labels for toString.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.DecodeException;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Utils;

/**
 * encapsulates ASN1 ReasonFlags BIT STRING type as per RFC3280.
 */
public final class ReasonFlags extends ASN1BitString
{
    public ReasonFlags()
    {
        reasonFlag = null;
    }

    /**
     * Stores the raw bits through the superclass first, then rebuilds the cache from them, so the
     * two always agree. A decode failure becomes an unchecked RuntimeException.
     */
    public final void setValue(ByteArray bytearray, int i)
    {
        super.setValue(bytearray, i);
        try
        {
            reasonFlag = toBooleanArray();
        }
        catch(DecodeException invalidencodingexception)
        {
            throw new RuntimeException((new StringBuffer()).append("ReasonFlag(ByteArray, int) - ").append(invalidencodingexception.toString()).toString());
        }
    }

    /**
     * A negative position throws. A position past the decoded bit count gives false, not an error.
     * For example, with three decoded bits, hasReason(5) is false.
     */
    public boolean hasReason(int i)
    {
        if(reasonFlag == null)
        {
            return false;
        }
        if(i < 0)
        {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("ReasonFlag.hasReason(int) - reason ").append(Utils.outOfRangeMessage(i, 0, 8)).toString());
        }
        if(i >= reasonFlag.length)
        {
            return false;
        }
        else
        {
            return reasonFlag == null || reasonFlag[i];
        }
    }

    /**
     * Returns the cached array itself, so callers that modify it change this object's answers.
     */
    public boolean[] getReasonFlags()
    {
        return reasonFlag;
    }

    /**
     * Lists the labels of set bits, in bit order and joined by ", ". For example, flags {false,
     * true, true} give "KeyCompromise, CACompromise".
     */
    public String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < reasonFlag.length; i++)
        {
            if(reasonFlag != null && !reasonFlag[i])
            {
                continue;
            }
            if(stringbuffer.length() != 0)
            {
                stringbuffer.append(", ");
            }
            stringbuffer.append(reasonFlags[i]);
        }

        return stringbuffer.toString();
    }

    public static final int unused = 0;
    public static final int keyCompromise = 1;
    public static final int cACompromise = 2;
    public static final int affiliationChanged = 3;
    public static final int superseded = 4;
    public static final int cessationOfOperation = 5;
    public static final int certificateHold = 6;
    private boolean reasonFlag[];
    private static final String reasonFlags[] = {
        "Unused", "KeyCompromise", "CACompromise", "AffiliationChanged", "Superseded", "CessationOfOperation", "CertificateHold", "PrivilegeWithdrawn", "AACompromise"
    };
}
