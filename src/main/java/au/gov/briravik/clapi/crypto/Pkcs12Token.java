package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.symmetriccipher.SymmetricKeyFactory;
import au.gov.briravik.clapi.pkcs12.Pkcs12Importer;
import au.gov.briravik.clapi.pkcs12.CertificateChain;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.AbstractSettings;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Defines a token store based on PKCS #12 files.
 */
final class Pkcs12Token extends au.gov.briravik.clapi.crypto.AbstractTokenStore {

	//
	// Static Fields
	//
	private static Pkcs12Token instance = null;

	//
	// Fields
	//
	public File directory = null;

	private Collection p12Files = null;
	private CertificateCollection certificates = null;
	private CertificateCollection userCertificates = null;


	//
	// Fields (instances, etc.)
	//
	private final Object lock = new Object();


	/**
	 * Acquires the single instance of this class, creating it if needed.
	 */
	static synchronized Pkcs12Token getInstance() throws au.gov.briravik.clapi.crypto.TokenStoreException {

		if (instance == null) {
			final Pkcs12Token token = new Pkcs12Token(null);
			instance = token;
		}

		return instance;
	}


    //
    // Construction
    //

	/**
	 * Create an instance of this class.
	 *
	 * pkcs12Directory is the directory on the local system where PKCS #12 files are located. If pkcs12Directory
	 * is null it comes from preferences.
	 * @param pkcs12Directory
	 */
	private Pkcs12Token(File pkcs12Directory) {
		directory = null;
		p12Files = null;
		certificates = null;
		userCertificates = null;
		p12Files = new Vector();

		certificates = new CertificateCollection();
		userCertificates = new CertificateCollection();

		load(pkcs12Directory);
	}

	CertificateStoreType getStoreType() {
		return CertificateStoreType.PKCS12_STORE;
	}


	void logout() {

		// Nothing to do here.
		if (CsiPreferences.getInstance().isDebugMode()) {
			Logs.log(
                    CsiLogCategory.INFO,
                    "Invalid attempt to call Pkcs12Token.secureToken(): this method is intentionally not implemented.");
		}
		return;

	} // end: logout() method


	CertificateCollection getCertificates() throws au.gov.briravik.clapi.crypto.TokenStoreException {

        return this.userCertificates;
	}


    CertificateCollection getCertificateChain(CsiCertificate leafCert)
            throws au.gov.briravik.clapi.crypto.TokenStoreException {

        // Without a cache the chain is just the certificate itself
        if (this.certificates == null) {
            return new CertificateCollection(leafCert);
        }

        return this.certificates.getCertificateChain(leafCert);
    }


	void refreshCache() {
		// Just force a full reload
		load((File) null);
	}

	/**
	 * Loads the details of the specified content into the cache
	 */
	void load(File pkcs12Directory) {

		// If they didn't specify a directory of PKCS #12 card files then
		// we got it from the preferences.
		if (pkcs12Directory == null) {

			// Get the current preference value
			AbstractSettings prefs = CsiPreferences.getInstance();

			pkcs12Directory = new File(prefs.getPkcs12StoreLocation());
			if (pkcs12Directory == null) {
				Logs.log(
                        CsiLogCategory.INFO,
                        "Invalid PKCS #12 location in preferences (null): Pkcs12Token.refreshCache()");
				return;
			}
		}

		// Verify we have a valid location where we can get PKCS #12 card files
		if (pkcs12Directory.isDirectory() == false) {
			Logs.log(
                    CsiLogCategory.ERROR,
                    "Invalid PKCS #12 location in preferences ("
					+ pkcs12Directory.getAbsolutePath() + ") not a directory: "
					+ "Pkcs12Token.setupToken()");
			return;
		}

		// Save the directory we will be scanning from this point on
		directory = pkcs12Directory;
		synchronized (lock) {

			// Reset the caches.
			certificates = null;
			certificates = new CertificateCollection();
			userCertificates = null;
			userCertificates = new CertificateCollection();

			// Get a list of all the PKCS #12 files in the directory provided
			scanP12Files();

			// Scan the list of files for certificate details and place in cache
			Iterator iterator = p12Files.iterator();
			CertificateCollection certs = null;
			CsiCertificate newCert = null;
			File p12File = null;
			Pkcs12Importer provider = null;

			while (iterator.hasNext()) {
				p12File = (File) iterator.next();
				try {
					provider = new Pkcs12Importer(new FileInputStream(p12File));
					certs = provider.getCertificates();
				} catch (Exception e) {
					Logs.log(
                            CsiLogCategory.INFO,
                            "Exception caught and intentionally ignored when attempting to parse a PKCS #12 file ("
									+ p12File + ") in method Pkcs12Token.refresh()",
							e);
					continue;
				}
				for (Iterator iter = certs.iterator(); iter.hasNext();) {
					newCert = new CsiCertificate((CsiCertificate) iter.next(), this.getStoreType(), p12File
							.getAbsolutePath());
					certificates.addCertificate(newCert);
					if (newCert.isUserCertificate()) {
						userCertificates.addCertificate(newCert);
					}
				}
				certs = null;
				provider = null;
			}
		} // end: synchronized block
		return;
	} // end: load method

