package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.CsiX509Provider;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.SymmetricCipherOid;
import au.gov.briravik.clapi.crypto.CsiSecurityError;
import au.gov.briravik.clapi.crypto.InvalidConfigurationException;
import au.gov.briravik.clapi.crypto.UnsupportedAlgorithmException;
import au.gov.briravik.clapi.crypto.keygen.KeyPairGeneratorWrapper;
import au.gov.briravik.clapi.crypto.mac.Mac;
import au.gov.briravik.clapi.crypto.provider.CsiProvider;
import au.gov.briravik.clapi.crypto.symmetriccipher.AsymmetricWrapCipher;
import au.gov.briravik.clapi.crypto.symmetriccipher.SymmetricKeyGenerator;
import au.gov.briravik.clapi.crypto.symmetriccipher.SymmetricKeyFactory;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;

/**
 * A utility class that can be used for getting instances of several
 * classes that are are used widely through the CSI and throwing appropriate 
 * configuration-like exceptions when the objects cannot be instantiated due
 * to a security problem.
 *
 */
public class Providers {
    
    /**
     * The CSIProvider name and class can only be changed by recompiling
     * the source code.
     */
    private final static Provider csiProvider = new CsiProvider();
    
    /**
     * The X509 CSI provider that supports both DER and BER certificates.
     */
    private final static Provider csiX509Provider = new CsiX509Provider();
    
    /**
     * This caches the class looked up by name, so only the first provider check loads it through
     * Class.forName.
     */
    static Class cachedClass;
    
    static {
        // The provider check runs before CsiInitialiser.initialise(). If it throws, class
        // initialisation fails, and later uses of this class fail as well.
        checkProvider();
        CsiInitialiser.initialise();
    }
    
    public static void requireRsa(Key key) 
        throws UnsupportedAlgorithmException {
        // The key's algorithm name is compared case-insensitively. A mismatch is logged under
        // CONFIGURATION before the same exception is thrown.
        if (!key.getAlgorithm().equalsIgnoreCase("RSA")) {
            String message = new StringBuffer().append("Attempting to do ").
                      append("public key encryption with an unsupported key ").
                      append("type. The key is an instance of ").
                      append(key.getClass().getName()).toString();
            UnsupportedAlgorithmException bae = 
                        new UnsupportedAlgorithmException(message);
            Logs.log(CsiLogCategory.CONFIGURATION, message, bae);
            throw bae;
        }
    }
    
    public static void requireRsaOrDsa(Key key) 
        throws UnsupportedAlgorithmException {
        // Only RSA or DSA keys pass, compared case-insensitively. Any other algorithm is logged
        // and then thrown.
        if (!key.getAlgorithm().equalsIgnoreCase("RSA") 
                && !key.getAlgorithm().equalsIgnoreCase("DSA")) {
            String message = new StringBuffer().append("Attempting to do ").
                      append("public key signing with an unsupported key ").
                      append("type. The key is an instance of ").
                      append(key.getClass().getName()).toString();
            UnsupportedAlgorithmException bae = 
                        new UnsupportedAlgorithmException(message);
            Logs.log(CsiLogCategory.CONFIGURATION, message, bae);
            throw bae;
        }
    }
    
    public static Provider getCsiProvider() {
        return csiProvider;
    }
    
    /**
     * Throws an <code>InvalidConfigurationException</code> with the 
     * specific details provided.  This is only used when 
     * a problem occurs when attempting to get a specific security algorithm
     * from the CSI provider.
     * @param se The exception.
     * @param offendingString The offending string.
     */
    private static void throwConfigError(GeneralSecurityException se, 
                                          String offendingString) {
        // This method never returns normally, because Logs.log catches everything it meets. So
        // callers reach their return only after a successful lookup, and never return the null
        // they start with.
        String message = new StringBuffer()
                      .append("An error occured while attempting to get")
                      .append(" an instance of the algorithm ")
                      .append(offendingString)
                      .append(" using the CSI provider.  The originating")
                      .append(" error is ").append(se.toString()).append(".")
                                                               .toString();
        Logs.log(CsiLogCategory.CONFIGURATION, message, se);
        throw new InvalidConfigurationException(message);
    }
    
    /**
     * Checks that the CSI provider has not been redefined by a malicious
     * user and registers it if it is missing.
     */
    private static void checkProvider() {
        
        Provider toJudge = null;
        
        // If nothing is registered under this name, the CSI provider is added. Otherwise the
        // registered provider's class must be exactly CsiProvider.
        if ((toJudge  = Security.getProvider("CSIPROVIDER")) == null) {
            
            // The provider is not there so add it...
            CsiProvider.addCsiProvider();
            
        } else {
            
            // If it is there then compare the class of the provider to the
            // the class that is supposed to be in the position.
            Class provideClass = (cachedClass == null ? cachedClass = classForName("au.gov.briravik.clapi.crypto.provider.CsiProvider") : cachedClass);
            
            // If they are different then build an exception...
            if (!toJudge.getClass().equals(provideClass)) {
                // Classes are compared for equality, not with instanceof. A subclass of
                // CsiProvider under this name is rejected, and so is the same class loaded by a
                // different class loader.
                throw new CsiSecurityError("The CSI has detected " 
                                          + "that a security provider has " 
                                          + "been installed that has the " 
                                          + "same name as the CSI provider. "
                                          + "This may indicate that malicious "
                                          + "code is attempting to override " 
                                          + "the integrity of the CSI.");
            }
        }
    }
    
