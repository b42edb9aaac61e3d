/*
 * Provides XML-signature streams for the XML package format: signing writes through
 * SignedXMLOutputStream and verification reads through SignedXMLInputStream. Both enveloping
 * methods throw UnsupportedOperationException, so only the signing pair works for this format.
 */
package au.gov.briravik.hapi;

import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.packaging.CipherInfoInputStream;
import au.gov.briravik.clapi.packaging.CancellableOutputStream;
import au.gov.briravik.clapi.packaging.SignedInputStream;
import au.gov.briravik.clapi.packaging.SignedOutputStream;
import au.gov.briravik.clapi.packaging.xml.SignedXMLInputStream;
import au.gov.briravik.clapi.packaging.xml.SignedXMLOutputStream;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class XmlPackageFormat extends PackageFormat
{
    public XmlPackageFormat( )
    {
        super( "XML" );
    }

    public SignedOutputStream getSignedOutputStream( OutputStream outputStream, SigningParameters2 signParams ) throws IOException, CertStoreException
    {
        if ( outputStream == null )
            throw new IllegalArgumentException( "XMLPackageFormat.getSignedOutputStream(OutputStream, SigningParameters)- The supplied OutputStream is null." );

        if ( signParams == null )
            throw new IllegalArgumentException( "XMLPackageFormat.getSignedOutputStream(OutputStream, SigningParameters)- The supplied SigningParameters is null." );

        // Only the certificate and the non-repudiation flag are passed on. The detachedSignature
        // field of the options is not read by this method.
        return new SignedXMLOutputStream( outputStream, signParams.certificate, signParams.nonRepudiationIsIntended );
    }

    public SignedInputStream getSignedInputStream( InputStream inputStream ) throws IOException
    {
        if ( inputStream == null )
            throw new IllegalArgumentException( "XMLPackageFormat.getSignedInputStream(InputStream)- The supplied InputStream is null." );

        try
        {
            return new SignedXMLInputStream( inputStream );
        }
        catch ( XMLSignatureException e )
        {
            // XMLSignatureException is turned into an IOException carrying its text, so callers
            // only meet the IOException this method declares.
            throw new IOException( "XMLPackageFormat.getSignedInputStream(InputStream) - " + e.toString() );
        }
    }

    public CancellableOutputStream getEnvelopedOutputStream( OutputStream outputStream, EnvelopingOptions options ) throws IOException
    {
        // Throws whatever the arguments are, including null ones. The error is unchecked, so the
        // declared IOException is never raised here.
        throw new UnsupportedOperationException( "Encryption of XML packages is not supported in this version." );
    }

    public CipherInfoInputStream getEnvelopedInputStream( InputStream encryptedStream, CertificateCollection recipients ) throws IOException
    {
        // Like the enveloped writer, this always throws the unchecked
        // UnsupportedOperationException before looking at its arguments.
        throw new UnsupportedOperationException( "Decryption of XML packages is not supported in this version." );
    }
}
