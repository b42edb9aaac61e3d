/*
 * Decodes the SubjectKeyIdentifier extension value as an OCTET STRING and exposes its bytes. It
 * can compare those bytes with another subject key identifier, or with an authority key
 * identifier's key id. Decoding happens once, in the constructor. Both I/O and coder failures are
 * reported as CertificateException.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.cert.CertificateException;

/**
 * encapsulates ASN1 SubjectKeyIdentifier type as per RFC3280.
 */
public final class SubjectKeyIdentifier extends OctetString
{

    /**
     * Null input is rejected before decoding. Each decoding exception is rethrown as
     * CertificateException carrying the original message.
     */
    public SubjectKeyIdentifier(ByteArray bytearray)
        throws CertificateException
    {
        if(bytearray == null)
        {
            throw new IllegalArgumentException("SubjectKeyIdentifier(ByteArray) - The supplied ByteArray is null.");
        }
        try
        {
            decode(bytearray);
        }
        catch(IOException ioexception)
        {
            throw new CertificateException((new StringBuffer()).append("BasicConstraints(ByteArray) - ").append(ioexception.getMessage()).toString());
        }
        catch(CoderException coderexception)
        {
            throw new CertificateException((new StringBuffer()).append("BasicConstraints(ByteArray) - ").append(coderexception.getMessage()).toString());
        }
    }

    public ByteArray getSubjectKeyIdentifier()
    {
        return getValue();
    }

    public String toString()
    {
        return (new StringBuffer()).append("SubjectKeyIdentifier = ").append(getSubjectKeyIdentifier().toHexString()).toString();
    }

    /**
     * Gives false when the authority identifier carries no key identifier. Otherwise the result is
     * byte equality through ByteArray.equals.
     */
    public boolean compare(AuthorityKeyIdentifier authoritykeyidentifier)
    {
        if(authoritykeyidentifier == null)
        {
            throw new IllegalArgumentException("SubjectKeyIdentifier.compare(AuthorityKeyIdentifier) - The supplied AuthorityKeyIdentifier is null.");
        }
        ByteArray bytearray = authoritykeyidentifier.getKeyIdentifier();
        if(bytearray == null)
        {
            return false;
        }
        else
        {
            return bytearray.equals(getSubjectKeyIdentifier());
        }
    }

    /**
     * Byte equality of the two decoded values. The argument must not be null.
     */
    public boolean compare(SubjectKeyIdentifier subjectkeyidentifier)
    {
        if(subjectkeyidentifier == null)
        {
            throw new IllegalArgumentException("SubjectKeyIdentifier.compare(SubjectKeyIdentifier) - The supplied SubjectKeyIdentifier is null.");
        }
        else
        {
            return getSubjectKeyIdentifier().equals(subjectkeyidentifier.getSubjectKeyIdentifier());
        }
    }
}
