package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.InsertIdentity;
import au.gov.briravik.clapi.crypto.mac.Mac;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.Content;
import au.gov.briravik.clapi.packaging.cms.full.EncryptedDataInternal;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.common.utils.Logs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

/******************************************************************************/
/**
 * An import tool for PKCS#12s.
 * This class deals with the parsing and searching of PKCS#12-defined structures
 * and provides some helper functions for locating and manipulating certificates
 * within the contents of the PKCS#12.
 */
/******************************************************************************/
public class Pkcs12Importer {
    //  true if the key material (and other encrypted contents) was not imported
    private boolean noKeyMaterial = false;
    
    //  The private keys
    private Collection keys = null;
    
    //  The certificates
    private Collection certs = null;
    
    //  The certificate chains.
    private Collection chains = null;
    
    //  The CRLs
    private Collection crls = null;

    /***************************************************************************/
    /**
     * Imports the PKCS#12 held in the given file, including its key material.
     *
     * @param file  the name of the file that contains the PKCS#12
     * @param password  the password 
     *
     * @throws Pkcs12Exception if something went wrong
     */
    /**************************************************************************/
    public Pkcs12Importer(String file, String password) throws Pkcs12Exception {
        // This flag must be false before load(InputStream, String) runs, because that method
        // refuses to work when it is set.
        noKeyMaterial = false;
        
        //  Open the input stream.
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            throw new Pkcs12Exception("Could not find the specified file ("
                                      + file + ").", e);
        }
        
        load(in, password);
        