	ByteArray signDigest(CsiCertificate signerCertificate, DigestOid digestOid, ByteArray digestBytes, boolean nonRepudiation)
			throws UserCancelledSignatureException, TokenStoreException {

		synchronized (lock) {
			if (CsiPreferences.getInstance().isDebugMode()) {
				if (signerCertificate == null) {
					throw new IllegalArgumentException("null function argument: signerCertificate");
				}
				if (digestOid == null) {
					throw new IllegalArgumentException("null function argument: digestOid");
				}
				if (digestBytes == null) {
					throw new IllegalArgumentException("null function argument: digestBytes");
				}
			}
			if (digestBytes.getLength() < 1) {
				throw new IllegalArgumentException("Invalid digest length: length = " + digestBytes.getLength());
			}

			if (nonRepudiation) {
				if (signerCertificate.canDoNonRepudiationSigning() == false) {
					throw new IllegalArgumentException(
							"CsiCertificate usage does not permit non repudiation signing.");
				}
			} else {
				if (signerCertificate.canDoAuthenticationSigning() == false) {
					throw new IllegalArgumentException(
							"CsiCertificate usage does not permit authentication signing.");
				}
			}
			if (digestOid.equals(Oids.sha1) == false && digestOid.equals(Oids.sha256) == false && digestOid.equals(Oids.md5) == false) {
				throw new IllegalArgumentException("Digest Oid not supported: oid name = "
						+ Oids.getJCAMapping(digestOid));
			}

			ByteArray formattedBlock = null;
			ByteArray signResultBytes = null;
			Key privateKey = null;
			try {
				if (nonRepudiation) {
					privateKey = getPrivateKey(signerCertificate, PasswordPurpose.nonRepudiationPurpose);
				} else // authentication signing
				{
					privateKey = getPrivateKey(signerCertificate, PasswordPurpose.authenticationPurpose);
				}
			} catch (PasswordException pe) {
				privateKey = null;
				throw new UserCancelledSignatureException("Operation cancelled at password entry after " + pe.code
						+ " invalid password attempts.", pe.code);
			}
			if (privateKey instanceof RSAPrivateKey) {
				if (signerCertificate.getPublicKey().getAlgorithm().equalsIgnoreCase("RSA") == false) {
					privateKey = null;
					Logs
							.log(
                                    CsiLogCategory.WARNING,
                                    "Private key retrieved from PKCS #12 store does not match public key contained in certificate (RSA): Pkcs12Token.wrapDigest()");
					throw new TokenStoreException("Private key does not match public key in the specified certificate.");
				}
				CsiRsaPrivateKey cpk;
				if (privateKey instanceof CsiRsaPrivateKey) {
					cpk = (CsiRsaPrivateKey) privateKey;
				} else {
					RSAPublicKey publicKey = (RSAPublicKey) signerCertificate.getPublicKey();
					cpk = new CsiRsaPrivateKey(publicKey.getModulus(), publicKey.getPublicExponent(),
							((RSAPrivateKey) privateKey).getPrivateExponent());
				}
				signResultBytes = signRsa(cpk, digestOid, digestBytes);

			} else if (privateKey instanceof DSAPrivateKey) // DSA Key
			{
				if (signerCertificate.getPublicKey().getAlgorithm().equalsIgnoreCase("DSA") == false) {
					privateKey = null;
					Logs
							.log(
                                    CsiLogCategory.WARNING,
                                    "Private key retrieved from PKCS #12 store does not match public key contained in certificate (DSA): Pkcs12Token.wrapDigest()");
					throw new TokenStoreException("Private key does not match public key in the specified certificate.");
				}
				DSAPrivateKey dsaKey = (DSAPrivateKey) privateKey;
				signResultBytes = signDsa(dsaKey, digestOid, digestBytes);
			} else {
				privateKey = null;
				Logs.log(CsiLogCategory.INFO,
						"Private key not supported - must be either RSA or DSA: Pkcs12Token.wrapDigest()");
				throw new TokenStoreException("Private key is not supported: must be either RSA or DSA.");
			}

			formattedBlock = null;

			return signResultBytes;
		} // end: synchronized block
	} // end: signDigest() method


