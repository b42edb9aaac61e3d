/*
 * Registers a set of cryptographic implementations with the Java Cryptography Architecture under
 * the provider name CSIPROVIDER. The constructor fills the provider's property table with
 * "Type.Name" keys, each mapping an algorithm name to the class that implements it. It also adds
 * "Alg.Alias.Type.Alias" keys that map other names onto those algorithm names. When getInstance is
 * called, the framework reads these entries and creates the class by reflection. addCsiProvider
 * builds one shared instance, adds it to the global Security provider list if no provider of that
 * name is there yet, and then loads the PRNG class. classForName turns a failed class lookup into
 * an unchecked error.
 */
package au.gov.briravik.clapi.crypto.provider;

import au.gov.briravik.clapi.crypto.CsiDsaParameters;
import au.gov.briravik.clapi.crypto.CsiIvParameters;
import au.gov.briravik.clapi.crypto.CsiPbeParameters;
import au.gov.briravik.clapi.crypto.CsiRc2Parameters;
import au.gov.briravik.clapi.crypto.CsiRsaKeyFactory;
import au.gov.briravik.clapi.crypto.DsaWithSha1SignatureSpi;
import au.gov.briravik.clapi.crypto.RsaCipherSpi;
import au.gov.briravik.clapi.crypto.RsaWithMd5SignatureSpi;
import au.gov.briravik.clapi.crypto.RsaWithSha1SignatureSpi;
import au.gov.briravik.clapi.crypto.RsaWithSha256SignatureSpi;
import au.gov.briravik.clapi.crypto.digest.Md5;
import au.gov.briravik.clapi.crypto.digest.Sha1;
import au.gov.briravik.clapi.crypto.DsaKeyFactory;
import au.gov.briravik.clapi.crypto.digest.NullDigest;
import au.gov.briravik.clapi.crypto.digest.Sha256;
import au.gov.briravik.clapi.crypto.keygen.CsiRsaKeyPairGenerator;
import au.gov.briravik.clapi.crypto.keygen.DsaKeyPairGenerator;
import au.gov.briravik.clapi.crypto.mac.HmacMd5;
import au.gov.briravik.clapi.crypto.mac.HmacSha256;
import au.gov.briravik.clapi.crypto.mac.HmacSha1;
import au.gov.briravik.clapi.crypto.prng.CsiSecureRandom;
import au.gov.briravik.clapi.crypto.symmetriccipher.Rc2;
import au.gov.briravik.clapi.crypto.symmetriccipher.Rc2KeyFactory;
import au.gov.briravik.clapi.crypto.symmetriccipher.Rijndael;
import au.gov.briravik.clapi.crypto.symmetriccipher.RijndaelKeyFactory;
import au.gov.briravik.clapi.crypto.symmetriccipher.RijndaelKeyGenerator;
import au.gov.briravik.clapi.crypto.symmetriccipher.TripleDes;
import au.gov.briravik.clapi.crypto.symmetriccipher.TripleDesKeyFactory;
import au.gov.briravik.clapi.crypto.symmetriccipher.TripleDesKeyGenerator;

import java.security.Provider;
import java.security.Security;

public class CsiProvider extends Provider
{

