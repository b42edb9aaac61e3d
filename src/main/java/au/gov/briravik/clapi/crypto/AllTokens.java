package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;

import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * AllTokens represents all of the certificates currently available in the registered certificate stores. 
 * 
 */

final class AllTokens extends AbstractTokenStore {

	// The singleton instance of this class.
	private static AllTokens instance = null;
	
	// A list of the certificate certificateStores that are considered by this class.
	private List tokens = null;
	
	// true when the AllTokens class should use ABN/DSC grouping. False otherwise.
	private boolean abnGrouping = false;
	
	public CertificateFilter filter = null;
	
	//This indicates which Token's logout method should be used after a certificate is selected
	AbstractTokenStore lastToken = null;
	
	
	/**
	 * Created lazily on first use. resetInstance replaces the instance, so the token list is
	 * rebuilt from the current preferences.
	 */
	static AllTokens getInstance() {
		if( instance == null )
			resetInstance();
		return instance;
	}
	
	
	static synchronized void resetInstance() {
		instance = new AllTokens();
	}
	
  
	/**
	 * Tokens are registered in the order CSI, CAPI, PKCS#11, PKCS#12. That order decides which
	 * token wins in getCertificateChain and findToken. A store that fails to register is logged
	 * and skipped, and the others are still registered.
	 */
	private AllTokens() {
		CsiPreferences pref = CsiPreferences.getInstance();

		tokens = new ArrayList();
		if( pref.isUseCsiStore() )
			this.addToken(CertificateTokenManager.getInstance());

		if( pref.isUseCapiStore() )
			try {
				this.addToken(CapiToken.getInstance());
			} catch (TokenStoreException e) {
				Logs.log(CsiLogCategory.ERROR, "Could not register the CAPI token.", e);
			}
		
		if( pref.isUsePkcs11Store() ) {
			try {
				this.addToken(Pkcs11Token.getInstance());
			} catch (TokenStoreException e) {
				Logs.log(CsiLogCategory.ERROR, "Could not register the PKCS#11 token.", e);
			}
		}
		
		if( pref.isUsePkcs12Store() ) {
			try {
				this.addToken(Pkcs12Token.getInstance());
			} catch (TokenStoreException e2) {
				Logs.log(CsiLogCategory.ERROR, "Could not register the PKCS#12 token.", e2);
			}
		}
	}

	
	/**
	 * Returns the chain of X509 certificates including the userCertificate.
	 */
	CertificateCollection getCertificateChain(CsiCertificate userCertificate)
	{
		if( userCertificate == null )
			throw new IllegalArgumentException("The userCertificate passed to AllTokens.getCertificateChain() cannot be null.");
		
		try {
			CertificateStoreType csType = userCertificate.getStoreType();
			
			Iterator it = tokens.iterator();
			while( it.hasNext() ) {
				AbstractTokenStore store = (AbstractTokenStore)it.next();
				// An unknown-type certificate goes to the first token that holds it. A known type
				// goes to the first token of that type, without checking that it holds the
				// certificate.
				if( csType.equals(CertificateStoreType.UNKNOWN_STORE) && store.hasCertificate(userCertificate) ) {
					return store.getCertificateChain(userCertificate);
				} else if( csType.equals(store.getStoreType()) ) {
					return store.getCertificateChain(userCertificate);
				}
			}
			
		} catch( TokenStoreException e ) {
			Logs.log(CsiLogCategory.WARNING, "AllTokens.getCertificateChain(CsiCertificate): Unexpected TokenException: " + e.getMessage());
			// On a token error the caller still gets a collection holding just the user
			// certificate, rather than null.
			return new CertificateCollection(userCertificate);
		}
		
		// Reached only when no registered token matched.
		return null;
		
	}
	
	

	
	CertificateCollection filterUserCertificates(CertificateCollection certificates) {
		CertificateCollection filteredCertificates = new CertificateCollection();

		for(int i = 0; i < certificates.size(); i ++) {
			CsiCertificate cert = certificates.getCertificate(i);
			if(cert.isUserCertificate()) {
				if(filter == null) {
					filteredCertificates.addCertificate(cert);
				} else {
					// A true result from filterCertificate excludes the certificate.
					if(!filter.filterCertificate(cert)) {
						filteredCertificates.addCertificate(cert);
					}
				}
			}
		}
		
		return filteredCertificates;
	}
	
	
	/**
	 * Returns the user certificates from all registered tokens.
	 */
	CertificateCollection getCertificates() throws TokenStoreException {
		CertificateCollection certificates = new CertificateCollection();
	
		Iterator it = tokens.iterator();
		while( it.hasNext() )
		{
			AbstractTokenStore store = (AbstractTokenStore)it.next();
			certificates.addAll(store.getCertificates());
		}
		
		// Grouping runs before the user-certificate filter, so sets are built from every
		// certificate, including non-user ones.
		if(abnGrouping)
			certificates = groupByAbn(certificates);
		
		certificates = filterUserCertificates(certificates);
		return certificates;
	}


