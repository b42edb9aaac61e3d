/*
 * Creates S/MIME streams for signing, verifying, encrypting and decrypting data. Each stream
 * method first checks its arguments for null and throws IllegalArgumentException when one is
 * missing. The two output methods copy fields from the caller's option objects into the library's
 * parameter types before building the writer. The two input methods construct SMimeHeaders from
 * the incoming stream first, then hand both the headers and that same stream to the reader.
 */
package au.gov.briravik.hapi;

import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.packaging.CipherInfoInputStream;
import au.gov.briravik.clapi.packaging.CancellableOutputStream;
import au.gov.briravik.clapi.packaging.SignedInputStream;
import au.gov.briravik.clapi.packaging.SignedOutputStream;
import au.gov.briravik.clapi.packaging.cms.full.EnvelopingParameters;
import au.gov.briravik.clapi.packaging.cms.full.SigningParameters;
import au.gov.briravik.clapi.packaging.smime.EnvelopedSMimeInputStream;
import au.gov.briravik.clapi.packaging.smime.EnvelopedSMimeOutputStream;
import au.gov.briravik.clapi.packaging.smime.MultipartSignedInputStream;
import au.gov.briravik.clapi.packaging.smime.MultipartSignedOutputStream;
import au.gov.briravik.clapi.packaging.smime.SMimeHeaders;
import au.gov.briravik.clapi.packaging.smime.SignedSMimeInputStream;
import au.gov.briravik.clapi.packaging.smime.SignedSMimeOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SmimePackageFormat extends PackageFormat
{
    public SmimePackageFormat( )
    {
        super( "SMIME" );
    }

    /**
     * Picks the writer from the detachedSignature flag. True gives a multipart signed message, and
     * false gives a single signed S/MIME body.
     */
    public SignedOutputStream getSignedOutputStream( OutputStream outputStream, SigningParameters2 signParameters ) throws IOException, CertStoreException
    {
        if ( outputStream == null )
            throw new IllegalArgumentException( "SMIMEPackageFormat.getSignedOutputStream(OutputStream, SigningParameters)- The supplied OutputStream is null." );

        if ( signParameters == null )
            throw new IllegalArgumentException( "SMIMEPackageFormat.getSignedOutputStream(OutputStream, SigningParameters)- The supplied SigningParameters is null." );

        // Only the certificate, the non-repudiation flag and the detached flag are carried into
        // the library's SigningParameters. No other field of SigningParameters2 is read here.
        SigningParameters params = new SigningParameters( signParameters.certificate );
        params.setNonRepudiationIsIntended( signParameters.nonRepudiationIsIntended );
        params.setDetachedSignature( signParameters.detachedSignature );

        if ( signParameters.detachedSignature )
            return new MultipartSignedOutputStream( outputStream, params );
        return new SignedSMimeOutputStream( outputStream, params );
    }

    public SignedInputStream getSignedInputStream( InputStream inputStream ) throws IOException
    {
        if ( inputStream == null )
            throw new IllegalArgumentException( "SMIMEPackageFormat.getSignedInputStream(InputStream)- The supplied InputStream is null." );

        // The headers are built before a reader is chosen because the message type they report
        // decides between the two readers. Any type other than 3 falls through to
        // SignedSMimeInputStream.
        SMimeHeaders headers = new SMimeHeaders( inputStream );
        // Message type 3 is a multipart signed message.
        if ( headers.getMessageType() == 3 )
            return new MultipartSignedInputStream( headers, inputStream );
        return new SignedSMimeInputStream( headers, inputStream );
    }

    /**
     * The options become EnvelopingParameters holding the recipients and the cipher OID, and the
     * result is an S/MIME enveloped writer.
     */
    public CancellableOutputStream getEnvelopedOutputStream( OutputStream outputStream, EnvelopingOptions options ) throws IOException
    {
        if ( outputStream == null )
            throw new IllegalArgumentException( "SMIMEPackageFormat.getEnvelopedOutputStream(OutputStream, EnvelopingParameters) - The supplied OutputStream is null." );

        if ( options == null )
            throw new IllegalArgumentException( "SMIMEPackageFormat.getEnvelopedOutputStream(OutputStream, EnvelopingParameters) - The supplied EnvelopingParameters is null." );

        EnvelopingParameters params = new EnvelopingParameters( options.recipients );
        params.setCipherOID( options.cipherOid );

        return new EnvelopedSMimeOutputStream( outputStream, params );
    }

    public CipherInfoInputStream getEnvelopedInputStream( InputStream encryptedStream, CertificateCollection recipients ) throws IOException
    {
        if ( encryptedStream == null )
            throw new IllegalArgumentException( "SMIMEPackageFormat.getEnvelopedInputStream(InputStream,CertificateCollection) - The supplied InputStream is null." );

        if ( recipients == null )
            throw new IllegalArgumentException( "SMIMEPackageFormat.getEnvelopedInputStream(InputStream,CertificateCollection) - The supplied CertificateCollection is null." );

        // An empty recipient collection is rejected here, before SMimeHeaders is constructed from
        // the stream.
        if ( recipients.isEmpty() )
            throw new IllegalArgumentException( "SMIMEPackageFormat.getEnvelopedInputStream(InputStream,CertificateCollection) - The supplied CertificateCollection is empty." );

        // The decrypting reader receives the parsed headers, the same stream and the recipient
        // certificates.
        SMimeHeaders headers = new SMimeHeaders( encryptedStream );
        return new EnvelopedSMimeInputStream( headers, encryptedStream, recipients );
    }
}