    /**
     * Passed to the Provider constructor as the provider's name. The lookup in addCsiProvider uses
     * the same text as a literal, so both must change together.
     */
    public static final String NAME = "CSIPROVIDER";
    public static final String ALGORITHM_PARAMETERS_NAME_3DES_CBC = "3DES/CBC";
    public static final String ALGORITHM_PARAMETERS_NAME_AES = "AES";
    public static final String ALGORITHM_PARAMETERS_NAME_DSA = "DSA";
    public static final String ALGORITHM_PARAMETERS_NAME_IV = "IV";
    public static final String ALGORITHM_PARAMETERS_NAME_PBE = "PBE";
    public static final String ALGORITHM_PARAMETERS_NAME_RC2 = "RC2";
    public static final String CIPHER_NAME_3DES = "3DES";
    public static final String CIPHER_NAME_AES = "AES";
    public static final String CIPHER_NAME_RC2 = "RC2";
    public static final String CIPHER_NAME_RSA = "RSA";
    public static final String DIGEST_NAME_MD5 = "MD5";
    public static final String DIGEST_NAME_NULL = "Null";
    public static final String DIGEST_NAME_SHA1 = "SHA-1";
    public static final String DIGEST_NAME_SHA256 = "SHA-256";
    public static final String KEY_FACTORY_NAME_DSA = "DSA";
    public static final String KEY_FACTORY_NAME_RSA = "RSA";
    public static final String KEY_GENERATOR_NAME_3DES = "3DES";
    public static final String KEY_GENERATOR_NAME_AES = "AES";
    public static final String KEY_PAIR_GENERATOR_NAME_RSA = "RSA";
    public static final String KEY_PAIR_GENERATOR_NAME_DSA = "DSA";
    public static final String MAC_NAME_HMAC_SHA1 = "HmacSha1";
    public static final String MAC_NAME_HMAC_MD5 = "HmacMd5";
    public static final String SECRET_KEY_FACTORY_NAME_3DES = "3DES";
    public static final String SECRET_KEY_FACTORY_NAME_AES = "AES";
    public static final String SECRET_KEY_FACTORY_NAME_RC2 = "RC2";
    public static final String SECURE_RANDOM_NAME_SHA1_PRNG = "PRNG";
    public static final String SIGNATURE_NAME_RSA_WITH_SHA1 = "RSAwithSHA1";
    public static final String SIGNATURE_NAME_RSA_WITH_SHA256 = "RSAwithSHA256";
    public static final String SIGNATURE_NAME_RSA_WITH_MD5 = "RSAwithMD5";
    public static final String SIGNATURE_NAME_DSA_WITH_SHA1 = "DSAwithSHA1";
    /**
     * Version number passed to the Provider constructor.
     */
    private static final double VERSION = 1.0D;
    private static final String INFO = "Provides functionality for CSI cryptographic support.";
    /**
     * The single instance that addCsiProvider registers. It stays null until the first call and is
     * reused by every later call.
     */
    private static CsiProvider m_csiProvider = null;
	/**
	 * Cache for the PRNG class, filled by addCsiProvider through classForName. Once set, later
	 * registrations skip the class lookup.
	 */
	static Class secureRandomClass;