	/**
	 * Select which certificates to show.
	 * @param csi set to true when certificates in the CSI data store should be listed.
	 * @param capi set to true when certificates in the Windows CAPI store should be listed.
	 * @param pkcs11 set to true when certificates in the PKCS#11 token should be listed.
	 * @param pkcs12 set to true when certificates in the PKCS#12 token should be listed.
	 * @return the list of certificates available from the selected token(s).
	 */
	CertificateCollection getCertificatesFromTokens(boolean csi, boolean capi, boolean pkcs11, boolean pkcs12) {
		// Each store is asked directly through its getInstance, not through the registered list,
		// so preferences, addToken and removeToken have no effect here.
		CertificateCollection certificates = new CertificateCollection();
	
		if(csi)
			certificates.addAll(CertificateTokenManager.getInstance().getCertificates());
		
		if(capi)
			try {
				certificates.addAll(CapiToken.getInstance().getCertificates());
			} catch(TokenStoreException e) {
				Logs.log(CsiLogCategory.ERROR, "AllTokens.getCertificates: Unable to access CAPI store.", e);
			}
		
		if(pkcs11)
			try {
				certificates.addAll(Pkcs11Token.getInstance().getCertificates());
			} catch(TokenStoreException e) {
				Logs.log(CsiLogCategory.ERROR, "AllTokens.getCertificates: Unable to access PKCS#11 store.", e);
			}
		
		if(pkcs12)
			try {
				certificates.addAll(Pkcs12Token.getInstance().getCertificates());
			} catch(TokenStoreException e) {
				Logs.log(CsiLogCategory.ERROR, "AllTokens.getCertificates: Unable to access PKCS#12 store.", e);
			}
		
		if(abnGrouping)
			certificates = groupByAbn(certificates);
		
		certificates = filterUserCertificates(certificates);
		return certificates;
	}


	/**
	 * Returns only the certificates that belong to complete ABN/DSC sets.
	 * @return a new list holding the certificates of the ABN/DSC sets.
	 */
	private CertificateCollection groupByAbn(CertificateCollection certificates) {
		CsiCertificate c = null;
		CsiCertificate k1 = null;
		CsiCertificate k2 = null;
		CsiCertificate k3 = null;
		AbnDscSet abnDscSet = null;
		CertificateCollection abnDscCertificates = new CertificateCollection();

		for(int i = 0; i < certificates.size(); i ++) {

			c = certificates.getCertificate(i);

			// Certificates already placed by an earlier set are skipped, so each set is built
			// once. Certificates of broken sets are left out entirely.
			if(!abnDscCertificates.contains(c)) {

				abnDscSet = selectAbnDscSet(c.getAbn(), certificates);
				if(abnDscSet.isBrokenAbnDscSet()) {
					continue;
				} 
				k1 = abnDscSet.getAuthenticationCertificate();
				k2 = abnDscSet.getNonRepudiationCertificate();
				k3 = abnDscSet.getConfidentialityCertificate();

				abnDscCertificates.addCertificate(k1);

				// One certificate may fill several roles but is added once. For example, if k1
				// equals k2 and k3 differs, two certificates are added.
				if(!k2.equals(k1)) {
					abnDscCertificates.addCertificate(k2);
				}

				if(!k3.equals(k1) && !k3.equals(k2)) {
					abnDscCertificates.addCertificate(k3);
				}
			}
		}
		return abnDscCertificates;
	}


