/*
 * Serves the application's own key store as a token store. It lists key entries as certificates
 * and builds their chains. It signs digests and unwraps secret keys with password-opened private
 * keys, and it imports, re-protects and removes entries. Private keys for signing and unwrapping
 * come through getPrivateKey, which prompts up to three times. It caches keys for authentication
 * and decryption by alias until an expiry taken from the preferences. The cache map is shared
 * state guarded by synchronizing on it. Every operation that rewrites or removes an entry calls
 * forget, so a key cached from the old entry is not returned.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.pkcs12.CertificateChain;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.Utils;
import au.gov.briravik.common.utils.base64.Base64;

import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.swing.JOptionPane;

/**
 * Token store of the CSI's own key store (the csistore file).
 * Private keys are opened with the password asked through the password dialog. Keys opened for
 * authentication signing or decryption are remembered for the password timeout of the preferences.
 */
final class CertificateTokenManager extends AbstractTokenStore {

	// The singleton instance of this class.
	private static CertificateTokenManager instance = null;

	// The key store holding the certificates and keys.
	private final CsiKeyStore store = CsiKeyStore.getInstance();

	// Remembered keys: alias -> Object[] { PrivateKey, Long expiry time }
	private final Map rememberedKeys = new HashMap();


	/**
	 * Lazy singleton; the method is synchronized so that concurrent first calls create only one
	 * instance.
	 */
	static synchronized CertificateTokenManager getInstance() {
		if (instance == null)
			instance = new CertificateTokenManager();
		return instance;
	}


	private CertificateTokenManager() {
	}


	CertificateStoreType getStoreType() {
		return CertificateStoreType.CSI_STORE;
	}


	void refreshCache() {
		store.loadedInstance();
	}


	/**
	 * Returns the certificates of the key entries of the store.
	 */
	CertificateCollection getCertificates() {
		CertificateCollection certificates = new CertificateCollection();
		// Entries with a null or empty chain are skipped. Chain element 0 is the entry's own
		// certificate, and the alias is kept with it.
		for (Iterator i = store.aliases(); i.hasNext();) {
			String alias = (String) i.next();
			X509Certificate[] chain = store.getCertificateChain(alias);
			if (chain != null && chain.length > 0)
				certificates.addCertificate(new CsiCertificate(chain[0], getStoreType(), alias));
		}
		return certificates;
	}


	/**
	 * Returns the chain stored with the certificate's key, in issuing order.
	 */
	CertificateCollection getCertificateChain(CsiCertificate certificate) {
		String alias = store.getAlias(certificate);
		X509Certificate[] chain = (alias == null) ? null : store.getCertificateChain(alias);
		// A certificate that is not in the store, or has no stored chain, yields a collection
		// holding only itself.
		if (chain == null)
			return new CertificateCollection(certificate);

		CertificateCollection certificates = new CertificateCollection();
		for (int i = 0; i < chain.length; i++)
			certificates.addCertificate(new CsiCertificate(chain[i], getStoreType(), alias));
		// Builds the chain through CertificateCollection, starting from the first certificate of
		// the stored array.
		return certificates.getCertificateChain(certificates.getCertificate(0));
	}


	ByteArray signDigest(CsiCertificate certificate, DigestOid digestOid, ByteArray digest, boolean nonRepudiation)
			throws TokenStoreException, UserCancelledSignatureException {
		PrivateKey privateKey = null;
		try {
			// The purpose decides which prompt is shown and whether a cached key may be used.
			privateKey = getPrivateKey(certificate,
					nonRepudiation ? PasswordPurpose.nonRepudiationPurpose : PasswordPurpose.authenticationPurpose);
		} catch (PasswordException pe) {
			// pe.code carries the number of wrong entries. Cancelling after two wrong passwords
			// reports 2.
			throw new UserCancelledSignatureException("Operation cancelled at password entry after " + pe.code
					+ " invalid password attempts.", pe.code);
		}
		return signDigest(privateKey, digestOid, digest, nonRepudiation);
	}


	/**
	 * Signs the digest with a software private key, as the tokens do (PKCS#1 block for RSA).
	 */
	static ByteArray signDigest(PrivateKey privateKey, DigestOid digestOid, ByteArray digest, boolean nonRepudiation)
			throws TokenStoreException {
		// A standard RSA CRT key is copied into a CsiRsaPrivateKey from its eight CRT components
		// before signing. Keys already of that class, and RSA keys without CRT parts, pass through
		// unchanged.
		if (privateKey instanceof RSAPrivateCrtKey && !(privateKey instanceof CsiRsaPrivateKey)) {
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) privateKey;
			privateKey = new CsiRsaPrivateKey(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
					k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
		}
		if (privateKey instanceof RSAPrivateKey)
			return Pkcs12Token.signRsa((RSAPrivateKey) privateKey, digestOid, digest);
		if (privateKey instanceof DSAPrivateKey)
			return Pkcs12Token.signDsa((DSAPrivateKey) privateKey, digestOid, digest);
		// Only RSA and DSA keys reach a signing routine; any other key type ends here.
		throw new TokenStoreException("Private key is not supported: must be either RSA or DSA.");
	}


