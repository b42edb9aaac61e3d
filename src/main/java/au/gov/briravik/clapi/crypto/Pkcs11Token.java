/*
 * Presents PKCS#11 tokens as a certificate store through one shared instance. getInstance loads
 * the native library, rebuilds the module list from the configured store names and rescans every
 * slot. refreshCache tags each certificate it finds with the store type and an encoded
 * module-and-slot reference. signDigest and unwrapSecretKey decode that reference to reach the
 * same slot, wait for the token, open a session, log in if needed, and then call the slot. Work on
 * the certificate cache and on the modules is serialised on the Pkcs11Token class lock.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.OctetString;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.asn1.coders.DerEncoder;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.NativeLibraryLoader;
import au.gov.briravik.common.utils.UtilException;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.cert.CertificateEncodingException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * java.security.KeyStore like wrapper for PKCS#11 tokens.
 */
public final class Pkcs11Token extends AbstractTokenStore {

	/**
	 * Set only after a successful load, so a failed load is tried again by the next
	 * loadNativeLibrary call.
	 */
	private static boolean libraryLoaded = false;

	/**
	 * Created lazily by getInstance and kept for every later call.
	 */
	private static Pkcs11Token instance;

	/**
	 * Replaced with a fresh collection at the start of each refreshCache and returned by
	 * getCertificates.
	 */
	private CertificateCollection certificates = null;

	static
	{
		// A load failure here is only logged, so the class still initialises; getInstance calls
		// loadNativeLibrary again and throws if it still fails.
		try {
			loadNativeLibrary();
		}catch(TokenStoreException tx){
			Logs.log(CsiLogCategory.PKCS11,"Problem occured while loading CSI pkcs#11 library in PKCS11Module.",tx);
		}
		instance = null;
	}
	
	/**
	 * Returns the shared instance of Pkcs11Token, reloading the configured
	 * PKCS#11 modules and refreshing the certificate cache.
	 * @return The instance of Pkcs11Token which may or may not have been
	 * just created.
	 * @throws TokenStoreException Thrown if the certificate cache cannot be refreshed.
	 */
	public static Pkcs11Token getInstance() throws TokenStoreException
	{
		// without the CSINative library the natives of PKCS11Module would fail with an UnsatisfiedLinkError
		loadNativeLibrary();

		// The instance is created once; later calls reuse it but still reload the modules and
		// rescan the tokens.
		synchronized (PKCS11Module.class) {
			if (Pkcs11Token.instance == null) {
				Pkcs11Token.instance = new Pkcs11Token();
			}
		}

		synchronized (Pkcs11Token.class) {
		// The module list is emptied and rebuilt from preferences on every call, so a changed
		// configuration takes effect here.
		PKCS11Module.clearModules();

		CsiPreferences prefs = CsiPreferences.getInstance();
		String[] providers = prefs.getStoreNames();
		if (providers != null) {
			for (int i = 0; i < providers.length; i++) {
				// A library that cannot be loaded is logged and skipped, and the remaining store
				// names are still tried.
				try {
					PKCS11Module.addInstance(providers[i]);
				}catch(PKCS11Exception pkx){
					Logs.log(CsiLogCategory.PKCS11_MODULE,"Pkcs11Token.getInstance(): Unable to get an instance using the library file "+providers[i],pkx);
				}
			}
		}

		// The rescan runs after the modules are rebuilt, because it walks them.
		instance.refreshCache();
		}

		return instance;
	}


	private Pkcs11Token() {
	}

	CertificateStoreType getStoreType() {
		return CertificateStoreType.PKCS11_STORE;
	}

	/**
	 * Load the CSINative library.
	 *
	 */
	private static void loadNativeLibrary() throws TokenStoreException
	{
		if (!libraryLoaded) {
			try {
				// The library name can be overridden with the briravik.pkcs11.library system
				// property, and CSINative is the default.
				String libName = System.getProperty("briravik.pkcs11.library","CSINative");
				NativeLibraryLoader.load(libName);
				libraryLoaded = true;
			}catch(UtilException uex) {
				throw new TokenStoreException(CsiLogCategory.PKCS11,"Pkcs11Token: Unable to load the CSINative.",uex);
			}
		}
	}

