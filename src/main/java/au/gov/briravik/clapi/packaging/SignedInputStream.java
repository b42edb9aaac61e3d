package au.gov.briravik.clapi.packaging;

import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.io.IOException;
import java.io.InputStream;

/**
 * A SignedInputStream represents an InputStream from which signed
 * content can be read.
 */
public abstract class SignedInputStream extends InputStream implements CancellableStream {

	/**
	 * Returns a collection of the certificates which were used to sign the input stream.
	 * @see #verify
	 * @return the certificates as a CertificateCollection.
	 */
	public abstract CertificateCollection getCertificates();
	

	/**
	 * Checks the signature of the signed input stream against the given certificates.
	 * @param certs The certificates to verify the signed input stream content with.
	 * @return a {@link au.gov.briravik.clapi.crypto.CsiCertificate} representing the 
	 *                   certificate used to verify the signed input stream. 
	 * @exception  IOException if verification fails.
	 */
	public abstract CsiCertificate verify(CertificateCollection certs) throws IOException;

	/**
	 * Determines whether or not the given certificate represents a
	 * Non-Repudiation signature on this stream.
	 * @param signingCert the signing certificate to check.
	 * @return true if the signature is a Non-Repudiation signature.
	 */
	public abstract boolean isNonRepudiationSigned(CsiCertificate signingCert);
}