	SecretKey unwrapSecretKey(CsiCertificate certificate, String secretKeyAlgorithm, ByteArray encryptedKey)
			throws TokenStoreException, InvalidKeyException, UserCancelledCipherException {
		// Any AES variant is treated as plain AES.
		if (secretKeyAlgorithm.startsWith("AES"))
			secretKeyAlgorithm = "AES";

		PrivateKey privateKey = null;
		try {
			privateKey = getPrivateKey(certificate, PasswordPurpose.decryptionPurpose);
		} catch (PasswordException pe) {
			throw new UserCancelledCipherException("User cancelled password entry after " + pe.code
					+ " invalid attempts when requesting the private key for key unwrap.", pe.code);
		}
		// Unwrapping is done only with RSA keys.
		if (!(privateKey instanceof RSAPrivateKey))
			throw new TokenStoreException(CsiLogCategory.INFO, "Private decryption key is not supported: must be RSA.");
		return Pkcs12Token.unwrapRsa((RSAPrivateKey) privateKey, certificate, encryptedKey.toBytes(), secretKeyAlgorithm);
	}


	/**
	 * Forgets the remembered keys.
	 */
	void logout() {
		synchronized (rememberedKeys) {
			rememberedKeys.clear();
		}
	}


	/**
	 * Returns a CertificateChain, with its private key, for each certificate whose key opens with the password.
	 */
	Collection filterCertificates(CertificateCollection certificates, char[] password) throws TokenStoreException {
		// Does not prompt and does not touch the cache. Certificates missing from the store are
		// skipped. A key that fails to open is logged and skipped, so one wrong password does not
		// fail the whole call. Each result pairs the opened key with the certificate's chain.
		Collection chains = new LinkedList();
		for (Iterator i = certificates.iterator(); i.hasNext();) {
			CsiCertificate certificate = (CsiCertificate) i.next();
			String alias = store.getAlias(certificate);
			if (alias == null)
				continue;
			PrivateKey privateKey = null;
			try {
				privateKey = store.getPrivateKey(alias, password);
			} catch (UnrecoverableKeyException e) {
				Logs.log(CsiLogCategory.INFO, "The key of " + certificate.getSubjectDN() + " does not open with the given password.");
			}
			if (privateKey == null)
				continue;
			CertificateChain chain = new CertificateChain(privateKey);
			chain.addChain(getCertificateChain(certificate));
			chains.add(chain);
		}
		return chains;
	}


	/**
	 * Stores the private key and its certificate chain ([0] = user certificate) under the password.
	 */
	void importIdentity(PrivateKey privateKey, X509Certificate[] chain, char[] password) {
		// chain must hold at least one certificate. An existing alias is reused, so importing the
		// same certificate again replaces its entry. A new entry is named by the hex SHA-1
		// fingerprint of chain[0].
		String alias = store.getAlias(chain[0]);
		try {
			if (alias == null)
				alias = Utils.toHex(new CsiCertificate(chain[0]).getFingerprint(Oids.sha1));
			store.setKeyEntry(alias, privateKey, password, chain);
		} catch (CertificateEncodingException e) {
			throw new CsiSecurityError("The certificate could not be encoded for the CSI store.", e);
		} catch (KeyStoreException e) {
			throw new CsiSecurityError("The identity could not be stored in the CSI store.", e);
		}
		// Drops any key cached under this alias, so the replaced entry's key is not returned.
		forget(alias);
	}


	boolean checkPassword(CsiCertificate certificate, char[] password) {
		String alias = store.getAlias(certificate);
		if (alias == null)
			return false;
		try {
			// Returns true only when the entry exists and its key opens with this password;
			// nothing is prompted or cached.
			return store.getPrivateKey(alias, password) != null;
		} catch (UnrecoverableKeyException e) {
			return false;
		}
	}


	void changePassword(CsiCertificate certificate, char[] oldPassword, char[] newPassword, char[] confirmPassword)
			throws PasswordException {
		// The confirmation is checked first, so a mismatch fails before the store is read.
		if (!Arrays.equals(newPassword, confirmPassword))
			throw new PasswordException("The new password and its confirmation do not match.");
		String alias = store.getAlias(certificate);
		if (alias == null)
			throw new PasswordException("The certificate of " + certificate.getSubjectCommonName() + " is not in the CSI store.");
		try {
			PrivateKey privateKey = store.getPrivateKey(alias, oldPassword);
			// Rewrites the entry with the same key and chain, now protected by the new password.
			store.setKeyEntry(alias, privateKey, newPassword, store.getCertificateChain(alias));
		} catch (UnrecoverableKeyException e) {
			throw new PasswordException(CsiLogCategory.INCORRECT_PASSWORD,
					"The password supplied for " + certificate.getSubjectCommonName() + " is incorrect.");
		} catch (KeyStoreException e) {
			throw new PasswordException(CsiLogCategory.ERROR, "The password could not be changed: " + e.getMessage());
		}
		forget(alias);
	}


