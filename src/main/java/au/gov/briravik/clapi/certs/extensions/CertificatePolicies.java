/*
 * Decodes a certificate policies extension value into a sequence of PolicyInformation elements. It
 * then answers whether any of those policies matches a given policy identifier or lies below it.
 * The matching rule itself belongs to PolicyInformation.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.SequenceOf;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Iterator;

/**
 * encapsulates ASN1 CertificatePolicies type as per RFC3280:
 * certificatePolicies ::= SEQUENCE SIZE (1..MAX) OF PolicyInformation
 */
public final class CertificatePolicies extends SequenceOf
{

    public CertificatePolicies(ByteArray bytearray)
        throws CertificateException
    {
        super(PolicyInformation.class);
        // A null input is rejected with IllegalArgumentException before any decoding, unlike bad
        // bytes, which become CertificateException.
        if(bytearray == null)
        {
            throw new IllegalArgumentException("CertificatePolicies(ByteArray) - The supplied ByteArray is null.");
        }
        try
        {
            decode(bytearray);
        }
        catch(IOException ioexception)
        {
            // Both decoding failures are rethrown as CertificateException, with the constructor
            // name added before the original message. The original exception is not attached as
            // the cause.
            throw new CertificateException((new StringBuffer()).append("CertificatePolicies(ByteArray) - ").append(ioexception.getMessage()).toString());
        }
        catch(CoderException coderexception)
        {
            throw new CertificateException((new StringBuffer()).append("CertificatePolicies(ByteArray) - ").append(coderexception.getMessage()).toString());
        }
    }

    /**
     * Tells whether one of the policies is the given policy or one below it.
     */
    public boolean hasSubordinatePolicyInformation(Oid oid)
    {
        if(oid == null)
        {
            throw new IllegalArgumentException("CertificatePolicies.hasSubordinatePolicyInformation(Oid) - The supplied Oid is null.");
        }
        // Stops at the first policy that matches. A sequence with no policies returns false.
        for(Iterator iterator = iterator(); iterator.hasNext();)
        {
            if(((PolicyInformation) iterator.next()).hasSubordinatePolicyIdentifier(oid))
            {
                return true;
            }
        }

        return false;
    }
}
