package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.CsiX509Certificate;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.symmetriccipher.AsymmetricWrapCipher;
import au.gov.briravik.clapi.crypto.symmetriccipher.SymmetricKeyGenerator;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.Providers;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.crypto.SecretKey;
import javax.swing.JOptionPane;

/**
 * This class represents a slot of a PKCS#11 module.
 */
public final class PKCS11Slot {
	// digest mechanisms
	public static final int CKM_MD2 = 0x00000200;
	public static final int CKM_MD5 = 0x00000210;
	public static final int CKM_SHA_1 = 0x00000220;
	// asymmetric cipher mechanisms
	public static final int CKM_RSA_PKCS = 0x00000001;
	public static final int CKM_RSA_X_509 = 0x00000003;
	// signature mechanisms
	public static final int CKM_MD2_RSA_PKCS = 0x00000004;
	public static final int CKM_MD5_RSA_PKCS = 0x00000005;
	public static final int CKM_SHA1_RSA_PKCS = 0x00000006;
	// certificate type
	public static final int CKC_X_509 = 0x00000000;
	// user types
	public static final int CKU_SO = 0x00000000;
	public static final int CKU_USER = 0x00000001;
	public static final int CKO_CERTIFICATE = 0x00000001;
	public static final int CKO_PUBLIC_KEY = 0x00000002;
	public static final int CKO_PRIVATE_KEY = 0x00000003;


	/**
	 * Set once by the constructor; the module supplies the ID passed with every native call.
	 */
	private PKCS11Module module = null;
	private int slotId = -1;

	/**
	 * Status codes returned by testPKCS11Slot and testPKCS11Password; only TEST_PASSED (0) means
	 * success.
	 */
	public static final int TEST_PASSED = 0;
	public static final int FAILED_ON_TOKEN_PRESENT = 1;
	public static final int TOKEN_NOT_PRESENT = 2;
	public static final int NO_USER_CERTIFICATES = 3;
	public static final int SESSION_COULD_NOT_BE_OPENED = 4;
	public static final int FAILED_ON_LOGIN = 5;
	public static final int FAILED_ON_SIGN = 6;
	public static final int FAILED_ON_VERIFY = 7;
	public static final int FAILED_ON_NUMBER_OF_CERTIFICATES = 8;
	public static final int FAILED_ON_GET_CERTIFICATES = 9;
	public static final int FAILED_ON_DECODE_CERTIFICATE = 10;
	public static final int FAILED_ON_UNWRAP = 11;
	public static final int SIGNATURE_DID_NOT_VERIFY = 12;
	public static final int FAILED_ON_SET_CALL_2ND_INIT = 13;
	public static final int FAILED = 14;

	// ************************************************************************
	// *    Native Methods of this Class
	// ************************************************************************

	/**
	 * Returns a boolean indicating if a token is present.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 *
	 * @return a boolean indicating if a token is present
	 */
	private native boolean tokenPresent(int moduleId, int slotId) throws PKCS11Exception;

	/**
	 * Returns the token info.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 *
	 * @return an instance of PKCS11TokenInfo for this instance of PKCS11Slot
	 */
	private native PKCS11TokenInfo getTokenInfo(int moduleId, int slotId) throws PKCS11Exception;

	/**
	 * Opens a session on this slot.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 */
	private native void openSession(int moduleId, int slotId) throws PKCS11Exception;

	/**
	 * Closes a session on this slot.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 */
	private native void closeSession(int moduleId, int slotId) throws PKCS11Exception;

	/**
	 * Returns whether a session on this slot is open.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 */
	private native boolean getSessionOpened(int moduleId, int slotId) throws PKCS11Exception;

	/**
	 * Closes all sessions on this slot.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 */
	private native void closeAllSessions(int moduleId, int slotId) throws PKCS11Exception;

	/**
	 * Log in on this slot.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param pin the token PIN
	 * @param userType the PKCS 11 user type this PIN applies to; one of CKU_SO
	 * or CKU_USER
	 */
	private native void login(int moduleId, int slotId, String pin, int userType) throws PKCS11Exception;

	/**
	 * Log out on this slot.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 */
	private native void logout(int moduleId, int slotId) throws PKCS11Exception;

	/**
	 * Changes the PKCS11 password.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param oldPin the old password
	 * @param newPin the new password
	 */
	private native void setPIN(int moduleId, int slotId, String oldPin, String newPin) throws PKCS11Exception;

	/**
	 * Sets the call 2nd init flag.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param call2ndInit the boolean flag
	 */
	private native void setCall2ndInit(int moduleId, int slotId, boolean call2ndInit) throws PKCS11Exception;

	/**
	 * Initialises the token.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param pin the SO PIN
	 * @param label the token label
	 */
	private native void initToken(int moduleId, int slotId, String pin, String label) throws PKCS11Exception;

	/**
	 * Sets the users (CKU_USER) password
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param pin the new password for CKU_USER user
	 */
	private native void initPIN(int moduleId, int slotId, String pin) throws PKCS11Exception;

