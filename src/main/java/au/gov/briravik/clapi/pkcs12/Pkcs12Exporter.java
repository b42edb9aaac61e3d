/*
 * Writes certificate chains and their private keys as a PKCS #12 structure to a file or stream.
 * All four save overloads check their arguments and reduce to one stream-and-collection call,
 * which runs process. For each chain, process adds content infos for the end-entity certificate,
 * the password-shrouded private key and, if present, the CA certificates. It then computes a
 * password-derived HMAC over the encoded authenticated safe and writes both into a Pfx. Any
 * failure during encoding is rethrown as a Pkcs12Exception.
 */
package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.asn1.BmpString;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.common.Attributes;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.mac.Mac;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.DataContent;
import au.gov.briravik.clapi.pkcs12.bags.CertBag;
import au.gov.briravik.clapi.pkcs12.bags.SecretBag;
import au.gov.briravik.clapi.pkcs12.bags.ShroudedKeyBag;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Providers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Pkcs #12 processor.
 *
 * Pkcs12Exporter provides access to receiving pkcs #12 data and writing to a stream or file.
 *
 * @see AuthenticatedSafe
 */
public class Pkcs12Exporter
{
  /**
   * The default number of iterations used when exporting.
   */
  private static final int ITERATIONS = 1024;

  /**
   * Write the passed collection of Certificates to a Pkcs #12 file.
   *
   * @param file The file to which the Certificates are to be written.
   * @param password The password under which they are to be written.
   * @param certificateChains A collection of CertificateChain objects to be written.
   * @exception IllegalArgumentException Thrown if any of the parameters are null.
   * @exception Pkcs12Exception Thrown on problems writing the certificates
   *            to file.
   */
    public static void save(final File file, final String password,
                            final Collection certificateChains)
            throws Pkcs12Exception
    {
        // Only the file is checked here; the password and collection are checked later, after the
        // file has been opened.
        if (file == null)
        {
            throw new IllegalArgumentException(
                    "Pkcs12Exporter.save(File,String,Collection) - Export File is null.");
        }

        // This is set before the try so that the finally block can close it.
        FileOutputStream output = null;
        try
        {
            output = new FileOutputStream(file);
        }
        catch (final FileNotFoundException fnfe)
        {
            throw new Pkcs12Exception(
                    "Could not find the file: " +
                    file.getAbsolutePath() + " when saving the PKCS#12.", fnfe);
        }
        // This becomes true only when the stream save returns normally, so any exception,
        // including a null-password or empty-collection IllegalArgumentException, deletes the
        // partly written file.
        boolean saved = false;
        try
        {
            save(output, password, certificateChains);
            saved = true;
        }
        finally
        {
            try
            {
                // Pfx encoding may already have closed this stream, so a failure on this second
                // close is ignored.
                output.close();
            }
            catch (final IOException ioe)
            {
                // Ignore; the stream may already be closed.
            }
            if (!saved)
            {
                file.delete();
            }
        }
    }
  
    /**
     * Wraps the single chain in a one-element list so that it follows the same path as a
     * collection.
     */
    public static void save(final File file, final String password, final CertificateChain certificateChain) throws Pkcs12Exception
    {
        if (certificateChain == null) { throw new IllegalArgumentException("Pkcs12Exporter.save(File,String,Certificate) - Certificate is null."); }

        Collection chains = new LinkedList();
        chains.add(certificateChain);
        
        Pkcs12Exporter.save(file, password, chains);
    }
  
    public static void save(final OutputStream stream, final String password,
                            final Collection certificateChains)
            throws Pkcs12Exception
    {
        // An empty collection is rejected as well, so every written structure holds at least one
        // chain.
        if (stream == null) { throw new IllegalArgumentException("Pkcs12Exporter.save(File,String,Collection) - Export File is null."); }
        if (password == null) { throw new IllegalArgumentException("Pkcs12Exporter.save(File,String,Collection) - Password String is null."); }
        if (certificateChains == null) { throw new IllegalArgumentException("Pkcs12Exporter.save(File,String,Collection) - Collection is null."); }
        if (certificateChains.isEmpty()) { throw new IllegalArgumentException("Pkcs12Exporter.save(File,String,Collection) - Collection is empty."); }

        Pkcs12Exporter.process(stream, password, certificateChains);
    }

    public static void save(final OutputStream stream,
                            final String password,
                            final CertificateChain certificateChain) throws Pkcs12Exception
    {
        if (certificateChain == null) { throw new IllegalArgumentException("Pkcs12Exporter.save(File,String,Certificate) - Certificate is null."); }

        Collection chains = new LinkedList();
        chains.add(certificateChain);
        
        Pkcs12Exporter.save(stream, password, chains);
    }