	void removeCertificate(CsiCertificate certificate) {
		String alias = store.getAlias(certificate);
		if (alias != null) {
			store.removeEntry(alias);
			forget(alias);
		}
	}


	void deleteCertificate(CsiCertificate certificate) throws TokenStoreException {
		// Unlike removeCertificate, which ignores a missing certificate, this reports it as an
		// error.
		if (store.getAlias(certificate) == null)
			throw new TokenStoreException("The certificate is not in the CSI store.");
		removeCertificate(certificate);
	}


	/**
	 * Finds the certificate whose signature value is the given base 64 text.
	 */
	CsiCertificate getCertificateBySignature(String signature) {
		// The decoded bytes are compared byte for byte with each listed certificate's signature.
		// The first match wins, and null is returned if none matches.
		byte[] signatureBytes = Base64.decode(signature).getBytes();
		for (Iterator i = getCertificates().iterator(); i.hasNext();) {
			CsiCertificate certificate = (CsiCertificate) i.next();
			if (Arrays.equals(signatureBytes, certificate.getSignature()))
				return certificate;
		}
		return null;
	}


	/**
	 * Opens the private key of the certificate, asking for the password (at most three attempts).
	 * @throws PasswordException if the user cancels or enters a wrong password three times.
	 */
	private PrivateKey getPrivateKey(CsiCertificate certificate, PasswordPurpose purpose)
			throws PasswordException, TokenStoreException {
		String alias = store.getAlias(certificate);
		if (alias == null)
			throw new TokenStoreException("The certificate is not in the CSI store.");

		// Non-repudiation signing always asks for the password
		boolean remember = purpose != PasswordPurpose.nonRepudiationPurpose;
		// A cached key is returned only if remembering is allowed and its expiry is still ahead.
		// Otherwise any entry is dropped, so a non-repudiation request discards a cached
		// authentication or decryption key for that alias.
		synchronized (rememberedKeys) {
			Object[] remembered = (Object[]) rememberedKeys.get(alias);
			if (remembered != null && remember && System.currentTimeMillis() < ((Long) remembered[1]).longValue())
				return (PrivateKey) remembered[0];
			rememberedKeys.remove(alias);
		}

		PrivateKey privateKey = null;
		int passwordAttempts = 0;
		// A cancelled dialog (null) throws with the count of wrong entries so far, and each wrong
		// password adds one. Two wrong entries then a cancel give code 2, and a third wrong entry
		// throws with code 3.
		while (privateKey == null) {
			char[] password = PasswordDialog.requestPassword(purpose, certificate);
			if (password == null)
				throw new PasswordException("User cancelled after " + passwordAttempts + " invalid password attempts.",
						passwordAttempts);
			try {
				privateKey = store.getPrivateKey(alias, password);
				// A correct password with no key stored escapes the loop as TokenStoreException;
				// only UnrecoverableKeyException is retried.
				if (privateKey == null)
					throw new TokenStoreException("The CSI store holds no private key for the certificate.");
			} catch (UnrecoverableKeyException e) {
				Logs.log(CsiLogCategory.INFO, "Failed to get the private key: CertificateTokenManager.getPrivateKey()", e);
				OptionDialogs.showMessage("The supplied password is incorrect.", "CSI - Warning", JOptionPane.WARNING_MESSAGE);
				passwordAttempts++;
				if (passwordAttempts == 3)
					throw new PasswordException("Exceeded maximum attempts to retrieve the private key", passwordAttempts);
			} finally {
				// The password characters are wiped after every attempt, whether it succeeded or
				// failed.
				Arrays.fill(password, (char) 0);
			}
		}

		// Preference minutes times 60000. For example, 15 minutes gives 900000 ms. A value of zero
		// or less stops the key from being cached.
		long timeout = CsiPreferences.getInstance().getPasswordTimeout() * 60000L;
		if (remember && timeout > 0) {
			synchronized (rememberedKeys) {
				rememberedKeys.put(alias, new Object[] { privateKey, Long.valueOf(System.currentTimeMillis() + timeout) });
			}
		}
		return privateKey;
	}


	private void forget(String alias) {
		// Guarded like every other cache access.
		synchronized (rememberedKeys) {
			rememberedKeys.remove(alias);
		}
	}

}