	/**
	 * Initialises the token and sets user (CKU_USER) PIN
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param soPin the SO PIN
	 * @param label the token label
	 * @param pin the new password for CKU_USER user
	 */
	private native void initTokenAndUserPIN(int moduleId, int slotId, String soPin, String label, String pin) throws PKCS11Exception;

	/**
	 * Seeds the random number generator.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param seed the seed bytes
	 */
	private native void seedRandom(int moduleId, int slotId, byte[] seed) throws PKCS11Exception;

	/**
	 * Generates random numbers.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param numberOfBytes the number of random bytes to generate
	 *
	 * @return a byte[] of random numbers
	 */
	private native byte[] generateRandom(int moduleId, int slotId, int numberOfBytes) throws PKCS11Exception;

	/**
	 * Returns the number of certificates on this slot.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param certificateType the PKCS 11 certificate type
	 *
	 * @return the number of certificates on this slot
	 */
	private native int getNumberOfCertificates(int moduleId, int slotId, int certificateType) throws PKCS11Exception;

	/**
	 * Returns a certificate.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param certificateType the PKCS 11 certificate type
	 * @param number the certificate number
	 *
	 * @return an encoded certificate
	 */
	private native byte[] getCertificate(int moduleId, int slotId, int certificateType, int number) throws PKCS11Exception;

	/**
	 * Deletes a certificate.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param certificateType the PKCS 11 certificate type
	 * @param certificate the certificate
	 * @param checkPrivate the private key flag
	 * @param checkPublic the public key flag
	 *
	 * @return a boolean indicating if the certificate was deleted
	 */
	private native boolean deleteCertificate(int moduleId, int slotId, int certificateType, byte[] certificate, boolean checkPrivate, boolean checkPublic) throws PKCS11Exception;

	/**
	 * Returns the number of objects on this slot.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param objectClass the object class
	 *
	 * @return the number of objects on this slot
	 */
	private native int getNumberOfObjects(int moduleId, int slotId, int objectClass) throws PKCS11Exception;

	/**
	 * Returns the object.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param objectClass the object class
	 * @param number the object number
	 *
	 * @return a PKCS11Object object
	 */
	private native PKCS11Object getObject(int moduleId, int slotId, int objectClass, int number) throws PKCS11Exception;

	/**
	 * Deletes an object.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param objectId the object id
	 *
	 * @return a boolean indicating if the object was deleted
	 */
	private native boolean deleteObject(int moduleId, int slotId, int objectId) throws PKCS11Exception;

	/**
	 * Signs the data using the private key held in the token, for the
	 * certificate supplied.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param certificate the certificate
	 * @param data the data
	 * @param mechanism the signature mechanism
	 *
	 * @return the signature
	 */
	private native byte[] signData(int moduleId, int slotId, byte[] certificate, byte[] data, int mechanism) throws PKCS11Exception;

	/**
	 * Unwraps the supplied wrapped key, for the certificate supplied.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param certificate the certificate
	 * @param wrappedKey the wrapped key
	 * @param mechanism the wrapping mechanism
	 *
	 * @return the unwrapped key
	 */
	private native byte[] unwrapKey(int moduleId, int slotId, byte[] certificate, byte[] wrappedKey, int mechanism) throws PKCS11Exception;

	/**
	 * Initialises the message digesting.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param mechanism the message digest mechanism
	 */
	private native void digestInit(int moduleId, int slotId, int mechanism) throws PKCS11Exception;

	/**
	 * Update the digest with additional data.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param data the additional data
	 */
	private native void digestUpdate(int moduleId, int slotId, byte[] data) throws PKCS11Exception;

	/**
	 * Returns the message digest.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 *
	 * @return the message digest
	 */
	private native byte[] digestFinal(int moduleId, int slotId) throws PKCS11Exception;

	/**
	 * Encrypts the plaintext for the certificate supplied.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param certificate the certificate
	 * @param plaintext the plaintext
	 * @param mechanism the encryption mechanism
	 */
	private native byte[] encryptData(int moduleId, int slotId, byte[] certificate, byte[] plaintext, int mechanism) throws PKCS11Exception;

	/**
	 * Decrypts the ciphertext with the private key held in the token, for the
	 * certificate supplied.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param certificate the certificate
	 * @param ciphertext the ciphertext
	 * @param mechanism the encryption mechanism
	 */
	private native byte[] decryptData(int moduleId, int slotId, byte[] certificate, byte[] ciphertext, int mechanism) throws PKCS11Exception;

	/**
	 * Verifies the signature over the data using the certificate supplied.
	 *
	 * @param moduleId module reference for the calling plugin
	 * @param slotId the slotId reference for the calling plugin
	 * @param certificate the certificate
	 * @param data the data
	 * @param signature the signature
	 * @param mechanism the signature mechanism
	 *
	 * @return a boolean indicating if the signature verifies
	 */
	private native boolean verifyData(int moduleId, int slotId, byte[] certificate, byte[] data, byte[] signature, int mechanism) throws PKCS11Exception;

	// ************************************************************************
	// *    Constructors and Destructors for this Class.
	// ************************************************************************