    public CsiProvider()
    {
        // The Provider superclass stores the name, version and description. Every put below adds
        // an entry to the property table it inherits.
        super(NAME, VERSION, INFO);
        
        // The value is a fully qualified class name that the framework loads by reflection, so a
        // renamed or moved class breaks lookup only at runtime.
        put("Signature.RSAwithSHA1", "au.gov.briravik.clapi.crypto.RsaWithSha1SignatureSpi");
   
        // An alias value must equal the name part of an existing "Signature." key, here
        // RSAwithSHA1. For example, Signature.getInstance("SHA1withRSA", provider) goes through
        // this alias to RsaWithSha1SignatureSpi. If the value named no registered key, a lookup by
        // the alias would find no service.
        put("Alg.Alias.Signature.RSAwithSHA-1", SIGNATURE_NAME_RSA_WITH_SHA1);
        put("Alg.Alias.Signature.SHA1withRSA", SIGNATURE_NAME_RSA_WITH_SHA1);
        put("Alg.Alias.Signature.SHA-1withRSA", SIGNATURE_NAME_RSA_WITH_SHA1);
        put("Alg.Alias.Signature.SHA-1/RSA/PKCS#1", SIGNATURE_NAME_RSA_WITH_SHA1);
        
        // For example, "SHA256withRSA" resolves through the alias key to RSAwithSHA256 and then to
        // RsaWithSha256SignatureSpi.
        put("Signature.RSAwithSHA256", "au.gov.briravik.clapi.crypto.RsaWithSha256SignatureSpi");
        
        put("Alg.Alias.Signature.RSAwithSHA-256", SIGNATURE_NAME_RSA_WITH_SHA256);
        put("Alg.Alias.Signature.SHA256withRSA", SIGNATURE_NAME_RSA_WITH_SHA256);
        put("Alg.Alias.Signature.SHA-256withRSA", SIGNATURE_NAME_RSA_WITH_SHA256);
        put("Alg.Alias.Signature.SHA-256/RSA/PKCS#1", SIGNATURE_NAME_RSA_WITH_SHA256);
        
        put("Signature.RSAwithMD5", "au.gov.briravik.clapi.crypto.RsaWithMd5SignatureSpi"); 
        
        put("Alg.Alias.Signature.MD5withRSA", SIGNATURE_NAME_RSA_WITH_MD5);
        put("Alg.Alias.Signature.MD5/RSA/PKCS#1", SIGNATURE_NAME_RSA_WITH_MD5);
        
        // Registered without any alias, so it is found only by the exact name RSAwithNULL.
        put("Signature.RSAwithNULL", "au.gov.briravik.clapi.crypto.RsaWithNullSignatureSpi");
     
        put("Signature.DSAwithSHA1", "au.gov.briravik.clapi.crypto.DsaWithSha1SignatureSpi"); 
        
        put("Alg.Alias.Signature.DSAwithSHA-1", SIGNATURE_NAME_DSA_WITH_SHA1);
        put("Alg.Alias.Signature.SHA1withDSA", SIGNATURE_NAME_DSA_WITH_SHA1);
        put("Alg.Alias.Signature.SHA-1withDSA", SIGNATURE_NAME_DSA_WITH_SHA1);
              
        // Key factories rebuild key objects from key specs or encodings for the RSA and DSA
        // algorithms registered above.
        put("KeyFactory.RSA", "au.gov.briravik.clapi.crypto.CsiRsaKeyFactory");
        put("KeyFactory.DSA", "au.gov.briravik.clapi.crypto.DsaKeyFactory");
        


		put("Cipher.RSA", "au.gov.briravik.clapi.crypto.RsaCipherSpi");

        put("KeyPairGenerator.RSA", "au.gov.briravik.clapi.crypto.keygen.CsiRsaKeyPairGenerator");
        put("KeyPairGenerator.DSA", "au.gov.briravik.clapi.crypto.keygen.DsaKeyPairGenerator");

        // DESede, 3DES and DES3 each resolve to TripleDES for Cipher, KeyGenerator and
        // SecretKeyFactory alike. Each type keeps its own alias keys, so an alias added for one
        // type does not apply to the others.
        put("Cipher.TripleDES", "au.gov.briravik.clapi.crypto.symmetriccipher.TripleDes");
        
        put("Alg.Alias.Cipher.DESede", "TripleDES");
        put("Alg.Alias.Cipher.3DES", "TripleDES");
        put("Alg.Alias.Cipher.DES3", "TripleDES");
        put("KeyGenerator.TripleDES", "au.gov.briravik.clapi.crypto.symmetriccipher.TripleDesKeyGenerator");
        put("Alg.Alias.KeyGenerator.DESede", "TripleDES");
        put("Alg.Alias.KeyGenerator.3DES", "TripleDES");
        put("Alg.Alias.KeyGenerator.DES3", "TripleDES");
        put("SecretKeyFactory.TripleDES", "au.gov.briravik.clapi.crypto.symmetriccipher.TripleDesKeyFactory");
        put("Alg.Alias.SecretKeyFactory.DESede", "TripleDES");
        put("Alg.Alias.SecretKeyFactory.3DES", "TripleDES");
        put("Alg.Alias.SecretKeyFactory.DES3", "TripleDES");
        
        // Rijndael is an alias of AES for the cipher, the key generator and the secret key
        // factory. Each one points back at the AES name.
        put("Cipher.AES", "au.gov.briravik.clapi.crypto.symmetriccipher.Rijndael");
        put("Alg.Alias.Cipher.Rijndael", "AES");
        
        put("KeyGenerator.AES", "au.gov.briravik.clapi.crypto.symmetriccipher.RijndaelKeyGenerator");
        put("Alg.Alias.KeyGenerator.Rijndael", "AES");
        
        put("SecretKeyFactory.AES", "au.gov.briravik.clapi.crypto.symmetriccipher.RijndaelKeyFactory");
        put("Alg.Alias.SecretKeyFactory.Rijndael", "AES");

        // RC2 has a cipher and a secret key factory but no key generator entry.
        put("Cipher.RC2", "au.gov.briravik.clapi.crypto.symmetriccipher.Rc2");
        put("SecretKeyFactory.RC2", "au.gov.briravik.clapi.crypto.symmetriccipher.Rc2KeyFactory");

        put("MessageDigest.MD5", "au.gov.briravik.clapi.crypto.digest.Md5");
        put("MessageDigest.SHA-1", "au.gov.briravik.clapi.crypto.digest.Sha1");
        // SHA1 and SHA both resolve to SHA-1. SHA256 resolves to SHA-256.
        put("Alg.Alias.MessageDigest.SHA1", "SHA-1");
        put("Alg.Alias.MessageDigest.SHA", "SHA-1");
        put("MessageDigest.SHA-256", "au.gov.briravik.clapi.crypto.digest.Sha256");
        put("Alg.Alias.MessageDigest.SHA256", "SHA-256");
        // Registered with no alias, so only the exact name "Null" reaches NullDigest.
        put("MessageDigest.Null", "au.gov.briravik.clapi.crypto.digest.NullDigest");

        put("SecureRandom.PRNG", "au.gov.briravik.clapi.crypto.prng.CsiSecureRandom");
        // SecureRandom.getInstance("SHA1PRNG", provider) goes through this alias to PRNG and
        // returns the CsiSecureRandom implementation.
        put("Alg.Alias.SecureRandom.SHA1PRNG", "PRNG");


        // The names 3DES/CBC, AES and IV all map to CsiIvParameters. The framework creates a
        // separate instance for each request, so the entries share a class but not state.
        put("AlgorithmParameters.3DES/CBC", "au.gov.briravik.clapi.crypto.CsiIvParameters");
        put("Alg.Alias.AlgorithmParameters.DESede/CBC", ALGORITHM_PARAMETERS_NAME_3DES_CBC);
        put("Alg.Alias.AlgorithmParameters.TripleDES/CBC", ALGORITHM_PARAMETERS_NAME_3DES_CBC);
        put("Alg.Alias.AlgorithmParameters.3DES", ALGORITHM_PARAMETERS_NAME_3DES_CBC);
        put("Alg.Alias.AlgorithmParameters.DES3", ALGORITHM_PARAMETERS_NAME_3DES_CBC);
        put("Alg.Alias.AlgorithmParameters.DESede", ALGORITHM_PARAMETERS_NAME_3DES_CBC);
        put("Alg.Alias.AlgorithmParameters.TripleDES", ALGORITHM_PARAMETERS_NAME_3DES_CBC);

        // AES/CBC and Rijndael/CBC resolve here through the constant, whose value is "AES".
        put("AlgorithmParameters.AES", "au.gov.briravik.clapi.crypto.CsiIvParameters");
        put("Alg.Alias.AlgorithmParameters.Rijndael", ALGORITHM_PARAMETERS_NAME_AES);
        put("Alg.Alias.AlgorithmParameters.AES/CBC", ALGORITHM_PARAMETERS_NAME_AES);  
        put("Alg.Alias.AlgorithmParameters.Rijndael/CBC", ALGORITHM_PARAMETERS_NAME_AES);  
        
        put("AlgorithmParameters.IV", "au.gov.briravik.clapi.crypto.CsiIvParameters");
        
        put("AlgorithmParameters.RC2", "au.gov.briravik.clapi.crypto.CsiRc2Parameters");

        put("AlgorithmParameters.DSA", "au.gov.briravik.clapi.crypto.CsiDsaParameters");
        
        put("AlgorithmParameters.PBE", "au.gov.briravik.clapi.crypto.CsiPbeParameters");

        // The eight aliases below all resolve to HmacSHA1. HmacMD5 and HmacSHA256 have fewer
        // aliases.
        put("Mac.HmacSHA1", "au.gov.briravik.clapi.crypto.mac.HmacSha1");

        put("Alg.Alias.Mac.HmacSHA-1", "HmacSHA1");
        put("Alg.Alias.Mac.HMACwithSHA1", "HmacSHA1");
        put("Alg.Alias.Mac.HMACwithSHA-1", "HmacSHA1");
        put("Alg.Alias.Mac.Hmac/SHA1", "HmacSHA1");
        put("Alg.Alias.Mac.Hmac/SHA-1", "HmacSHA1");
        put("Alg.Alias.Mac.HmacSHA", "HmacSHA1");
        put("Alg.Alias.Mac.HMACwithSHA", "HmacSHA1");
        put("Alg.Alias.Mac.Hmac/SHA", "HmacSHA1");

        put("Mac.HmacMD5", "au.gov.briravik.clapi.crypto.mac.HmacMd5");
        put("Alg.Alias.Mac.HMACwithMD5", "HmacMD5");
        put("Alg.Alias.Mac.Hmac/MD5", "HmacMD5");

        put("Mac.HmacSHA256", "au.gov.briravik.clapi.crypto.mac.HmacSha256");
        put("Alg.Alias.Mac.HMACwithSHA-256", "HmacSHA256");
     }