    @SuppressWarnings("unchecked")
    private static void process(OutputStream stream,
                                final String password,
                                final Collection certificateChains)
            throws Pkcs12Exception
    {
        try
        {
            final AuthenticatedSafe authSafe = new AuthenticatedSafe();
            // One SHA-1 digest serves both the per-chain local key IDs and the MAC key derivation,
            // so it is reset between those uses.
            final MessageDigest md = Providers.getDigest(Oids.sha1);
            // Numbers the friendly names in iteration order, starting at zero: the first chain is
            // "Certificate #0" and the second "Certificate #1".
            int counter = 0;

            for (final Iterator it = certificateChains.iterator(); it.hasNext(); )
            {
                final CertificateChain certChain = (CertificateChain) it.next();
                // Index 0 is taken as the end-entity certificate and any later entries as CA
                // certificates; a chain with no certificates fails here, and the error is wrapped
                // below.
                final CsiCertificate[] certs = certChain.getCertificates();
                final Attributes attrs = new Attributes();

                // Add friendly name.
                attrs.addAttribute(Oids.friendlyName, new BmpString("Certificate #" + counter++));

                // Add local key ID.
                final OctetString localKeyId = new OctetString(new ByteArray(md.digest(certs[0].getEncoded())));
                // The local key ID is the SHA-1 of the end-entity certificate's encoding. Because
                // the same attribute set is attached to both the certificate bag and the key bag,
                // the two can be matched.
                attrs.addAttribute(Oids.localKeyID, localKeyId);
                // Clears the digest before the next chain's certificate is hashed.
                md.reset();

                // End-entity certificate content info.
                final CertBag endCertBag = new CertBag(certs[0].getX509Certificate(), Oids.x509Certificate);
                final SafeBag endCertSafeBag = new SafeBag(Oids.certBag, endCertBag, attrs);
                final SafeContents safeContents = new SafeContents();
                safeContents.addSafeBag(endCertSafeBag);
                ContentInfo endCertContentInfo = new ContentInfo(Oids.data, new DataContent(safeContents.getEncoded()));
                authSafe.addContentInfo(endCertContentInfo);

                // Shrouded key content info.
                final ShroudedKeyBag shroudBag = new ShroudedKeyBag(certChain.privateKey, password);
                // The private key is encrypted under the export password inside ShroudedKeyBag,
                // and the bag carries the same friendly name and key ID as the certificate.
                final SafeBag shroudKeyBag = new SafeBag(Oids.shroudedKeyBag, shroudBag, attrs);
                final SafeContents shroudSafeContents = new SafeContents();
                shroudSafeContents.addSafeBag(shroudKeyBag);
                ContentInfo shroudedKeyContentInfo = new ContentInfo(Oids.data, new DataContent(shroudSafeContents.getEncoded()));
                authSafe.addContentInfo(shroudedKeyContentInfo);

                // CA certificates, if any exist.
                if (certs.length > 1)
                {
                    final CertificateCollection caCerts = new CertificateCollection();

                    // Copies entries 1 onward, so a chain of three certificates puts two into the
                    // collection.
                    for (int i = 1; i < certs.length; ++i)
                    {
                        caCerts.addCertificate(certs[i]);
                    }

                    final SecretBag secretBag = new SecretBag(caCerts);
                    // The CA certificate bag carries no attributes, so it is not linked to a key
                    // ID.
                    final SafeBag caCertsBag = new SafeBag(Oids.secretBag, secretBag, null);
                    final SafeContents secretContents = new SafeContents();

                    secretContents.addSafeBag(caCertsBag);
                    final ContentInfo secretContentInfo = new ContentInfo(Oids.data, new DataContent(secretContents.getEncoded()));
                    authSafe.addContentInfo(secretContentInfo);
                }
            }

            // Sign the overall AuthSafe object.
            final ByteArray baAuthSafe = authSafe.getEncoded();

            // Ensures the digest starts clean before it is passed to key derivation.
            md.reset();

            /* Set up the HMAC. */
            // Get iteration salt.
            final SecureRandom random = new SecureRandom();
            // A fresh 16-byte random salt is used for each export and is stored in MacData, so the
            // key can be derived again.
            byte[] salt = new byte[16];

            random.nextBytes(salt);

            /* Generate the iteration key. */
            final PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, ITERATIONS);
            // The MAC key is derived from the password, salt and 1024 iterations.
            final Pkcs12KeyDerivation kd = new Pkcs12KeyDerivation(password, pbeSpec, md);
            // Requests a 20-byte key, which matches the 20-byte output of SHA-1.
            final SecretKey key = kd.deriveMacKey(20, md.getAlgorithm());
            // The MAC algorithm name is formed from the digest's own algorithm name, so the HMAC
            // and the key derivation use the same hash.
            final Mac hmac = Providers.getMac("HMACwith" + md.getAlgorithm());

            hmac.init(key);
            hmac.update(baAuthSafe.getBytes());

            final ByteArray macValue = new ByteArray(hmac.doFinal());
            // The MAC result is labelled with the SHA-1 OID and packed together with the salt and
            // iteration count.
            final DigestInfo digestInfo = new DigestInfo(Oids.sha1, macValue);
            final MacData macData = new MacData(digestInfo, new ByteArray(salt), ITERATIONS);
            final ContentInfo authSafeCI = new ContentInfo(Oids.data, new DataContent(baAuthSafe));
            // The MAC covers exactly the bytes that are wrapped as the data content, so a change
            // to either breaks verification.
            final OutputStream baos = new Pfx(authSafeCI, macData).encode(stream);

            // Flushes and closes the stream returned by encode before process returns.
            baos.flush();
            baos.close();
        }
        catch (Exception e)
        {
            // Unexpected Exceptions.
            throw new Pkcs12Exception("Unexpected Exception exporting PKCS#12 file: " + e.getMessage(), e);
        }
    }
}
