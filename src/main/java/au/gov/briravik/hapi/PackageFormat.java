package au.gov.briravik.hapi;

import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.packaging.CipherInfoInputStream;
import au.gov.briravik.clapi.packaging.CancellableOutputStream;
import au.gov.briravik.clapi.packaging.SignedInputStream;
import au.gov.briravik.clapi.packaging.SignedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides an abstraction layer over the package formats supported by the HAPI.  Each
 * package format creates the streams used for signing and enveloping.
 *
 */
public abstract class PackageFormat
{
    /**
     * Predefined instances of PackageFormat which correspond to the underlying,
     * supported messaging mechanism.
     */
    public static final PackageFormat CMS = new CmsPackageFormat();
    /**
     * Each format is a single shared instance, and the same object serves every caller.
     */
    public static final PackageFormat SMIME = new SmimePackageFormat();
    public static final PackageFormat XML = new XmlPackageFormat();
    
    private String m_packageFormatName = null;
    
    /**
     * Protected, so only subclasses can create formats. The name is used only by toString, which
     * returns null if none was given.
     */
    protected PackageFormat(String name) {
        m_packageFormatName = name;
    }
    
    public String toString() {
        return m_packageFormatName;
    }
    
    /**
     * Creates the stream used to sign data in this packaging format.
     * 
     * @param o The stream to write to.  This will receive the encoded, signed data.
     * @param sp The signing parameters.
     * @return A stream that receives the data to be signed.
     */
    public abstract SignedOutputStream getSignedOutputStream(OutputStream o, SigningParameters2 sp)
        throws IOException, CertStoreException;
    
    /**
     * Creates the stream used to read signed data in this packaging format.
     * 
     * @param in The stream containing the signed data.
     * @return SignedInputStream   A stream used to read previously signed, and 
     *                                       decoded, data.
     */
    public abstract SignedInputStream getSignedInputStream(InputStream in)
        throws IOException;
    
    /**
     * Used to encode and encrypt arbitrary data.
     * 
     * @param os The output stream to write the encrypted data to.
     * @param options The enveloping options.
     * @return  A stream that encodes and encrypts the bytes sent to it.
     */
    public abstract CancellableOutputStream getEnvelopedOutputStream(OutputStream os, EnvelopingOptions options)
        throws IOException;
    
    /**
     * Used to read a stream containing encrypted data.
     * 
     * @param in The stream containing the encrypted data.
     * @param recipientCertificates Certificates of the recipients.
     * @return A stream used to decrypt the enclosed data.
     */
    public abstract CipherInfoInputStream getEnvelopedInputStream(InputStream in, CertificateCollection recipientCertificates)
        throws IOException;
}