	/*
	 * Reloads the certificates of all present tokens in the enabled slots.
	 */
	public void refreshCache() throws TokenStoreException
	{
		synchronized (Pkcs11Token.class) {
		// The old collection is dropped first, so with zero modules the cache ends up empty rather
		// than stale.
		certificates = new CertificateCollection();

		int modCount = PKCS11Module.getNumberOfModules();
		if(modCount==0){
			return;
		}

		for (int i = 0; i < modCount; i++) {
			PKCS11Module module = PKCS11Module.getModule(i);
			int slotCount = module.getNumberOfSlots();
			for (int j = 0; j < slotCount; j++) {
				PKCS11Slot slot = module.getPKCS11Slot(j);

				PKCS11TokenInfo ti = null;

				// A slot whose token info cannot be read, or comes back null, is skipped instead
				// of failing the whole scan.
				try{
					ti = slot.getTokenInfo();
				}catch(PKCS11Exception p11x){
					System.out.println("DBG Pkcs11Token.refreshCache() Caught PKCS11Exception, on PKCS11Slot.getTokenInfo(), exception= "+p11x.getMessage());
					continue;
				}

				if(ti==null){
					continue;
				}

				String storeName = slot.getTokenInfo().getPkcs11Identifier(module.getPKCS11Library());
				CsiPreferences prefs = CsiPreferences.getInstance();
				// Only tokens whose identifier is configured in preferences and which are present
				// contribute certificates.
				boolean use = prefs.isPkcs11LibraryConfigured(storeName);
				if (use) {
					if (slot.tokenPresent()) {
						if(!slot.getSessionOpened())
							slot.openSession();

						// get certificates
						int certCount = slot.getNumberOfCertificates();

						for (int k = 0; k < certCount; k++) {
							ByteArray encoded = slot.getCertificate(k);

							CsiCertificate cert = new CsiCertificate(
									new LightweightCertificate(encoded.getBytes()));
							cert.setStoreType(CertificateStoreType.PKCS11_STORE);
							// encodeStore records the module and slot that hold this certificate;
							// unwrapSecretKey and signDigest decode it to reach the same slot.
							cert.setSubTokenName(slot.encodeStore());

							certificates.addCertificate(cert);

						}
					}
				}
			}
		}
		}
	}

	CertificateCollection getCertificates() throws TokenStoreException
	{
		synchronized(Pkcs11Token.class) {
			// Each call rescans all tokens, so the result reflects tokens inserted or removed
			// since the previous call.
			refreshCache();
			return this.certificates;
		}
	} 

	SecretKey unwrapSecretKey(CsiCertificate certificate,
			String secretKeyEncryptionAlgOid,
			ByteArray encryptedKey)
			throws TokenStoreException, InvalidKeyException, UserCancelledCipherException
	{
		synchronized(Pkcs11Token.class) {
			SecretKey secret = null;
			ByteArray bytToken = null;
			// Any name starting with AES, such as AES128, is reduced to AES for the SecretKeySpec;
			// other names pass through unchanged.
			if (secretKeyEncryptionAlgOid.startsWith("AES")) {
				secretKeyEncryptionAlgOid = "AES";
			}

			byte[] encoded = null;
			try{
				encoded = certificate.getEncoded();
			}catch(CertificateEncodingException cex){
				throw new PKCS11Exception("Encryptor certificate is incorrectly encoded.",cex);
			}

			// ids[0] is the module ID and ids[1] the slot index, as written by encodeStore during
			// refreshCache.
			int[] ids = PKCS11Slot.decodeStore(certificate.getSubTokenName());
			PKCS11Module mod = PKCS11Module.getModuleWithID(ids[0]);
			PKCS11Slot slot = mod.getPKCS11Slot(ids[1]);

			// Polls until the token is present; if the insert dialog is no longer open first, the
			// operation ends as a cancellation.
			if (!slot.tokenPresent()) {
				TokenInsertDialog tid = new TokenInsertDialog();
				while (!slot.tokenPresent()) {
					if(!tid.hasModalDialogOpen()){
						throw new UserCancelledCipherException("Pkcs11Token.unwrapSecretKey() - "+
								"User cancelled InsertTokenDialog");
					}
				}
			}

			if(!slot.getSessionOpened())
				slot.openSession();

			// Each kind of login failure is reported as a cancellation, and the error-code case
			// also carries the count of invalid password attempts.
			if(slot.userLoginRequired()){
				try{
					slot.login(PasswordPurpose.decryptionPurpose,certificate);
				}catch(LoggedCryptoException lcx){
					throw new UserCancelledCipherException(lcx.getMessage());
				}catch (CryptoException cx) {
					throw new UserCancelledCipherException(cx.getMessage());
				}catch(ErrorCodeException ex){
					throw new UserCancelledCipherException(ex.getMessage(),ex.code);
				}
			}

			try{
				bytToken = null;
				// The certificate identifies which private key on the slot performs the RSA PKCS#1
				// v1.5 unwrap.
				bytToken =  slot.unwrapKey(new ByteArray(encoded), encryptedKey,PKCS11Slot.CKM_RSA_PKCS);
			}catch(PKCS11Exception p11x){
				String message = p11x.getMessage();
				String CK_SESSION_CLOSED = "CKR_SESSION_CLOSED";
				String CKR_DEVICE_REMOVED = "CKR_DEVICE_REMOVED";
				// A closed session or a removed device is treated as a cancellation; any other
				// PKCS#11 error is rethrown as is.
				if(message.indexOf(CK_SESSION_CLOSED)!=-1){
					throw new UserCancelledCipherException("Pkcs11Token.unwrapSecretKey() - "+
							p11x.getMessage());
				}else if(message.indexOf(CKR_DEVICE_REMOVED)!=-1){
					throw new UserCancelledCipherException("Pkcs11Token.unwrapSecretKey() - "+
							p11x.getMessage());
				}else{
					throw p11x;
				}
			}
			// The unwrapped bytes become the key material under the normalised algorithm name.
			secret = new SecretKeySpec(bytToken.getBytes(), secretKeyEncryptionAlgOid);
			return secret;
		}
	}