    /**
     * Gets a MessageDigest instance from our implementation, throwing an
     * <code>InvalidConfigurationException</code> if it cannot be created.
     * @param digest The digest algorithm.
     * @return An instance of the algorithm.
     */
    public static MessageDigest getDigest(DigestOid digest) {
        
        MessageDigest md = null;
        
        try {
            md = DigestOid.getInstance(digest).getDigester();
        } catch (GeneralSecurityException se) {
            // The error message names the digest's JCA mapping rather than the OID object.
            throwConfigError(se, Oids.getJCAMapping(digest));
        }
        
        return md;
    }
    
    public static CertificateFactory getX509Factory() {
        CertificateFactory cf = null;
        try {
            // Passing the provider instance rather than a name means this lookup does not depend
            // on the X509 provider being registered with Security.
            cf = CertificateFactory.getInstance("X509", csiX509Provider);
        }
        catch (GeneralSecurityException se) {
            throwConfigError(se, "CsiX509Provider");
        }
        
        return cf;
    }
    
    public static SymmetricKeyFactory newSymmetricKeyFactory(
            String cipherOid) {
        
        SymmetricKeyFactory skf = null;
        
        try {
            skf = new SymmetricKeyFactory(cipherOid);
        }
        catch (GeneralSecurityException se) {
            throwConfigError(se, cipherOid);
        }
        
        return skf;
    }
    
    /**
     * Gets a key factory, using the CSI provider for RSA and DSA keys.
     * @param name the key algorithm.
     * @return the key factory.
     * @throws java.security.NoSuchAlgorithmException
     */
    public static KeyFactory getKeyFactory(String name)
        throws java.security.NoSuchAlgorithmException {
        
        if ("RSA".equalsIgnoreCase(name)) {
            // RSA and DSA key factories always come from the CSI provider. Any other name goes to
            // the first registered provider that supports it.
            return java.security.KeyFactory.getInstance("RSA", csiProvider);
        } else if ("DSA".equalsIgnoreCase(name)) {
            return java.security.KeyFactory.getInstance("DSA", csiProvider);
        }
        
        return java.security.KeyFactory.getInstance(name);
    }

    public static java.security.Signature getRsaSignature(
            DigestOid digestOid) {
        java.security.Signature sig = null;
        
        // The digest's JCA name is joined to the key type. For example, a mapping of "SHA1" gives
        // "SHA1withRSA".
        String s = new StringBuffer().append(
                Oids.getJCAMapping(digestOid)).append("withRSA").toString();
 
            try {
                sig = java.security.Signature.getInstance(s, csiProvider);
            }
            catch(java.security.GeneralSecurityException gse) {
                throwConfigError(gse, s);
            }
            return sig;
        }
    
    public static java.security.Signature getDsaSignature(
            DigestOid digestOid) {
        java.security.Signature sig = null;
        
            String s = new StringBuffer().append(
                Oids.getJCAMapping(digestOid)).append("withDSA").toString();
 
            try {
                sig = java.security.Signature.getInstance(s, csiProvider);
            }
            catch(java.security.GeneralSecurityException gse) {
                throwConfigError(gse, s);
            }
            return sig;
        }
    
    
    public static SecureRandom getSecureRandom() {
        SecureRandom randomNess = null;
        
        try {
            // "PRNG" must be offered by the CSI provider, because no other provider is tried.
            randomNess = SecureRandom.getInstance("PRNG", csiProvider);
        }
        catch (GeneralSecurityException nsae) {
            throwConfigError(nsae, "PRNG");
        }
        return randomNess;
    }
    
    public static AsymmetricWrapCipher getAsymmetricWrapCipher(String cipherOid) {
        
        AsymmetricWrapCipher c = null;
        
        try {
            c = new AsymmetricWrapCipher(cipherOid);
            
        }
        catch(GeneralSecurityException gse) {
            throwConfigError(gse, cipherOid);
        }
        
        return c;
    }
    
    public static Signature getSignature(String name) {
        
        Signature ret = null;
        
        try {
            // The name is passed unchanged to the CSI provider, so it must be an algorithm name
            // that provider knows.
            ret = Signature.getInstance(name, csiProvider);
        }
        catch(GeneralSecurityException gse) {
            throwConfigError(gse, name);
        }
        
        return ret;
    }
    
    public static Mac getMac(String oid) {
        
        Mac m = null;
        
        try {
            m = new Mac(oid);
        
        }
        catch(GeneralSecurityException gse) {
            throwConfigError(gse, oid);
        }
        
        return m;
    }
    
    public static SymmetricKeyGenerator getSymmetricKeyGenerator(
            SymmetricCipherOid oid) {
        
        SymmetricKeyGenerator skg = null;
        try {
            skg = new SymmetricKeyGenerator(oid.getKeyName());
        }
        catch(GeneralSecurityException gse) {
            // The key name is used both to build the generator and to report the failure.
            throwConfigError(gse, oid.getKeyName());
        }
        return skg;
    }
    
    public static AlgorithmParameters getAlgorithmParameters(
            String algorithm) {
        
        AlgorithmParameters parameters = null;
        
        try {
            parameters = 
                AlgorithmParameters.getInstance(algorithm, csiProvider);
        }
        catch (GeneralSecurityException se) {
            throwConfigError(se, algorithm);
        }
        
        return parameters;
        
    }
    
    
    /**
     * Gets a wrapped KeyPairGenerator.
     *
     * @param algorithm the algorithm of the key pair generator.
     * @return the appropriate key pair generator.
     */
    public static KeyPairGeneratorWrapper getKeyPairGenerator(String algorithm) {
        
        // Failures here are not wrapped as configuration errors. They surface from the wrapper's
        // constructor as they are.
        return new KeyPairGeneratorWrapper(algorithm);
            
    }
    
    /**
     * Convenience method to get rid of exceptions associated when using
     * <code>Class.forName</code>.
     * @param className of the class to be retrieved
     * @return the Class retrieved.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe) {
            // ClassNotFoundException becomes an unchecked NoClassDefFoundError with the original
            // kept as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