        return;
    }
    
    /***************************************************************************/
    /**
     * Imports the unencrypted contents of the PKCS#12 held in the given file.
     * No key material is imported.
     *
     * @param file  the name of the file that contains the PKCS#12
     *
     * @throws Pkcs12Exception if something went wrong
     */
    /**************************************************************************/
    public Pkcs12Importer(String file) throws Pkcs12Exception {
        // Setting the flag makes getIdentities and insertIdentities refuse this instance later,
        // since no keys were read.
        noKeyMaterial = true;
        
        //  Open the input stream.
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            throw new Pkcs12Exception("Could not find the specified file ("
                                      + file + ").", e);
        }
        
        load(in);
        
        return;
    }
    
    /***************************************************************************/
    /**
     * Imports the PKCS#12 read from the given stream, including its key
     * material.
     *
     * @param in  an input stream that contains the PKCS#12
     * @param password  the password 
     *
     * @throws Pkcs12Exception if something went wrong
     */
    /**************************************************************************/
    public Pkcs12Importer(InputStream in, String password) throws Pkcs12Exception {
        noKeyMaterial = false;
        load(in, password);
        return;
    }
    
    /***************************************************************************/
    /**
     * Imports the unencrypted contents of the PKCS#12 read from the given
     * stream. No key material is imported.
     *
     * @param in  an input stream that contains the PKCS#12
     *
     * @throws Pkcs12Exception if something went wrong
     */
    /**************************************************************************/
    public Pkcs12Importer(InputStream in) throws Pkcs12Exception {
        // Set before loading so that later calls asking for key material are refused.
        noKeyMaterial = true;
        load(in);
        return;
    }

    /***************************************************************************/
    /**
     * Creates an Identity for each certificate that has a corresponding key,
     * inserts the Identities into the certificate store and refreshes the
     * store.
     *
     * @param password password handed to the store with the identities
     *
     * @throws CertStoreException if a certificate store error is encountered.
     * @throws Pkcs12Exception if the Importer did not import the key material
     */
    /**************************************************************************/
    public void insertIdentities(String password) throws CertStoreException,
                                                         Pkcs12Exception {
        //  Make sure the full import was performed.
        if (noKeyMaterial)
            throw new Pkcs12Exception("Invalid use of importer: key material not"
                                      + " imported by this instance.");
        
        //  Get the identities as a collection.
        Collection ids = getIdentities();

        //  Get the instance of the certificate store for adding the identities.
        CertificateStore cs = CertificateStore.getInstance();
        
        //  Add the identities.
        InsertIdentity.insert(ids, password);
        
        //  Refresh the certificate store.
        cs.refreshStore();
        
        //  Done!
        return;
    }

    /***************************************************************************/
    /**
     * Checks the MAC of the PKCS#12 against the password and imports its keys,
     * certificates, chains and CRLs.
     *
     * @param in an input stream that contains the PKCS#12
     * @param password  the password used to seal the contents of the PKCS#12
     *
     * @throws Pkcs12Exception if something went wrong
     */
    /**************************************************************************/
    private void load(InputStream in, String password) throws Pkcs12Exception {
        //  Make sure there is an InputStream to process.
        if (in == null)
            throw new IllegalArgumentException("Pkcs12Importer.load(InputStream,"
                                               + "String) - InputStream is null.");

        //  Make sure the full import was performed.
        if (noKeyMaterial)
            throw new Pkcs12Exception("Invalid use of importer: key material not"
                                      + " imported by this instance.");
        
        try {
            //  Decode the entire Pkcs12 structure.
            Pfx pfx = new Pfx();
            // The whole structure is decoded before the stream is closed, so the stream is not
            // read again after this block.
            pfx.decode(in);
            pfx.decodeFully();
            in.close();
            
            //  Check for integrity assurance (public-key or MAC).
            //  At this stage we only support MAC-based integrity.
            MacData mac = pfx.getMacData();
            // Only MAC integrity mode is accepted; a PFX without MacData is rejected before any
            // content is read.
            if (mac == null)
                throw new Pkcs12Exception("Pkcs12Importer.load(InputStream,"
                                          + "String) - PKCS#12s protected with a"
                                          + " public key are not supported.");
            
            //  Get the algorithm to use and setup for deriving the HMAC key.
            Oid digestOid = mac.getDigestInfo().getDigestAlgorithm().getAlgorithmOID();
            // The JCA name is taken from the same OID that selects the digester, so the key
            // algorithm and the digest both follow the MAC's digest.
            String macAlgorithm = Oids.getJCAMapping(digestOid);
            MessageDigest digester = null;
            try {
                DigestOid digest = DigestOid.getInstance(digestOid);
                digester = digest.getDigester();
            }
            catch (GeneralSecurityException e) {
                Logs.log(CsiLogCategory.INTERNAL_ERROR,
                         digestOid + " not a supported algorithm");

                throw new Pkcs12Exception(digestOid + "is not a supported algorithm");
            }

            Pkcs12KeyDerivation kd = new Pkcs12KeyDerivation(
                    password, new PBEParameterSpec(mac.getMacSalt().getBytes(),
                                                   mac.getIterations()),
                    digester);
            // The HMAC key is as long as the MAC digest's output, for example 20 bytes when the
            // MAC uses SHA-1, and it is derived from the MAC salt and iteration count, not from
            // any bag's parameters.
            SecretKey key = kd.deriveMacKey(digester.getDigestLength(), macAlgorithm);

            //  Get the data to check against the HMAC.
            ByteArray data = pfx.getAuthSafe().getContent().getByteArray();
            
            //  Derive the MAC.
            Mac m = Providers.getMac("HMACwith" + digester.getAlgorithm());
            m.init(key);
            m.update(data.getBytes());
            // The MAC is checked before any bag is decrypted, so a wrong password is reported here
            // as incorrect rather than surfacing later as a decryption or decoding failure.
            if (!Arrays.equals(m.doFinal(), mac.getDigestInfo().getDigest().getBytes()))
                throw new Pkcs12Exception("The supplied password is incorrect.");

            //  Parse each of the SafeContents in the AuthenticatedSafes
            //  sequence.
            certs = new ArrayList();
            keys = new ArrayList();
            chains = new ArrayList();
            crls = new ArrayList();
            
            Iterator bags = pfx.getAuthenticatedSafe().iterator();
            while (bags.hasNext()) {
                ContentInfo aBag = (ContentInfo)bags.next();
                Oid type = aBag.getContentType();

                //  Get the data.
                Content derData = null;
                // Plain data safes are decoded directly; encrypted safes need a key derived from
                // the password; enveloped safes use public-key privacy and are rejected.
                if (type.equals(Oids.data))
                    derData = aBag.getContent();
                else if (type.equals(Oids.encryptedData)) {
                    //  Decrypt.
                    EncryptedDataInternal content =
                        (EncryptedDataInternal)aBag.getContent();
                    // The contents must be fully decoded before their algorithm parameters can be
                    // read below.
                    content.decodeFully();
                    
                    //  Setup for deriving keys/IVs.
                    PBEParameterSpec parms = (PBEParameterSpec)
                        content.getContentEncryptionAlgorithm().getAlgorithmParameters().getParameterSpec(
                            (pbeParameterSpecClass == null) ? (pbeParameterSpecClass = classForName("javax.crypto.spec.PBEParameterSpec")) : pbeParameterSpecClass);
                    //  The PKCS#12 PBE algorithms derive with SHA-1, whatever the MAC's digest.
                    kd = new Pkcs12KeyDerivation(password, parms, Providers.getDigest(Oids.sha1));
                    
                    //  Derive the key.
                    key = kd.deriveKey(content.getContentEncryptionAlgorithm().getAlgorithmOID());

                    //  Set the session key.
                    content.setSessionKey(key,
                                          kd.deriveParameters(key.getAlgorithm()));
                    
                    derData = content;
                }
                else if (type.equals(Oids.envelopedData))
                    throw new Pkcs12Exception("Public-key integrity mode is not"
                                              + " supported.");
                else
                    throw new Pkcs12Exception("Invalid AuthenticatedSafe found.");

                //  Decode the bags.
                SafeContents toProcess = new SafeContents();
                toProcess.decode(derData.getByteArray());
                // The password is passed on so that bags needing it can be read as well.
                toProcess.loadBags(password);

                //  Process the bags.
                keys.addAll(toProcess.keys);
                certs.addAll(toProcess.certs);
                // Secret bags are kept as chains; getIdentities, getMatchingCertificateChain and
                // getUserCertificates cast every entry to CertificateCollection, so each secret
                // must be one.
                chains.addAll(toProcess.secrets);
                crls.addAll(toProcess.crls);
            }
        }
        catch (CoderException e) {
            // Each checked failure is rethrown as Pkcs12Exception with a log category, so callers
            // handle one exception type.
            throw new Pkcs12Exception( CsiLogCategory.INTERNAL_ERROR,
                                      "Unexpected CoderException.", e);
        }
        catch (IOException e) {
            throw new Pkcs12Exception( CsiLogCategory.INTERNAL_ERROR,
                                      "Unexpected I/O Exception.", e);
        }
        catch (NoSuchAlgorithmException e) {
            throw new Pkcs12Exception( CsiLogCategory.UNEXPECTED_ERROR,
                                      "Unexpected NoSuchAlgorithmException.", e);
        }
        catch (InvalidParameterSpecException e) {
            throw new Pkcs12Exception( CsiLogCategory.INTERNAL_ERROR,
                                      "Unexpected InvalidParameterSpecException.", e);
        }
        catch (InvalidKeyException e) {
            throw new Pkcs12Exception( CsiLogCategory.INTERNAL_ERROR,
                                      "Unexpected InvalidKeyException.", e);
        }
        
        //  Done!
        return;
    }
    
    /***************************************************************************/
    /**
     * Imports the certificates, secrets and CRLs held in the unencrypted
     * contents of the PKCS#12, without a password.
     * 
     * @param in an input stream that contains the PKCS#12
     * 
     * @throws Pkcs12Exception if something went wrong
     **/
    /***************************************************************************/
    private void load(InputStream in) throws Pkcs12Exception {
        //  Make sure there is an InputStream to process.
        if (in == null)
            throw new IllegalArgumentException("Pkcs12Importer.load(InputStream)"
                                               +" - InputStream is null.");
                                                             

        try {
            //  Decode the entire Pkcs12 structure.
            Pfx pfx = new Pfx();
            pfx.decode(in);
            pfx.decodeFully();
            in.close();
            
            //  Parse each of the SafeContents in the AuthenticatedSafes
            //  sequence.
            certs = new ArrayList();
            keys = new ArrayList();
            chains = new ArrayList();
            crls = new ArrayList();
            Iterator bags = pfx.getAuthenticatedSafe().iterator();
            while (bags.hasNext()) {
                ContentInfo aBag = (ContentInfo)bags.next();
                Oid type = aBag.getContentType();

                //  Get the data.
                Content derData = null;
                if (type.equals(Oids.data)) {
                    derData = aBag.getContent();

                    SafeContents toProcess = new SafeContents();
                    toProcess.decode(derData.getByteArray());
                    // Only certificate, secret and CRL bags are requested, so no key bag is read
                    // without a password.
                    toProcess.loadBagsOfType(Oids.certBag,null);
                    toProcess.loadBagsOfType(Oids.secretBag,null);
                    toProcess.loadBagsOfType(Oids.crlBag,null);
                    
                    //  Process the bags.
                    keys.addAll(toProcess.keys);
                    certs.addAll(toProcess.certs);
                    chains.addAll(toProcess.secrets);
                    crls.addAll(toProcess.crls);
                }
                //  Cannot handle encrypted data in this method, since there is
                //  no access to the user password
                else if (type.equals(Oids.encryptedData) || type.equals(Oids.envelopedData)) {
                    // Encrypted and enveloped safes are skipped without error, so certificates and
                    // CRLs stored inside them are absent from a password-less import.
                    continue;
                }
                else
                    throw new Pkcs12Exception("Invalid AuthenticatedSafe found.");
            }
        }
        catch (CoderException e) {
            throw new Pkcs12Exception("Unexpected CoderException.", e);
        }
        catch (IOException e) {
            throw new Pkcs12Exception("Unexpected I/O Exception.", e);
        }
        catch (Exception e) {
            throw new Pkcs12Exception(CsiLogCategory.UNEXPECTED_ERROR,
                                      "Unexpected Exception: " + e.toString(), e);
        }
    }

    /***************************************************************************/
    /**
     * Returns a collection of all user identities in this PKCS#12. Each entry
     * pairs a user certificate with its private key and, where found, its
     * issuer certificates.
     * 
     * @throws Pkcs12Exception if the key material was not imported
     **/
    /***************************************************************************/
    public Collection getIdentities() throws Pkcs12Exception {
        //  Make sure the full import was performed.
        if (noKeyMaterial)
            throw new Pkcs12Exception("Invalid use of importer: key material not"
                                      + " imported by this instance.");
        
        Collection chainlist = new ArrayList();
        
        // for each user certificate
        Iterator certstor = certs.iterator();
        // Each certificate is tried against every key. The break below takes the first key that
        // accepts it, so each certificate yields at most one identity, and a certificate that
        // matches no key, such as an issuer certificate, yields none.
        while(certstor.hasNext()) {
            CsiCertificate ucert = (CsiCertificate)certstor.next();
            // find each private key
            Iterator keystor = keys.iterator();
            while(keystor.hasNext()) {
                // for each private key
                PrivateKey key = (PrivateKey)keystor.next();
                
                // build a chain with this private key and this
                // certificate in the chain
                CertificateChain chain = new CertificateChain(key);
                // if this user cert doesn't belong to this key,
                // move on to the next key and try again
                if(chain.addUserCertificate(ucert) == false) {
                    continue;
                }
                
                // if we have a chain for this user, add it.
                if(!chains.isEmpty()) {
                    chain.setIssuerChain(getMatchingCertificateChain(ucert));
                }
                // if this identity did not come with a chain
                // we still need to put the identity on the list.
                // so we're going to try resolving this identity with
                // whatever intermediate certificates we found.
                else {
                    CertificateCollection all = new CertificateCollection();
                    // All loose certificates are searched, including the user certificate itself
                    // and those of other identities.
                    Object[] data = certs.toArray();
                    for (int i = 0; i < data.length; i++)
                        all.addCertificate((CsiCertificate)data[i]);
                    
                    //  Get the issuer certificate.
                    CsiCertificate issuer=all.getIssuerCertificate(ucert);
                    
                    //  Add the chain.
                    if(issuer != null) {
                        CertificateCollection coll = new CertificateCollection();
                        
                        //  Loop through the issuers until all the intermediates
                        //  are extracted.
                        do {
                            coll.addCertificate(issuer);
                            issuer = all.getIssuerCertificate(issuer);
                        } while (issuer != null);
                        
                        //  Add the chain to the identity.
                        chain.setIssuerChain(coll);
                    }
                }
                
                //  Got one.
                chainlist.add(chain);
                
                //  Next!
                break;
            }
        }
        
        return chainlist;
    }

    /***************************************************************************/
    /**
     * Returns the user certificates from the chains of the PKCS#12, or all of
     * its certificates if the chains hold no user certificates.
     * 
     * @return a collection of certificates from the PKCS#12
     **/
    /***************************************************************************/
    public CertificateCollection getCertificates() {
        CertificateCollection result = getUserCertificates();
        // User certificates come only from the chains; when none are found, every imported
        // certificate is returned instead.
        if(result.isEmpty()) {
            Iterator c = certs.iterator();
            while(c.hasNext()) {
                result.addCertificate((CsiCertificate)c.next());
            }
        }
        return result;
    }
    
    /***************************************************************************/
    /**
     * Returns the chain matching a certificate in this PKCS#12 object. If there
     * are no chains at all, or no chains match the certificate, a null pointer
     * is returned.
     * 
     * @param cert the certificate to match a chain
     * @return a CertificateCollection if any matches are found, null otherwise
     **/
    /***************************************************************************/
    public CertificateCollection getMatchingCertificateChain(CsiCertificate cert) {
        Iterator chainstor = chains.iterator();
        while(chainstor.hasNext()) {
            CertificateCollection coll = 
                ((CertificateCollection)chainstor.next());
            
            // A chain matches when it holds the issuer of the given certificate; the first
            // matching chain is returned.
            if(coll.getIssuerCertificate(cert) != null) {
               return coll;   
            }
        }
        //  Not found.
        return null;
    }

    /***************************************************************************/
    /**
     * Helper method that returns the user certificates from the PKCS#12 object.
     * 
     * @return all the user certificates from the chains in the PKCS#12
     **/
    /***************************************************************************/
    private CertificateCollection getUserCertificates() {
        CertificateCollection result = new CertificateCollection();
        
        Iterator chainiter = chains.iterator();
        while(chainiter.hasNext()) {
            CertificateCollection coll = 
                ((CertificateCollection)chainiter.next());
            
            Iterator collstor = coll.iterator();
            while(collstor.hasNext()) {
                CsiCertificate cert = ((CsiCertificate)collstor.next());
                // Only certificates whose basic constraints report -1 are counted as user
                // certificates.
                if(cert.getBasicConstraints() == -1) {
                    result.addCertificate(cert);
                }
            }
        }
        
        return result;
    }

    
    /***************************************************************************/
    /**
     * Derives a password from the ABN and the PIC.
     * The algorithm is as follows:
     *  1   Take the MD5 hash of the ABN.
     *  2   Xor the hash against the PIC bytes to get B.
     *  3   Concatenate the PIC with B and turn each byte into a char.
     *  
     * @param abn       the entity's ABN
     * @param pic       the entity's PIC (password)
     *  
     * @return a string holding one char for each byte of the password
     * @throws Pkcs12Exception if the UTF-8 encoding is not available
     */
    /***************************************************************************/
    public static String getPasswordFromAbnPic(String abn, String pic)
        throws Pkcs12Exception {
        try {
            byte[] abnBytes = abn.getBytes("UTF-8");
            // The bytes are UTF-8, so a non-ASCII PIC character adds more than one byte and more
            // than one char to the result.
            byte[] picBytes = pic.getBytes("UTF-8");

            //  Hash the ABN.
            byte[] hash = Providers.getDigest(Oids.md5).digest(abnBytes);
               
            //  Xor that against the PIC.
            BigInteger h = new BigInteger(hash);
            // An empty PIC gives a zero-length array, which this BigInteger constructor rejects
            // with NumberFormatException; a null ABN or PIC fails before this.
            BigInteger a = new BigInteger(picBytes);
            a = a.xor(h);
            
            //  Output B.
            ByteArray b = new ByteArray(a.toByteArray());

            //  Concatenate PIC with B.
            ByteArray total = new ByteArray(picBytes);
            // The password is the PIC bytes followed by B, so its length depends on the PIC length
            // and on B's minimal length.
            total.append(b);
            
            //  Output as a string.
            return convertToCharString(total);
        }
        catch (UnsupportedEncodingException e) {
            throw new Pkcs12Exception("UTF-8 encoding not available.", e);
        }
    }
    
    /***************************************************************************/
    /**
     * Converts an array of bytes to a string, one char for each byte.
     *
     * @param bytes a ByteArray of bytes
     *
     * @return the resulting string
     */
    /***************************************************************************/
    private static String convertToCharString(ByteArray bytes) {
        char[] text = new char[bytes.length()];
        for (int i = 0; i < text.length; i++)
            text[i] = (char)bytes.byteAt(i);

        // Each byte becomes one char, so the result holds one char for each password byte.
        return new String(text);
    }

    /**
     * Cached Class for PBEParameterSpec, filled on first use in load. Two threads filling it at
     * once would each store the same Class.
     */
    static Class pbeParameterSpecClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, keeping the ClassNotFoundException as
     * its cause.
     */
    static Class classForName(String className) {
        try { return Class.forName(className); } catch (ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); }
    }
}
