/*
 * Decodes the SubjectAltName extension value entirely through the GeneralNames constructor.
 */
package au.gov.briravik.clapi.certs.extensions;

import au.gov.briravik.clapi.certs.GeneralNames;
import au.gov.briravik.common.ByteArray;

import java.security.cert.CertificateException;

/**
 * encapsulates ASN1 SubjectAltName type as per RFC3280.
 */
public final class SubjectAltName extends GeneralNames
{

    public SubjectAltName(ByteArray bytearray)
        throws CertificateException
    {
        super(bytearray);
    }
}
