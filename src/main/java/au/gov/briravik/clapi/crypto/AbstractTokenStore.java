package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.common.ByteArray;

import java.security.InvalidKeyException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.crypto.SecretKey;

/**
 * java.security.KeyStore like wrapper for any
 * {@link java.security.cert.Certificate} object.
 */
abstract class AbstractTokenStore {

	private boolean loaded = false;

	private Hashtable cache = null;

	/**
	 * Finds the authentication, non-repudiation and encryption certificates that share the ABN of
	 * the given signer certificate.
	 */
	AbnDscSet getCertificateDscSet(CsiCertificate signerCert)
		throws TokenStoreException
	{
		String abn = "";
		abn = signerCert.getAbn();

		return getAbnDscSet(abn);
	}
	
	/**
	 * Keeps one certificate per capability among those whose ABN equals abn. When several match a
	 * capability, the last one in iteration order wins. A capability with no match stays null in
	 * the set. Certificates with a null ABN never match, and one certificate may fill several
	 * roles.
	 */
	AbnDscSet selectAbnDscSet(String abn, CertificateCollection certs) {
		CsiCertificate authenticationCertificate = null;
		CsiCertificate nonRepudiationCertificate = null;
		CsiCertificate encryptionCertificate = null;
		
		Iterator i = certs.iterator();
		while (i.hasNext()) {
			CsiCertificate c = (CsiCertificate) i.next();
			String certAbn = c.getAbn();
			if (certAbn != null && certAbn.equals(abn) ) {
				if (c.canDoAuthenticationSigning())
					authenticationCertificate = c;
				if (c.canDoNonRepudiationSigning())
					nonRepudiationCertificate = c;
				if (c.canDoEncryption())
					encryptionCertificate = c;
			}
		}
		
		return new AbnDscSet(
				authenticationCertificate, 
				nonRepudiationCertificate, 
				encryptionCertificate);
	}
	
	/**
	 * Goes through getCertificates() on every call, so the set reflects what the subclass holds
	 * right now.
	 */
	AbnDscSet getAbnDscSet(String abn)
			throws TokenStoreException
	{
		CertificateCollection certs = getCertificates();
		return selectAbnDscSet(abn, certs);
	}
	
	/**
	 * Each of these filters returns a new collection, which is empty when no stored certificate
	 * has the capability.
	 */
	CertificateCollection getAuthenticationCertificates() throws TokenStoreException{
		CertificateCollection noCerts = new CertificateCollection();
		for (Iterator i = getCertificates().iterator();i.hasNext();) {
			CsiCertificate c = (CsiCertificate) i.next();
			if (c.canDoAuthenticationSigning())
				noCerts.addCertificate(c);
		}
		return noCerts;
	}
	
	CertificateCollection getNonRepudiationCertificates() throws TokenStoreException{
		CertificateCollection noCerts = new CertificateCollection();
		for (Iterator i = getCertificates().iterator();i.hasNext();) {
			CsiCertificate c = (CsiCertificate) i.next();
			if (c.canDoNonRepudiationSigning())
				noCerts.addCertificate(c);
		}
		return noCerts;
	}
	
	CertificateCollection getEncryptionCertificates() throws TokenStoreException{
		CertificateCollection noCerts = new CertificateCollection();
		for (Iterator i = getCertificates().iterator();i.hasNext();) {
			CsiCertificate c = (CsiCertificate) i.next();
			if (c.canDoEncryption())
				noCerts.addCertificate(c);
		}
		return noCerts;
	}

	void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	/* Method to set the transient properties in the certificate.
	 * Compare the certificates in the store with the certificate provided in the parameter
	 * and copy the store type and sub token name of the matching one.
	 * @param CsiCertificate the certificate to compare.
	 */
	boolean syncStoreDetails(CsiCertificate searchCert) throws TokenStoreException{
		if (searchCert == null) throw new NullPointerException("certificate is null");
		
		boolean match = false;
		
		for (Iterator i = getCertificates().iterator(); i.hasNext();) {
			CsiCertificate c = (CsiCertificate) i.next();
			// Matching uses CsiCertificate.equals. Only the first match's store type and sub-token
			// name are copied. searchCert is left unchanged when false is returned.
			if( c.equals(searchCert)){
				// Sync the transient properties
				match = true;
				searchCert.setStoreType(c.getStoreType());
				searchCert.setSubTokenName(c.getSubTokenName());
				break;
			}
		}
		
		return match;
	}
	
	/**
	 * Tells whether this store holds the given certificate.
	 */
	boolean hasCertificate(CsiCertificate certificate) throws TokenStoreException {
		return getCertificates().contains(certificate);
	}

	abstract CertificateStoreType getStoreType();
	
	abstract void refreshCache() throws TokenStoreException;
	
	/**
	 * Subclasses may reload on every call; Pkcs11Token refreshes its whole cache each time.
	 */
	abstract CertificateCollection getCertificates() throws TokenStoreException;

	/**
	 * Returns the certificate chain of a client.
	 *
	 * @param certificate a valid client certificate contained within this KeyStore object.
	 * @return a CertificateCollection object.
	 * @throws TokenStoreException if there is a problem accessing the certificate store.
	 *
	 */
	CertificateCollection getCertificateChain(CsiCertificate certificate) throws TokenStoreException {
		// The chain is resolved only from certificates this store currently holds.
		CertificateCollection certs = this.getCertificates();
		return certs.getCertificateChain(certificate);
	}

	/**
	 * Signs digest with a private key. Uses the certificate to find the private key within the key store.
	 *
	 * @param certificate a valid certificate contained within this KeyStore object.
	 * @param digestOid Algorithm OID of the digest algorithm
	 * @param digest The digested content
	 * @param detachedSignature whether the calling application wants a detached signature or not.
	 * @return the signature value.
	 * @throws TokenStoreException if there is a problem accessing the certificate store.
	 * @throws UserCancelledSignatureException
	 *
	 */
	abstract ByteArray signDigest(
			CsiCertificate certificate,
			DigestOid digestOid,
			ByteArray digest,
			boolean detachedSignature)
		throws TokenStoreException, UserCancelledSignatureException;

	abstract SecretKey unwrapSecretKey(
			CsiCertificate certificate,
			String secretKeyEncryptionAlgOid,
			ByteArray encryptedKey)
		throws TokenStoreException, InvalidKeyException, UserCancelledCipherException;

	abstract void logout();

}