	SecretKey unwrapSecretKey(CsiCertificate encrypterCertificate, String secretKeyAlgOid, ByteArray wrappedBytes)
			throws UserCancelledCipherException, UnsupportedAlgorithmException, InvalidKeyException, TokenStoreException {

		synchronized (lock) {
			if (CsiPreferences.getInstance().isDebugMode()) {
				if (encrypterCertificate == null) {
					throw new IllegalArgumentException("null function argument: encrypterCertificate");
				}
				if (secretKeyAlgOid == null) {
					throw new IllegalArgumentException("null function argument: secretKeyAlgOid");
				}
				if (wrappedBytes == null) {
					throw new IllegalArgumentException("null function argument: wrappedBytes");
				}
			}
			if (wrappedBytes.getLength() < 1) {
				throw new IllegalArgumentException("Invalid wrapped key length: length = " + wrappedBytes.getLength());
			}
			if (encrypterCertificate.canDoEncryption() == false) {
				throw new IllegalArgumentException("CsiCertificate usage does not permit unwraping.");
			}

			// Get the decrypt key
			Key privateKey = null;
			try {
				// Any AES variant is treated as plain AES.
				if (secretKeyAlgOid.startsWith("AES")) {
					secretKeyAlgOid = "AES";
				}
				privateKey = getPrivateKey(encrypterCertificate, PasswordPurpose.decryptionPurpose);
			} catch (PasswordException pe) {
				privateKey = null;
				throw new UserCancelledCipherException("User cancelled password entry after " + pe.code
						+ " invalid attempts when requesting the private key for key unwrap.", pe.code);
			}
			Providers.requireRsa(privateKey);
			SecretKey secretKey = null;

			if (privateKey instanceof RSAPrivateKey) {
				try {
					secretKey = unwrapRsa((RSAPrivateKey) privateKey, encrypterCertificate, wrappedBytes.toBytes(), secretKeyAlgOid);
				} catch (InvalidKeyException e) {
					Logs.log(
                            CsiLogCategory.ERROR,
                            "Exception caught when attempting to unwrap woth RSA in Pkcs12Token.unwrapSecretKey()", e);
					throw e;
				}
			} else {
				privateKey = null;
				throw new TokenStoreException(CsiLogCategory.INFO, "Private decryption key is not supported: must be RSA.");
			}

			// Clean up
			privateKey = null;

			return secretKey;
		} // end: synchronized block

	} // end: unwrapSecretKey() method


	//
	// Private methods
	//