	/**
	 * refresh the cache in each TokenStore
	 */
	void refreshCache() throws TokenStoreException {
		Iterator it = tokens.iterator();
		while(it.hasNext()) {
			AbstractTokenStore tokenManager = (AbstractTokenStore)it.next();
			tokenManager.refreshCache();
		}
	}


	/**
	 * Passes the flag to every token and uses it to switch ABN/DSC grouping.
	 */
	void setLoaded(boolean b) {
		Iterator it = tokens.iterator();
		while( it.hasNext() ) {
			AbstractTokenStore store = (AbstractTokenStore)it.next();
			store.setLoaded(b);
		}
	  // ABN/DSC grouping is on only after setLoaded(true).
	  this.abnGrouping = b;
	}


	void addToken(AbstractTokenStore newToken) {
		// The CAPI token is silently not registered off Windows. A token already in the list is
		// not added twice.
		if(newToken instanceof CapiToken && !CsiPreferences.isWindows())
			return;
		if(tokens == null) {
			tokens = new ArrayList();
			tokens.add(newToken);
		} else if(!tokens.contains(newToken)) {
			tokens.add(newToken);
		}
	}


	void removeToken(AbstractTokenStore token) {
		tokens.remove(token);
	}

	
  SecretKey unwrapSecretKey(CsiCertificate cert, String keyAlgorithm, ByteArray encryptedKey) throws TokenStoreException, InvalidKeyException, UserCancelledCipherException {
	  	AbstractTokenStore token = null;
    	SecretKey key = null;
    	token = findToken(cert);
    	// When the certificate comes from a different store type than the token used last, that
    	// token is logged out first. lastToken changes only after the operation returns.
    	if(lastToken != null && !cert.getStoreType().equals(lastToken.getStoreType()))
    		lastToken.logout();
		key = token.unwrapSecretKey(cert, keyAlgorithm, encryptedKey);
		lastToken = token;
		return key;
    }
    
    
    ByteArray signDigest(CsiCertificate certificate, DigestOid digestOid, ByteArray preDigestedContent, boolean pauseNetwork) throws TokenStoreException, UserCancelledSignatureException {
	  	AbstractTokenStore token = null;
    	ByteArray digest = null;
    	token = findToken(certificate);
    	if(lastToken != null && !certificate.getStoreType().equals(lastToken.getStoreType()))
    		lastToken.logout();
		digest = token.signDigest(certificate, digestOid, preDigestedContent, pauseNetwork);
		lastToken = token;
		return digest;
    }
    
    
    /**
     * @throws UnsupportedOperationException in all cases.
     */
    CertificateStoreType getStoreType() {
    	// AllTokens spans several store types, so it has no single type of its own.
    	throw new UnsupportedOperationException("getStoreType is not supported by the AllTokens class.");
    }


	AbstractTokenStore findToken(CsiCertificate cert) throws TokenStoreException {
		AbstractTokenStore store = null;
		CertificateStoreType storeType = cert.getStoreType();
		
		/* If the CertificateStoreType enum has a value that matches each of the
		 * tokens in this context, look for a matching token. */
		if( storeType != null ) {
			// First pass: prefer a token of the certificate's own type that holds it. Otherwise
			// fall back to the first token in list order that holds it.
			Iterator it = tokens.iterator();
			while( it.hasNext() ) {
				AbstractTokenStore tmpStore = (AbstractTokenStore)it.next();
				if( tmpStore.getStoreType() == storeType ) {
					if( tmpStore.hasCertificate(cert) ) {
						return tmpStore;
					}
				}
			}
		}

		/* The CertificateStoreType enum value doesn't match anything in this context.
		 * Perform a brute force search. */
		Iterator it = tokens.iterator();
		while( it.hasNext() ) {
			AbstractTokenStore tmpStore = (AbstractTokenStore)it.next();
			if( tmpStore.hasCertificate(cert) ) {
				store = tmpStore;
				break;
			}
		}
		// Thrown when no registered token holds the certificate.
		if(store == null)
			throw new TokenStoreException("Could not find the associated token.");
		return store;
	}
	
	void logout() {
		Iterator it = tokens.iterator();
		while(it.hasNext()) {
			AbstractTokenStore store = (AbstractTokenStore)it.next();
			store.logout();
		}
	}

	
}
