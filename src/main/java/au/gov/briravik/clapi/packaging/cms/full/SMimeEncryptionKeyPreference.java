/*
 * Represents an encryption key preference as an ASN.1 choice of three explicitly tagged
 * alternatives: Identifier under tag 1, KEKIdentifier under tag 2 and IssuerAndSerialNumber under
 * tag 0. getPreference reads back only the IssuerAndSerialNumber alternative.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.certs.IssuerAndSerialNumber;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.exceptions.PackagingException;

import java.io.IOException;
import java.security.cert.CertificateException;

public final class SMimeEncryptionKeyPreference extends Choice {

	public SMimeEncryptionKeyPreference() {
		super();
		addChoice(new ASN1Explicit(new Identifier(), 1));
		addChoice(new ASN1Explicit(new KEKIdentifier(), 2));
        addChoice(new ASN1Explicit(new IssuerAndSerialNumber(), 0));
	}

    public SMimeEncryptionKeyPreference(CsiCertificate cert) throws CertificateException {
        super();
        addChoice(new ASN1Explicit(new Identifier(), 1));
        addChoice(new ASN1Explicit(new KEKIdentifier(), 2));
        // Only the tag-0 alternative is built from the certificate, and the other two are added
        // empty.
        addChoice(new ASN1Explicit(new IssuerAndSerialNumber(cert), 0));
    }

	public IssuerAndSerialNumber getPreference() throws IOException {

		IssuerAndSerialNumber rv;
		try {
			rv = (IssuerAndSerialNumber)getChoice().getPrimitive();
		}
		catch (ClassCastException e) {
			// A selected alternative of any other type fails the cast and surfaces as
			// PackagingException, with the original exception kept as its cause.
			throw new PackagingException("SMimeEncryptionKeyPreference.getPreference() : " +
                                         "Unsupported CHOICE - IssuerAndSerialNumber expected.", e);
		}
		return rv;
	}

}