	/**
	 * Gets all PKCS #12 files in the directory provided
	 *
	 */
	private void scanP12Files() {

		p12Files.clear();
		if (directory == null || directory.isDirectory() == false) {
			Logs
					.log(
                            CsiLogCategory.INFO,
                            "Invalid m_pkcs12Dir value when calling Pkcs12Token.setupP12Files() - either null or not a directory");
		} else {
			String fileExtension = ".p12";
			String fileExtensionUc = ".P12";

			String[] pkcs12Files = directory.list();
			for (int i = 0; i < pkcs12Files.length; i++) {
				if (pkcs12Files[i].endsWith(fileExtension) || pkcs12Files[i].endsWith(fileExtensionUc)) {
					p12Files.add(new File(directory, pkcs12Files[i]));
				} else {
					Logs.log(
                            CsiLogCategory.INFO,
                            "Skipping filtered out PKCS #12 store file (" + pkcs12Files[i]
									+ "): Pkcs12Token.setupP12Files()");
				}
			}
		}
		return;
	} // end: scanP12Files()


	/**
	 * Gets the private key from the PKCS #12 file that matches the associatedCertificate provided.
	 * @param associatedCertificate - Private key returned is associated with this certificate.
	 * @return Key
	 * @throws PasswordException - If the user cancels or the correct password is not entered after three attempts.
	 */
	private Key getPrivateKey(CsiCertificate associatedCertificate, PasswordPurpose passwordPurpose)
			throws PasswordException {

		// Validate arguments
		if (CsiPreferences.getInstance().isDebugMode()) {
			if (associatedCertificate == null) {
				throw new IllegalArgumentException("null function argument: associatedCertificate");
			}
		}

		// Loop until they enter a valid password or choose cancel
		char[] password = null;
		Key key = null;
		int passwordAttempts = 0;
		while (key == null) {

			// Overwrite the previous password before prompting again.
			if (password != null) {
				for (int i = 0; i < password.length; i++) {
					password[i] = 0;
				}
			}

			// Prompt for the password
			password = PasswordDialog.requestPassword(passwordPurpose, associatedCertificate);
			if (password == null) {
				if (CsiPreferences.getInstance().isDebugMode()) {
					Logs
							.log(
                                    CsiLogCategory.INFO,
                                    "User either selected cancel or did not input a value for password: Pkcs12Token.getKey()");
				}
				throw new PasswordException("User cancelled after "
						+ passwordAttempts + " invalid password attempts.", passwordAttempts);
			}

			// Get the private key from the pkcs12 file
			try {
				key = loadPrivateKey(associatedCertificate, password);
			} catch (TokenStoreException e) {
				Logs.log(
                        CsiLogCategory.INFO, "Failed to get the private key: Pkcs12Token.getKey()",
						e);
				OptionDialogs.showMessage("The supplied password is incorrect.",
						"CSI - Warning", 2);
				passwordAttempts++;
				if (passwordAttempts == 3) {
					throw new PasswordException(
                            "Exceeded maximum attempts to retrieve the private key",
							passwordAttempts);
				}
			}
		}

		// Clear out the password text
		if (password != null) {
			for (int i = 0; i < password.length; i++) {
				password[i] = 0;
			}
		}
		password = null;

		return key;
	} // end: getPrivateKey() method


