package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Utils;

/**
 * encapsulates ASN1 KeyUsage BIT STRING type as per RFC3280.
 */
public final class KeyUsage extends ASN1BitString
{
    /**
     * Constructs the key usage from the bits of a certificate's key usage.
     *
     * @param usage the key usage bits, null if the certificate has no key
     *        usage extension (then every usage is allowed).
     */
    public KeyUsage(boolean usage[])
    {
        // The caller's array is kept as given, and getKeyUsage returns it rather than the trimmed
        // copy. A null array means no restriction.
        keyUsage = usage;
        // DER: a named bit list is encoded without its trailing zero bits
        int length = 0;
        if(usage != null)
        {
            for(int i = 0; i < usage.length; i++)
            {
                if(usage[i])
                {
                    length = i + 1;
                }
            }
        }
        // For example, with usages 0 and 5 set, length is 6. Six flags packed into one byte leave
        // 8 - 6 = 2 unused bits, which is the second argument to setValue.
        boolean bits[] = new boolean[length];
        if(length != 0)
        {
            System.arraycopy(usage, 0, bits, 0, length);
        }
        ByteArray bytearray = Utils.fromBooleanArray(bits);
        super.setValue(bytearray, bytearray.length() * 8 - length);
    }

    public boolean hasUsage(int i)
    {
        if(keyUsage == null)
        {
            return true;
        }
        // Bits beyond the end of the array count as not set.
        if(i < 0 || i >= keyUsage.length)
        {
            return false;
        }
        return keyUsage[i];
    }

    public boolean[] getKeyUsage()
    {
        return keyUsage;
    }

    /**
     * Returns the usages that are set, in words, e.g. "Authentication/Non-Repudiation".
     */
    public String toDumbString()
    {
        if(keyUsage == null)
        {
            return "Unrestricted";
        }
        StringBuffer stringbuffer = new StringBuffer();
        // Only the nine named bits are reported. An array with none of them set gives "Unknown".
        for(int i = 0; i < keyUsage.length && i < usageNames.length; i++)
        {
            if(!keyUsage[i])
            {
                continue;
            }
            if(stringbuffer.length() != 0)
            {
                stringbuffer.append("/");
            }
            stringbuffer.append(usageNames[i]);
        }

        return stringbuffer.length() == 0 ? "Unknown" : stringbuffer.toString();
    }

    private boolean keyUsage[];
    private static final String usageNames[] = {
        "Authentication", "Non-Repudiation", "Encryption", "Data Encryption", "Key Agreement", "Certificate Signing", "CRL Signing", "Encipher Only", "Decipher Only"
    };
}