    /**
     * Installs the provider process-wide. After this call, getInstance lookups that do not name a
     * provider can reach these algorithms, once earlier providers in the list lack them. The null
     * check and the later assignment are not guarded by any lock.
     */
    public static void addCsiProvider()
    {
        	
        // Creates the instance lazily on the first call; every later call reuses it.
        if (m_csiProvider == null)
        {
        	m_csiProvider = new CsiProvider();
        }

        // The check is by name, not by instance. If any provider called CSIPROVIDER is already
        // registered, nothing is added and the PRNG load below is skipped.
        if (Security.getProvider("CSIPROVIDER") == null)
        {
            // Security.addProvider appends to the end of the preference list, so providers that
            // are already registered take priority for algorithms they share.
            Security.addProvider(m_csiProvider);

            // Loads the PRNG class now, so a missing class fails here rather than on first use.
    		Class prngClass;
    		// On the first registration the class is looked up and stored in the static cache;
    		// otherwise the cached Class object is used.
    		if(secureRandomClass == null)
    		{
    			prngClass = (secureRandomClass = classForName("au.gov.briravik.clapi.crypto.prng.CsiSecureRandom"));
    		} else
    		{
    			prngClass = secureRandomClass;
    		}
    		// The returned name is discarded. The class has already been loaded by classForName by
    		// this point.
    		prngClass.getName();
        }
    }
    