	/**
	 * Attempts to extract the private key from the PKCS #12 file of the associated certificate.
	 * @param associatedCertificate
	 * @param password
	 * @return Key
	 * @throws TokenStoreException
	 */
	private Key loadPrivateKey(CsiCertificate associatedCertificate, char[] password)
			throws TokenStoreException {

		// Validate function arguments
		if (CsiPreferences.getInstance().isDebugMode()) {
			if (associatedCertificate == null) {
				throw new IllegalArgumentException("null function argument: associatedCertificate");
			}
			if (password == null) {
				throw new IllegalArgumentException("null function argument: password");
			}
			if (password.length < 1) {
				throw new IllegalArgumentException("Invalid password length: length = " + password.length);
			}
		}

		// Extract the private key that matches the associated certificate
		Key key = null;
		CertificateChain certChain = null;
		CsiCertificate thisCert = null;
		String fileName = associatedCertificate.getSubTokenName();
		Collection chains = null;

		try {
			Pkcs12Importer provider = new Pkcs12Importer(fileName, new String(password));
			chains = provider.getIdentities();
		} catch (Exception e) {
			throw new TokenStoreException(CsiLogCategory.WARNING, "Failed to import PKCS#12 file (" + fileName + ").", e);
		}

		for (Iterator iter = chains.iterator(); iter.hasNext();) {
			certChain = (CertificateChain) iter.next();
			thisCert = certChain.getCertificates()[0];
			if (thisCert.equals(associatedCertificate) == true) {
				break; // get out of the for loop with the chain and cert connected
			}
			certChain = null;
			thisCert = null;
		}
		if (thisCert == null) {
			throw new TokenStoreException(CsiLogCategory.WARNING,
					"The associatedCertificate is not contained in the specified PKCS#12 file (" + fileName + ").");
		}
		key = certChain.privateKey;

		return key;
	} // end: loadPrivateKey() method

	/**
	 * Uses the provided RSA private key to create the signature
	 * for the specified digest information using digest description.
	 * @param privateKey - RSA private key
	 * @param digestOid - Oid of the digest, e.g. SHA-1 or MD5
	 * @param digestBytes - digest
	 * @return Signature
	 */
	static ByteArray signRsa(RSAPrivateKey privateKey, DigestOid digestOid, ByteArray digestBytes) {

		// Validate arguments
		if (CsiPreferences.getInstance().isDebugMode()) {
			if (privateKey == null) {
				throw new IllegalArgumentException("null function argument: privateKey");
			}
			if (digestOid == null) {
				throw new IllegalArgumentException("null function argument: digestOid");
			}
			if (digestBytes == null) {
				throw new IllegalArgumentException("null function argument: digestBytes");
			}
			if (digestBytes.getLength() < 1) {
				throw new IllegalArgumentException("Invalid digestBytes length: length = " + digestBytes.getLength());
			}
		}

		// Generate and apply PKCS#1 padded block
		ByteArray pkcs1ForSignature = null;
		BigInteger m = null;
		BigInteger c = null;
		ByteArray signBytes = null;
		int n = RsaUtils.getModulusBytes(privateKey);
		pkcs1ForSignature = Pkcs1.makePKCS1ForSignature(digestOid, digestBytes, n);
		m = new BigInteger(pkcs1ForSignature.getBytes());
		c = RsaUtils.decryptBlinded(privateKey, m);
		signBytes = new ByteArray(RsaUtils.toFixedBytes(c, n));

		return signBytes;
	} // end: signRsa() method


	/**
	 * Uses the provided DSA private key to create the signature
	 * for the specified digest information using digest description.
	 * @param privateKey - DSA private key
	 * @param digestOid - Oid of the digest, e.g. SHA-1 or MD5
	 * @param digestBytes - digest bytes
	 * @return Signature
	 */
	static ByteArray signDsa(DSAPrivateKey privateKey, DigestOid digestOid, ByteArray digestBytes) {

		// Validate arguments
		if (CsiPreferences.getInstance().isDebugMode()) {
			if (privateKey == null) {
				throw new IllegalArgumentException("null function argument: privateKey");
			}
			if (digestOid == null) {
				throw new IllegalArgumentException("null function argument: digestOid");
			}
			if (digestBytes == null) {
				throw new IllegalArgumentException("null function argument: digestBytes");
			}
			if (digestBytes.getLength() < 1) {
				throw new IllegalArgumentException("Invalid digestBytes length: length = " + digestBytes.getLength());
			}
		}
		BigInteger m1 = BigInteger.valueOf(0);
		BigInteger m2 = null;
		BigInteger x = null;
		BigInteger k = null;
		BigInteger p = null;
		BigInteger q = null;
		BigInteger g = null;
		BigInteger r = null;
		BigInteger s = null;
		SecureRandom random = null;
		DSAParams params = null;
		DsaSignatureData signatureData = null;
		random = Providers.getSecureRandom();
		x = privateKey.getX();
		params = privateKey.getParams();
		g = params.getG();
		p = params.getP();
		q = params.getQ();
		m2 = new BigInteger(1, digestBytes.toBytes());
		do {
			int bits = q.bitLength();
			// Pick a random nonce k below q
			do {
				k = new BigInteger(bits, random);
			} while (k.compareTo(q) != -1);

			r = g.modPow(k, p).mod(q);
			s = k.modInverse(q).multiply(m2.add(x.multiply(r))).mod(q);
		} while (r.equals(m1) || s.equals(m1));

		try {
			signatureData = new DsaSignatureData(r, s);
		} catch (SignatureException e) {
			// This shouldn't occur because we have validated r & s but just in case....
			throw new RuntimeException(e.toString());
		}

		return new ByteArray(signatureData.getData());
	}


