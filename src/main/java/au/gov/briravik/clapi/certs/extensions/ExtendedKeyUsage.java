/*
 * Decodes an extended key usage extension into a sequence of object identifiers. It maps them onto
 * three capabilities: authentication signing, non-repudiation signing and encryption. Each
 * capability query scans the purposes through hasPurpose, where anyExtendedKeyUsage satisfies
 * every query.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.SequenceOf;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Iterator;

/**
 * encapsulates ASN1 ExtKeyUsageSyntax type as per RFC3280:
 * ExtKeyUsageSyntax ::= SEQUENCE SIZE (1..MAX) OF KeyPurposeId
 */
public final class ExtendedKeyUsage extends SequenceOf
{

    public ExtendedKeyUsage(ByteArray bytearray)
        throws CertificateException
    {
        // Each element decodes as a bare object identifier.
        super(ASN1ObjectIdentifier.class);
        if(bytearray == null)
        {
            throw new IllegalArgumentException("ExtendedKeyUsage(ByteArray) - The supplied ByteArray is null.");
        }
        try
        {
            decode(bytearray);
        }
        catch(IOException ioexception)
        {
            throw new CertificateException((new StringBuffer()).append("ExtendedKeyUsage(ByteArray) - ").append(ioexception.getMessage()).toString());
        }
        catch(CoderException coderexception)
        {
            throw new CertificateException((new StringBuffer()).append("ExtendedKeyUsage(ByteArray) - ").append(coderexception.getMessage()).toString());
        }
    }

    /**
     * Client authentication and e-mail (S/MIME) signing allow signing for
     * authentication.
     */
    public boolean canDoAuthenticationSigning()
    {
        // A certificate listing only emailProtection passes all three capability checks. One
        // listing only clientAuth passes this check alone.
        return hasPurpose(Oids.clientAuth) || hasPurpose(Oids.emailProtection);
    }

    /**
     * E-mail (S/MIME) protection allows signing for non-repudiation.
     */
    public boolean canDoNonRepudiationSigning()
    {
        return hasPurpose(Oids.emailProtection);
    }

    /**
     * E-mail (S/MIME) protection allows encryption.
     */
    public boolean canDoEncryption()
    {
        return hasPurpose(Oids.emailProtection);
    }

    private boolean hasPurpose(Oid oid)
    {
        // Linear scan that returns at the first match. With no purposes, every capability is
        // false.
        for(Iterator iterator = iterator(); iterator.hasNext();)
        {
            Oid purpose = ((ASN1ObjectIdentifier) iterator.next()).oid;
            // anyExtendedKeyUsage is accepted here, so it grants whatever purpose is asked for.
            if(purpose.equals(oid) || purpose.equals(Oids.anyExtendedKeyUsage))
            {
                return true;
            }
        }

        return false;
    }
}