    // Does nothing. Just forces the classes to load so that we know the cyphers exist.
    // Did loading so that will get error if missing.
    void hiddenReferenceFunction()
    {
        // Each line calls the no-argument constructor of a class registered above by name. The
        // framework needs that same constructor when it creates an instance from the registered
        // class name. The local variables are never read.
        RsaWithSha256SignatureSpi rsaWithSha256 = new RsaWithSha256SignatureSpi();

        RsaWithSha1SignatureSpi rsaWithSha1 = new RsaWithSha1SignatureSpi();

        RsaWithMd5SignatureSpi rsa = new RsaWithMd5SignatureSpi();
        
        DsaWithSha1SignatureSpi oDsaWithSHA1 = new DsaWithSha1SignatureSpi();

        CsiRsaKeyFactory rsaKeyFactory = new CsiRsaKeyFactory();
        
        DsaKeyFactory dsaKeyFactory = new DsaKeyFactory();

        RsaCipherSpi rsaCipher = new RsaCipherSpi();

        CsiRsaKeyPairGenerator rsaKeyPairGenerator = new CsiRsaKeyPairGenerator();

        DsaKeyPairGenerator dsaKeyPairGenerator = new DsaKeyPairGenerator();

        CsiSecureRandom prngRandom = new CsiSecureRandom();

        TripleDes des3 = new TripleDes();
        
        TripleDesKeyGenerator des3Generator = new TripleDesKeyGenerator();
        
        TripleDesKeyFactory des3KeyFactory = new TripleDesKeyFactory();

        Rijndael rijndael = new Rijndael();
        
        RijndaelKeyGenerator rijndaelGenerator = new RijndaelKeyGenerator();
        
        RijndaelKeyFactory rijndaelKeyFactory = new RijndaelKeyFactory();

        Rc2 rc2 = new Rc2();
        
        Rc2KeyFactory rc2KeyFactory = new Rc2KeyFactory();

        HmacSha1 hmacSha1Mac = new HmacSha1();

        HmacMd5 hmacMd5Mac = new HmacMd5();

        HmacSha256 hmacSha256Mac = new HmacSha256();

        Md5 oMD5Digest = new Md5();
        
        Sha1 oSHA1Digest = new Sha1();

        Sha256 oSHA256 = new Sha256();
        
        NullDigest nullDigest = new NullDigest();
        
        CsiIvParameters ivParameters = new CsiIvParameters();
        
        CsiRc2Parameters rc2Parameters = new CsiRc2Parameters();
        
        CsiDsaParameters dsaParameters = new CsiDsaParameters();
        
        CsiPbeParameters pbeParameters = new CsiPbeParameters();
    }
    
    /**
     * The one-argument Class.forName loads and initialises the named class through the caller's
     * class loader. A ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError that
     * keeps the original exception as its cause, so callers need no throws clause.
     */
    static Class classForName(String className)
	{
		Class returnClass;
		try
		{
			returnClass = Class.forName(className );
		} catch (ClassNotFoundException ex)
		{
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(ex);
		}
		return returnClass;
	}

}