	/**
	 * Uses the provided RSA private key to decrypt the provided wrapped key and create a new key with the
	 * specified secretKeyAlg.
	 * @param decryptKey - RSA private key
	 * @param cert - certificate supplying the public key parts
	 * @param wrappedKeyBytes - RSA encrypted wrapped secretKeyAlg key
	 * @param secretKeyAlg - Algorithm of the key being unwrapped.
	 * @throws InvalidKeyException
	 * @return SecretKey
	 */
	static SecretKey unwrapRsa(
			RSAPrivateKey decryptKey, CsiCertificate cert,
			byte[] wrappedKeyBytes, String secretKeyAlg)
			throws InvalidKeyException {

		if (CsiPreferences.getInstance().isDebugMode()) {
			if (decryptKey == null) {
				throw new IllegalArgumentException("null function argument: decryptKey");
			}
			if (wrappedKeyBytes == null) {
				throw new IllegalArgumentException("null function argument: wrappedKeyBytes");
			}
			if (wrappedKeyBytes.length < 1) {
				throw new IllegalArgumentException("Invalid wrappedKeyBytes length: length = "
						+ wrappedKeyBytes.length);
			}
			if (secretKeyAlg == null) {
				throw new IllegalArgumentException("null function argument: secretKeyAlg");
			}
			if (secretKeyAlg.length() < 1) {
				throw new IllegalArgumentException("Invalid secretKeyAlg length: length = " + secretKeyAlg.length());
			}
		}
		SecretKey secretKey = null;
		SymmetricKeyFactory factory = null;
		SecretKeySpec keySpec = null;
		byte[] keyBytes = null;
		BigInteger concealedKeyInt = null;
		BigInteger keyInt = null;
		RSAPublicKey publicKey = null;

		concealedKeyInt = new BigInteger(1, wrappedKeyBytes);
		CsiRsaPrivateKey cpk;
		if (decryptKey instanceof CsiRsaPrivateKey) {
			cpk = (CsiRsaPrivateKey) decryptKey;
		} else {
			publicKey = (RSAPublicKey) cert.getPublicKey();
			cpk = new CsiRsaPrivateKey(publicKey.getModulus(), publicKey.getPublicExponent(), decryptKey.getPrivateExponent());
		}
		keyInt = RsaUtils.decryptBlinded(cpk, concealedKeyInt);

		// Remove the padding
		try {
			keyBytes = Pkcs1.extractDataFromPkcs1(keyInt);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e.getMessage());
		}

		// Regenerate the key used to encrypt the content
		keySpec = new SecretKeySpec(keyBytes, secretKeyAlg);
		factory = Providers.newSymmetricKeyFactory(secretKeyAlg);
		try {
			secretKey = factory.generateKey(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e.toString());
		}

		return secretKey;
	} // end: unwrapRsa()

} // end: Pkcs12Token class