	/**
	 * Intialises internal members of the class.
	 * 
	 * @param module instance of PKCS11Module that corresponds to the
	 * PKCS#11 library representing the PKCS#11 token
	 * @param slotId the slot reference for the calling plugin 
	 */
	PKCS11Slot(PKCS11Module module, int slotId) {
		// A slot always has a module and a non-negative slot ID; every native call below is keyed
		// by this pair.
		if (module == null)
			throw new IllegalArgumentException("PKCS11Slot(PKCS11Module, int) - The PKCS11Module argument is null.");
		if (slotId < 0)
			throw new IllegalArgumentException("PKCS11Slot(PKCS11Module, int) - The supplied int < 0.");

		this.module = module;
		this.slotId = slotId;
	}

	// ************************************************************************
	// *    Methods to retrieve private variables.
	// ************************************************************************

	public int getSlotId() {
		return this.slotId;
	}

	// ************************************************************************
	// *    Getters/Setters for the Java API of this Class.
	// ************************************************************************

	public boolean tokenPresent() throws PKCS11Exception {
		// The public methods forward to the natives with this slot's module ID and slot ID.
		return this.tokenPresent(this.module.getModuleID(), this.slotId);
	}

	public boolean userLoginRequired() throws PKCS11Exception {
		// Each call fetches new token info from the token; nothing is cached.
		return this.getTokenInfo().userLoginRequired();
	}

	public boolean hasRandomNumberGenerator() throws PKCS11Exception {
		return this.getTokenInfo().hasRandomNumberGenerator();
	}

	public PKCS11TokenInfo getTokenInfo() throws PKCS11Exception {
		return this.getTokenInfo(this.module.getModuleID(), this.slotId);
	}

	public void openSession() throws PKCS11Exception {
		this.openSession(this.module.getModuleID(), this.slotId);
	}

	public void closeSession() throws PKCS11Exception {
		this.closeSession(this.module.getModuleID(), this.slotId);
	}

	public boolean getSessionOpened() throws PKCS11Exception {
		return this.getSessionOpened(this.module.getModuleID(), this.slotId);
	}

	public void closeAllSessions() throws PKCS11Exception {
		this.closeAllSessions(this.module.getModuleID(), this.slotId);
	}

	/**
	 * Prompts for the token PIN for the given purpose and certificate and logs in as CKU_USER.
	 * Both arguments must be non-null.
	 */
	public void login(PasswordPurpose purpose, CsiCertificate cert)
			throws PKCS11Exception, LoggedCryptoException, CryptoException, ErrorCodeException {
		if (purpose == null) {
			throw new IllegalArgumentException("PKCS11Slot.login(PasswordUsage, CsiCertificate) - The supplied PasswordUsage is null.");
		}
		if (cert == null) {
			throw new IllegalArgumentException("PKCS11Slot.login(PasswordUsage, CsiCertificate) - The supplied CsiCertificate is null.");
		}

		char[] pwd = null;
		int numIncorrectPins = 0;
		// The loop ends only on a successful login or a thrown exception.
		while (true) {
			try {
				if (!CsiPreferences.getInstance().isServerModeEnabled()) {
					pwd = PasswordDialog.requestPassword(purpose, cert);
				} else {
					if (purpose == PasswordPurpose.exportKeyPurpose) {
						pwd = PasswordDialog.requestPassword(purpose, cert);
					} else {
						pwd = PasswordDialog.requestPassword(purpose, cert);
					}
				}
				// A null password means none was obtained from the dialog. In server mode this is
				// logged as an error with the certificate details; otherwise it counts as a user
				// cancel.
				if (pwd == null) {
					if (CsiPreferences.getInstance().isServerModeEnabled()) {
						StringBuffer buf = new StringBuffer();
						buf.append("The PIN for the PKC#11 token could not be retrieved when running in server mode (subject cn = ");
						buf.append(cert.getSubjectCommonName()).append(", issuer cn = ").append(cert.getIssuerCommonName()).append(", serial #");
						buf.append(cert.getSerialNumber().toString());
						buf.append(", reason = ").append(purpose.message).append(").  ");
						buf.append("The operation was cancelled.");
						throw new LoggedCryptoException(CsiLogCategory.ERROR, buf.toString());
					} else {
						throw new LoggedCryptoException("The user cancelled out of the PKCS#11 PIN dialog.");
					}
				}
				// The native call takes the PIN as a String, so a String copy of the characters is
				// made here.
				this.login(this.module.getModuleID(), this.slotId, new String(pwd), PKCS11Slot.CKU_USER);
				// The PIN characters are cleared once the login call has returned successfully.
				Arrays.fill(pwd, (char)0);
				pwd = null;
				break;
			} catch (PKCS11Exception e) {
				// Errors are told apart by the PKCS#11 return code name in the exception message,
				// and only an incorrect PIN leads to another prompt.
				if (e.getMessage().indexOf("CKR_PIN_INCORRECT") != -1) {
					// In server mode there is no user to ask again, so the first incorrect PIN
					// ends the login with a CryptoException.
					if (CsiPreferences.getInstance().isServerModeEnabled()) {
						StringBuffer buf = new StringBuffer();
						buf.append("The PKCS#11 PIN provided to the CSI is incorrect (subject cn = ").append(cert.getSubjectCommonName());
						buf.append(", issuer cn = ").append(cert.getIssuerCommonName()).append(", serial #").append(cert.getSerialNumber().toString());
						buf.append(", reason = ").append(purpose.message).append(").  ").append("The operation was cancelled.");
						throw new CryptoException(buf.toString());
					} else {
						OptionDialogs.showMessage("The supplied password is incorrect.", "CSI - Warning", JOptionPane.WARNING_MESSAGE);
					}
					// Interactive mode allows three tries: after the 1st and 2nd incorrect PIN the
					// user is warned and asked again; the 3rd throws ErrorCodeException with code
					// 3.
					if (++numIncorrectPins >= 3) {
						throw new ErrorCodeException("User entered the wrong PIN 3 times. User was attempting to access a PKCS#11 token.", 3);
					}
				} else {
					throw e;
				}
			}
		}
	}