	ByteArray signDigest(CsiCertificate certificate,
			DigestOid digestOid,
			ByteArray digest,
			boolean detachedSignature) throws TokenStoreException, UserCancelledSignatureException
	{
		synchronized(Pkcs11Token.class) {
			ByteArray signature;

			// DER encoded DigestInfo of the digest
			ASN1Sequence di = new ASN1Sequence();
			AlgorithmIdentifier ai = new AlgorithmIdentifier(digestOid, new Null());
			di.addComponent(ai, "id");
			OctetString os = new OctetString(digest);
			di.addComponent(os, "digest");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DerEncoder ec = new DerEncoder(baos);
			try {
				di.accept(ec);
				ec.flush();
			}catch (CoderException ex) {
				throw new PKCS11Exception(CsiLogCategory.PKCS11, "Unexpected CoderException.", ex);
			}catch (IOException iox) {
				throw new PKCS11Exception(CsiLogCategory.PKCS11, "Unexpected IOException.", iox);
			}
			ByteArray signable = new ByteArray(baos.toByteArray());

			byte[] signerCertBytes = null;
			try {
				signerCertBytes = certificate.getEncoded();
			}catch (CertificateEncodingException ce) {
				throw new PKCS11Exception("Invalid signerCertificate encoding.", ce);
			}

			// ids[0] selects the module and ids[1] the slot, as stored by refreshCache through
			// encodeStore.
			int[] ids = PKCS11Slot.decodeStore(certificate.getSubTokenName());
			PKCS11Module mod = PKCS11Module.getModuleWithID(ids[0]);
			PKCS11Slot slot = mod.getPKCS11Slot(ids[1]);

			if (!slot.tokenPresent()) {
				TokenInsertDialog tid = new TokenInsertDialog();
				while (!slot.tokenPresent()) {
					if(!tid.hasModalDialogOpen()){
						throw new UserCancelledSignatureException("Pkcs11Token.wrapDigest() - "+
								"User cancelled InsertTokenDialog");
					}
				}
			}
			if(!slot.getSessionOpened())
				slot.openSession();

			if(slot.userLoginRequired()){
				try{

					// A detached signature logs in for non-repudiation; otherwise the login uses
					// the authentication purpose.
					if(detachedSignature)
						slot.login(PasswordPurpose.nonRepudiationPurpose,certificate);
					else
						slot.login(PasswordPurpose.authenticationPurpose,certificate);
				}catch(LoggedCryptoException lcx){
					throw new UserCancelledSignatureException(lcx.getMessage());
				}catch (CryptoException cx) {
					throw new UserCancelledSignatureException(cx.getMessage());
				}catch(ErrorCodeException ex){
					throw new UserCancelledSignatureException(ex.getMessage(),ex.code);
				}
			}

			signature = null;

			try{
				// The DER DigestInfo, not the raw digest, is signed with the key that matches the
				// signer certificate.
				signature = slot.signData(new ByteArray(signerCertBytes), signable,PKCS11Slot.CKM_RSA_PKCS);
			}catch(PKCS11Exception p11x){
				String message = p11x.getMessage();
				String CK_SESSION_CLOSED = "CKR_SESSION_CLOSED";
				String CKR_DEVICE_REMOVED = "CKR_DEVICE_REMOVED";
				// Messages naming a closed session or a removed device become cancellation
				// exceptions; other PKCS#11 errors propagate.
				if(message.indexOf(CK_SESSION_CLOSED)!=-1){
					throw new UserCancelledCipherException("Pkcs11Token.unwrapSecretKey() - "+
							p11x.getMessage());
				}else if(message.indexOf(CKR_DEVICE_REMOVED)!=-1){
					throw new UserCancelledCipherException("Pkcs11Token.unwrapSecretKey() - "+
							p11x.getMessage());
				}else{
					throw p11x;
				}
			}
			return signature;

		}
	}

	void logout(){
	}
	
}