	public void login(String pin) throws PKCS11Exception {
		if (pin == null)
			throw new IllegalArgumentException("PKCS11Slot.login(String) - The supplied String is null.");

		// Logs in as the normal user (CKU_USER).
		this.login(this.module.getModuleID(), this.slotId, pin, PKCS11Slot.CKU_USER);
	}

	public void login(String pin, int userType) throws PKCS11Exception {
		if (pin == null)
			throw new IllegalArgumentException("PKCS11Slot.login(String, int) - The supplied String is null.");
		// Only the two user types defined above are accepted.
		if (userType != PKCS11Slot.CKU_USER && userType != PKCS11Slot.CKU_SO)
			throw new IllegalArgumentException("PKCS11Slot.login(String, int) - The supplied userType must be either CKU_USER or CKU_SO.");

		this.login(this.module.getModuleID(), this.slotId, pin, userType);
	}

	public void logout() throws PKCS11Exception {
		this.logout(this.module.getModuleID(), this.slotId);
	}

	/**
	 * Changes the PIN. If the session was closed while the token is present,
	 * or the device was reported removed, a new session is opened and the
	 * call is retried once.
	 */
	public void setPIN(String oldPin, String newPin) throws PKCS11Exception {
		if (oldPin == null)
			throw new IllegalArgumentException("PKCS11Slot.setPIN(String, String) - The supplied oldPIN is null.");
		if (newPin == null)
			throw new IllegalArgumentException("PKCS11Slot.setPIN(String, String) - The supplied newPIN is null.");

		try {
			this.setPIN(this.module.getModuleID(), this.slotId, oldPin, newPin);
		} catch (PKCS11Exception e) {
			// Retry rule shared by the wrappers below: a session closed while the token is still
			// present, or a device reported removed whether or not a token is present, leads to a
			// new session and exactly one retry. A second failure, or any other error, reaches the
			// caller.
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				this.setPIN(this.module.getModuleID(), this.slotId, oldPin, newPin);
			} else {
				throw e;
			}
		}
	}

	public void initToken(String sopin, String label) throws PKCS11Exception {
		if (sopin == null)
			throw new IllegalArgumentException("PKCS11Slot.initToken(String, String) - The supplied pin is null.");
		if (label == null)
			throw new IllegalArgumentException("PKCS11Slot.initToken(String, String) - The supplied label is null.");

		try {
			this.initToken(this.module.getModuleID(), this.slotId, sopin, label);
		} catch (PKCS11Exception e) {
			// Unlike the other wrappers, initToken retries only when the token is present and the
			// error reports the device removed. It opens no new session. If the same message also
			// reports an existing session, that session is closed first.
			if (tokenPresent() && e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				if (e.getMessage().indexOf("CKR_SESSION_EXISTS") != -1) {
					this.closeSession();
				}
				this.initToken(this.module.getModuleID(), this.slotId, sopin, label);
			} else {
				throw e;
			}
		}
	}

	public void initPIN(String pin) throws PKCS11Exception {
		if (pin == null)
			throw new IllegalArgumentException("PKCS11Slot.initPIN(String) - The supplied pin is null.");

		try {
			this.initPIN(this.module.getModuleID(), this.slotId, pin);
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				this.initPIN(this.module.getModuleID(), this.slotId, pin);
			} else {
				throw e;
			}
		}
	}

	public void initTokenAndUserPIN(String sopin, String label, String pin) throws PKCS11Exception {
		if (sopin == null)
			throw new IllegalArgumentException("PKCS11Slot.initTokenAndUserPIN(String, String, String) - The supplied sopin is null.");
		if (label == null)
			throw new IllegalArgumentException("PKCS11Slot.initTokenAndUserPIN(String, String, String) - The supplied label is null.");
		if (pin == null)
			throw new IllegalArgumentException("PKCS11Slot.initTokenAndUserPIN(String, String, String) - The supplied userpin is null.");

		try {
			this.initTokenAndUserPIN(this.module.getModuleID(), this.slotId, sopin, label, pin);
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				this.initTokenAndUserPIN(this.module.getModuleID(), this.slotId, sopin, label, pin);
			} else {
				throw e;
			}
		}
	}

	public void setCall2ndInit(boolean call2ndInit) throws PKCS11Exception {
		try {
			this.setCall2ndInit(this.module.getModuleID(), this.slotId, call2ndInit);
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				this.setCall2ndInit(this.module.getModuleID(), this.slotId, call2ndInit);
			} else {
				throw e;
			}
		}
	}

	public int getNumberOfCertificates() throws PKCS11Exception {
		try {
			// Counts only X.509 certificates (CKC_X_509).
			return this.getNumberOfCertificates(this.module.getModuleID(), this.slotId, PKCS11Slot.CKC_X_509);
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return this.getNumberOfCertificates(this.module.getModuleID(), this.slotId, PKCS11Slot.CKC_X_509);
			} else {
				throw e;
			}
		}
	}

	public ByteArray getCertificate(int number) throws PKCS11Exception {
		// Only a negative index is rejected here; an index past the end is left to the native
		// call.
		if (number < 0)
			throw new IndexOutOfBoundsException("PKCS11Module.getPKCS11Slot(int) - index cannot be negative.");

		try {
			return new ByteArray(this.getCertificate(this.module.getModuleID(), this.slotId, PKCS11Slot.CKC_X_509, number));
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return new ByteArray(this.getCertificate(this.module.getModuleID(), this.slotId, PKCS11Slot.CKC_X_509, number));
			} else {
				throw e;
			}
		}
	}

	public boolean deleteCertificate(ByteArray certificate) throws PKCS11Exception {
		// Checks both the private and the public key when deleting.
		return deleteCertificate(certificate, true, true);
	}

	public boolean deleteCertificate(ByteArray certificate, boolean checkPrivate, boolean checkPublic) throws PKCS11Exception {
		if (certificate == null) {
			throw new IllegalArgumentException("PKCS11Module.deleteCertificate(ByteArray, boolean, boolean) - The supplied ByteArray is null.");
		}

		try {
			return this.deleteCertificate(this.module.getModuleID(), this.slotId, PKCS11Slot.CKC_X_509, certificate.getBytes(), checkPrivate, checkPublic);
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return this.deleteCertificate(this.module.getModuleID(), this.slotId, PKCS11Slot.CKC_X_509, certificate.getBytes(), checkPrivate, checkPublic);
			} else {
				throw e;
			}
		}
	}

	public int getNumberOfObjects(int objectClass) throws PKCS11Exception {
		try {
			return this.getNumberOfObjects(this.module.getModuleID(), this.slotId, objectClass);
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return this.getNumberOfObjects(this.module.getModuleID(), this.slotId, objectClass);
			} else {
				throw e;
			}
		}
	}

	public PKCS11Object getObject(int objectClass, int number) throws PKCS11Exception {
		if (number < 0)
			throw new IndexOutOfBoundsException("PKCS11Module.getObject(int, int) - index cannot be negative.");

		try {
			return this.getObject(this.module.getModuleID(), this.slotId, objectClass, number);
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return this.getObject(this.module.getModuleID(), this.slotId, objectClass, number);
			} else {
				throw e;
			}
		}
	}

	public boolean deleteObject(PKCS11Object object) throws PKCS11Exception {
		if (object == null)
			throw new IllegalArgumentException("PKCS11Slot(PKCS11Object) - The supplied PKCS11Object is null.");

		try {
			return this.deleteObject(this.module.getModuleID(), this.slotId, object.getObjectId());
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return this.deleteObject(this.module.getModuleID(), this.slotId, object.getObjectId());
			} else {
				throw e;
			}
		}
	}

	public void digestInit(int mechanism) throws PKCS11Exception {
		try {
			this.digestInit(this.module.getModuleID(), this.slotId, mechanism);
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				this.digestInit(this.module.getModuleID(), this.slotId, mechanism);
			} else {
				throw e;
			}
		}
	}

	public void digestUpdate(ByteArray data) throws PKCS11Exception {
		if (data == null)
			throw new IllegalArgumentException("PKCS11Slot.digestUpdate(ByteArray) - The ByteArray argument is null.");

		try {
			this.digestUpdate(this.module.getModuleID(), this.slotId, data.getBytes());
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				this.digestUpdate(this.module.getModuleID(), this.slotId, data.getBytes());
			} else {
				throw e;
			}
		}
	}

	public ByteArray digestFinal() throws PKCS11Exception {
		try {
			return new ByteArray(this.digestFinal(this.module.getModuleID(), this.slotId));
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return new ByteArray(this.digestFinal(this.module.getModuleID(), this.slotId));
			} else {
				throw e;
			}
		}
	}

	public void seedRandom(byte[] seed) throws PKCS11Exception {
		// A null or empty seed is rejected before the token is called.
		if (seed == null || seed.length == 0)
			throw new IllegalArgumentException("PKCS11Module.seedRandom(byte[]) - The supplied byte[] is null or of length 0.");

		try {
			this.seedRandom(this.module.getModuleID(), this.slotId, seed);
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				this.seedRandom(this.module.getModuleID(), this.slotId, seed);
			} else {
				throw e;
			}
		}
	}

	public ByteArray generateRandom(int numberOfBytes) throws PKCS11Exception {
		// Zero or a negative count is rejected; at least one byte is always requested.
		if (numberOfBytes <= 0)
			throw new IllegalArgumentException("PKCS11Module.generateRandom(int) - numberOfBytes is <= 0.");

		try {
			return new ByteArray(this.generateRandom(this.module.getModuleID(), this.slotId, numberOfBytes));
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return new ByteArray(this.generateRandom(this.module.getModuleID(), this.slotId, numberOfBytes));
			} else {
				throw e;
			}
		}
	}

	public ByteArray encryptData(ByteArray certificate, ByteArray plaintext, int mechanism) throws PKCS11Exception {
		if (certificate == null)
			throw new IllegalArgumentException("PKCS11Slot.encryptData(ByteArray, ByteArray) - The certificate is null.");
		if (plaintext == null)
			throw new IllegalArgumentException("PKCS11Slot.encryptData(ByteArray, ByteArray) - The plaintext is null.");

		try {
			return new ByteArray(this.encryptData(this.module.getModuleID(), this.slotId, certificate.getBytes(), plaintext.getBytes(), mechanism));
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return new ByteArray(this.encryptData(this.module.getModuleID(), this.slotId, certificate.getBytes(), plaintext.getBytes(), mechanism));
			} else {
				throw e;
			}
		}
	}

	public ByteArray decryptData(ByteArray certificate, ByteArray ciphertext, int mechanism) throws PKCS11Exception {
		if (certificate == null)
			throw new IllegalArgumentException("PKCS11Slot.decryptData(ByteArray, ByteArray) - The certificate is null.");
		if (ciphertext == null)
			throw new IllegalArgumentException("PKCS11Slot.decryptData(ByteArray, ByteArray) - The ciphertext is null.");

		try {
			return new ByteArray(this.decryptData(this.module.getModuleID(), this.slotId, certificate.getBytes(), ciphertext.getBytes(), mechanism));
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return new ByteArray(this.decryptData(this.module.getModuleID(), this.slotId, certificate.getBytes(), ciphertext.getBytes(), mechanism));
			} else {
				throw e;
			}
		}
	}

	public ByteArray signData(ByteArray certificate, ByteArray data, int mechanism) throws PKCS11Exception {
		if (certificate == null)
			throw new IllegalArgumentException("PKCS11Slot.signData(ByteArray, ByteArray) - The certificate is null.");
		if (data == null)
			throw new IllegalArgumentException("PKCS11Slot.signData(ByteArray, ByteArray) - The data is null.");

		try {
			return new ByteArray(this.signData(this.module.getModuleID(), this.slotId, certificate.getBytes(), data.getBytes(), mechanism));
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return new ByteArray(this.signData(this.module.getModuleID(), this.slotId, certificate.getBytes(), data.getBytes(), mechanism));
			} else {
				throw e;
			}
		}
	}

	public boolean verifyData(ByteArray certificate, ByteArray data, ByteArray signature, int mechanism) throws PKCS11Exception {
		if (certificate == null)
			throw new IllegalArgumentException("PKCS11Slot.verifyData(ByteArray, ByteArray, ByteArray) - The certificate is null.");
		if (data == null)
			throw new IllegalArgumentException("PKCS11Slot.verifyData(ByteArray, ByteArray, ByteArray) - The data is null.");
		if (signature == null)
			throw new IllegalArgumentException("PKCS11Slot.verifyData(ByteArray, ByteArray, ByteArray) - The signature is null.");

		try {
			return this.verifyData(this.module.getModuleID(), this.slotId, certificate.getBytes(), data.getBytes(), signature.getBytes(), mechanism);
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return this.verifyData(this.module.getModuleID(), this.slotId, certificate.getBytes(), data.getBytes(), signature.getBytes(), mechanism);
			} else {
				throw e;
			}
		}
	}

	public ByteArray unwrapKey(ByteArray certificate, ByteArray wrappedKey, int mechanism) throws PKCS11Exception {
		if (certificate == null)
			throw new IllegalArgumentException("PKCS11Slot.unwrapKey(ByteArray, ByteArray) - The certificate is null.");
		if (wrappedKey == null)
			throw new IllegalArgumentException("PKCS11Slot.unwrapKey(ByteArray, ByteArray) - The wrappedKey is null.");

		try {
			return new ByteArray(this.unwrapKey(this.module.getModuleID(), this.slotId, certificate.getBytes(), wrappedKey.getBytes(), mechanism));
		} catch (PKCS11Exception e) {
			if ((tokenPresent() && e.getMessage().indexOf("CKR_SESSION_CLOSED") != -1) || e.getMessage().indexOf("CKR_DEVICE_REMOVED") != -1) {
				this.openSession();
				return new ByteArray(this.unwrapKey(this.module.getModuleID(), this.slotId, certificate.getBytes(), wrappedKey.getBytes(), mechanism));
			} else {
				throw e;
			}
		}
	}

	/**
	 * Runs the full self test on this slot: token presence, session, login, certificate count,
	 * then a wrap/unwrap round trip on the first RSA certificate that gives a result. Returns one
	 * of the status codes above; each step's PKCS11Exception maps to its own code instead of being
	 * thrown.
	 */
	public int testPKCS11Slot(char[] pin) throws UserCancelledSignatureException {
		try {
			if (!tokenPresent()) {
				TokenInsertDialog td = new TokenInsertDialog();
				// Polls tokenPresent() until a token appears; closing the insert dialog before
				// that ends the test with UserCancelledSignatureException.
				while (true) {
					if (tokenPresent())
						break;
					if (td.hasModalDialogOpen() == false) {
						throw new UserCancelledSignatureException("Pkcs11Slot.testPKCS11Slot() - User cancelled InsertTokenDialog");
					}
				}
			}
		} catch (PKCS11Exception e) {
			// Any PKCS11Exception while checking presence, including during polling, gives
			// FAILED_ON_TOKEN_PRESENT.
			return FAILED_ON_TOKEN_PRESENT;
		}
		try {
			// An already open session is reused; a new one is opened only when none is reported
			// open.
			if (!getSessionOpened())
				openSession();
		} catch (PKCS11Exception e) {
			return SESSION_COULD_NOT_BE_OPENED;
		}
		try {
			// Logs in as CKU_USER only when the token info requires it; otherwise the pin argument
			// is not used.
			if (userLoginRequired()) {
				this.login(this.module.getModuleID(), this.slotId, new String(pin), PKCS11Slot.CKU_USER);
			}
		} catch (PKCS11Exception e) {
			return FAILED_ON_LOGIN;
		}
		int numberOfCerts = 0;
		try {
			numberOfCerts = getNumberOfCertificates();
			// An empty token ends the test with NO_USER_CERTIFICATES, so the loop below always has
			// at least one index.
			if(numberOfCerts == 0) {
				return PKCS11Slot.NO_USER_CERTIFICATES;
			}
		} catch (PKCS11Exception e) {
			return PKCS11Slot.FAILED_ON_NUMBER_OF_CERTIFICATES;
		}
		for (int x = 0; x < numberOfCerts; x++) {
			ByteArray bCertificate = null;
			try {
				bCertificate = getCertificate(x);
			} catch (PKCS11Exception e) {
				return PKCS11Slot.FAILED_ON_GET_CERTIFICATES;
			}
			CsiX509Certificate certificate = new CsiX509Certificate();
			try {
				certificate.decode(new ByteArrayInputStream(bCertificate.getBytes()));
			} catch (Exception e) {
				return PKCS11Slot.FAILED_ON_DECODE_CERTIFICATE;
			}
			// Only RSA certificates are tested; any other certificate is skipped and the loop
			// moves on to the next index.
			if (certificate.getPublicKey().getAlgorithm().equalsIgnoreCase("RSA")) {
				try {
					// The first attempt always runs with the 2nd init flag cleared, even if an
					// earlier certificate left it set.
					setCall2ndInit(false);
				} catch (PKCS11Exception e) {
					Logs.log(CsiLogCategory.ERROR, new StringBuffer().append("PKCS11Slot.testPKCS11Slot(): Error setting call 2nd init false; Module:").append(this.module.getPKCS11Library()).toString(), e);
					return PKCS11Slot.FAILED_ON_SET_CALL_2ND_INIT;
				}
				try {
					// Any result that is not an exception, FAILED_ON_UNWRAP included, is returned
					// at once without trying the other flag. Only an exception leads to the second
					// attempt.
					int result = testWrapAndUnwrapKey(certificate, bCertificate);
					if (result == 0) {
						// On success the flag value that worked (false here) is stored in the
						// preferences, keyed by this module's library.
						CsiPreferences.getInstance().setPkcs11ConfigFlag(this.module.getPKCS11Library(), false);
					}
					return result;
				} catch (Exception e) {
					Logs.log(CsiLogCategory.ERROR, new StringBuffer().append("PKCS11Slot.testPKCS11Slot(): Error while wrapping or unwrapping (1); Module:").append(this.module.getPKCS11Library()).toString(), e);
				}

				// the first attempt failed; retry with the 2nd init flag set
				try {
					// The second attempt runs only after the first one threw; the same certificate
					// is unwrapped again with the flag set.
					setCall2ndInit(true);
				} catch (PKCS11Exception e) {
					Logs.log(CsiLogCategory.ERROR, new StringBuffer().append("PKCS11Slot.testPKCS11Slot(): Error setting call 2nd init true; Module:").append(this.module.getPKCS11Library()).toString(), e);
					return PKCS11Slot.FAILED_ON_SET_CALL_2ND_INIT;
				}
				try {
					int result = testWrapAndUnwrapKey(certificate, bCertificate);
					if (result == 0) {
						// Only a successful attempt writes the preference, so a failing run leaves
						// any earlier stored value unchanged.
						CsiPreferences.getInstance().setPkcs11ConfigFlag(this.module.getPKCS11Library(), true);
						return 0;
					} else {
						return result;
					}
				} catch (Exception e) {
					// If both attempts throw, the loop goes on to the next certificate, which
					// starts again with the flag cleared.
					Logs.log(CsiLogCategory.ERROR, new StringBuffer().append("PKCS11Slot.testPKCS11Slot(): Error while wrapping or unwrapping (2); Module:").append(this.module.getPKCS11Library()).toString(), e);
				}
			}
		}
		// Reached when no certificate is RSA or every RSA certificate threw on both attempts.
		return PKCS11Slot.FAILED;
	}

	/**
	 * Checks that the token can unwrap with the private key matching this certificate. A new
	 * triple-DES key is wrapped in software under the certificate's RSA public key, and the token
	 * is asked to unwrap it with CKM_RSA_PKCS. Returns 0 (TEST_PASSED) when the unwrapped bytes
	 * equal the generated key's encoding, otherwise FAILED_ON_UNWRAP. Exceptions are left to
	 * propagate so testPKCS11Slot can retry with the other 2nd init setting.
	 */
	private int testWrapAndUnwrapKey(CsiX509Certificate certificate, ByteArray bCertificate) throws Exception, PKCS11Exception {
		AsymmetricWrapCipher rsaKeyWrapCipher = Providers.getAsymmetricWrapCipher("RSA");
		rsaKeyWrapCipher.init(AsymmetricWrapCipher.WRAP_MODE, certificate.getPublicKey());
		SymmetricKeyGenerator keyGen = Providers.getSymmetricKeyGenerator(Oids.des3CBC);
		// 168 is the effective triple-DES key length, three independent 56-bit keys (3 x 56 =
		// 168).
		keyGen.init(168);
		SecretKey desKey = keyGen.generateKey();
		byte wrappedSymmetricKey[] = rsaKeyWrapCipher.wrap(desKey);
		// The certificate bytes go to the token so it can find the matching private key; the
		// session and login set up by the caller must still be in place.
		byte[] key = this.unwrapKey(this.module.getModuleID(), this.slotId, bCertificate.getBytes(), wrappedSymmetricKey, PKCS11Slot.CKM_RSA_PKCS);
		// Both keys are compared as Strings built from their raw bytes, so equal bytes give equal
		// Strings.
		String tempKEk = new String(key);
		String oKEk = new String(desKey.getEncoded());
		if (!tempKEk.equals(oKEk)) return PKCS11Slot.FAILED_ON_UNWRAP;
		return 0;
	}

	/**
	 * Encodes this slot as "moduleId,slotId", for example module 3 and slot 1 give "3,1";
	 * decodeStore reads this format.
	 */
	public String encodeStore() {
		StringBuffer buf = new StringBuffer();
		buf.append(this.module.getModuleID()).append(",").append(this.slotId);
		return buf.toString();
	}

	/**
	 * Inverse of encodeStore: returns {moduleId, slotId}.
	 */
	public static int[] decodeStore(String encoding) throws PKCS11Exception {
		if (encoding == null)
			throw new IllegalArgumentException("PKCS11Slot.decodeStore(String) - The encoding is null");

		StringTokenizer stk = new StringTokenizer(encoding, ",");
		// The encoding must split into exactly two comma-separated tokens, for example "3,1" gives
		// {3, 1}. StringTokenizer skips empty tokens, so "3,,1" also gives {3, 1}. A non-numeric
		// token throws NumberFormatException, not PKCS11Exception.
		if (stk.countTokens() != 2)
			throw new PKCS11Exception(new StringBuffer().append("PKCS11Slot.decodeStore(String) - Error decoding '").append(encoding).append("'").toString());

		int[] arr = new int[2];
		arr[0] = Integer.parseInt(stk.nextToken());
		arr[1] = Integer.parseInt(stk.nextToken());

		return arr;
	}

	/**
	 * Checks only that the PIN is accepted: the same presence, session and login steps as
	 * testPKCS11Slot, then a logout. TEST_PASSED is also returned when the token needs no login.
	 */
	public int testPKCS11Password(char[] pin) throws UserCancelledSignatureException {
		try {
			if (!tokenPresent()) {
				TokenInsertDialog td = new TokenInsertDialog();
				while (true) {
					if (tokenPresent())
						break;
					if (td.hasModalDialogOpen() == false) {
						// The message names testPKCS11Slot although it is thrown from
						// testPKCS11Password.
						throw new UserCancelledSignatureException("Pkcs11Slot.testPKCS11Slot() - User cancelled InsertTokenDialog");
					}
				}
			}
		} catch (PKCS11Exception e) {
			return FAILED_ON_TOKEN_PRESENT;
		}
		try {
			if (!getSessionOpened())
				openSession();
		} catch (PKCS11Exception e) {
			return SESSION_COULD_NOT_BE_OPENED;
		}
		try {
			if (userLoginRequired()) {
				this.login(this.module.getModuleID(), this.slotId, new String(pin), PKCS11Slot.CKU_USER);
			}
		} catch (PKCS11Exception e) {
			return FAILED_ON_LOGIN;
		}
		try {
			// A failed logout is ignored; the PIN has already been accepted at this point.
			logout(this.module.getModuleID(), this.slotId);
		} catch (PKCS11Exception e) {}
		return TEST_PASSED;
	}
}
