/*
 * Wraps a Csi instance so that callers, such as an applet, can sign, encrypt, verify and decrypt
 * text through methods that return int status codes instead of throwing. The constructor checks
 * the charset choice, prepares an optional splash screen and starts a background thread. That
 * thread builds the Csi and releases m_csiInitializationLatch, and each operation blocks in
 * waitForCsiInstantiation until that has happened. Every operation takes the same path: null
 * checks, an encodability check in the signing methods, conversion of the text to bytes, then a
 * privileged block that calls the Csi, maps each caught exception to a status constant and stores
 * a MessageResult in m_lastPackageInfo. The getters read that shared result, so they describe only
 * the most recent call.
 */
package au.gov.briravik.applet;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.SplashScreen;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.MimeType;
import au.gov.briravik.common.utils.base64.Base64;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.hapi.CancelledOperationException;
import au.gov.briravik.hapi.CertificateValidator;
import au.gov.briravik.hapi.Csi;
import au.gov.briravik.hapi.CsiCertificateException;
import au.gov.briravik.hapi.CsiGeneralException;
import au.gov.briravik.hapi.ErrorCode;
import au.gov.briravik.hapi.InvalidPackageException;
import au.gov.briravik.hapi.MessageInfo;
import au.gov.briravik.hapi.PackageFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Implementation of the HAPI Wrapper API.
 *
 * The Hapi Wrapper is designed to allow HAPI to be used in a Java applet,
 * to provide encoding-based cryptography (encryption and signing).
 *
 * The applet implementation imports this library and uses it by instantiating an instance of the class HapiWrapper
 */
public class HapiWrapper {
    /////////////////////////////////////////////////////////////////////////////
    //
    // class fields
    //
    /////////////////////////////////////////////////////////////////////////////
    Csi m_Csi = null;

    /**
     * Bytes passed to or returned by the Csi: the encoded input for signing and encryption, or the
     * decrypted output after decrypt. It is set before the privileged block so that the anonymous
     * action can read it.
     */
    private byte[] m_plainText;

    /**
     * Package bytes for the current call. For the signing and encrypt methods this is the output;
     * for verify, decryptAndVerify and decrypt it is the input package. cleanUp clears it.
     */
    private byte[] m_package;

    /**
     * Terms-and-conditions text for the current signing call, copied from the argument so that the
     * privileged action can reach it.
     */
    private String m_termsConditions;

    /**
     * Base64 certificate text for the current encrypting call. Inside the privileged action,
     * decodedEncryptionCertificate turns it into an X509Certificate.
     */
    private String m_encryptionCert;

    /**
     * Holds either PLATFORM_ENCODING or a charset name that the constructor confirmed Java can
     * encode to. It is fixed for the life of the wrapper and only the signing methods use it to
     * turn plain text into bytes.
     */
    private final String m_encodingCharset;

    /**
     * Outcome of the most recent operation, read by every getter. It is null until the first
     * operation runs and again after cleanUp, so a getter called at those times dereferences null.
     */
    private MessageResult m_lastPackageInfo;

    //released once the CSI instance has been initialized
    final OneShotLatch m_csiInitializationLatch = new OneShotLatch();

    /**
     * Use this string as the encoding Charset in the constructor of this class to indicate your intention that
     * the HapiWrapper uses the platform default encoding for its plain text.
     */
    public static final String PLATFORM_ENCODING = "__PLATFORM-TEXT-ENCODING__";

    /**
     * Status codes returned by the operations and reported as text by getLastErrorCode. Each
     * privileged action starts its own status at UNDEFINED (7) and then assigns one of the others
     * in its success or catch branch.
     */
    public static final int SUCCESS = 0;

    public static final int INVALID_CERT = 1;

    public static final int NO_CERT_FOR_SIGNATURE = 2;

    public static final int INVALID_PACKAGE = 3;

    public static final int CANCELLED_OPERATION = 4;

    public static final int ILLEGAL_ARGUMENT = 5;

    public static final int CSI_GENERAL = 6;

    public static final int UNDEFINED = 7;

    /**
     * Only the four signing methods return this, when CanEncodePlainText rejects the text under
     * the chosen charset. encrypt, verify, decryptAndVerify and decrypt have no such check.
     */
    public static final int UNSUPPORTED_CODING = 8;
    
    /**
     * Window shown while waitForCsiInstantiation blocks. It is null when the caller passed a null
     * image, and then no splash is ever shown.
     */
    private SplashScreen m_splash;
    
    /**
     * An empty anonymous ImageIcon used as a marker. When init receives this very instance, it
     * builds the default SplashScreen() instead of wrapping the given icon. The constructors
     * without an image argument pass it for that reason.
     */
    private static final ImageIcon ATO_SPLASH_RESOURCE = new ImageIcon(){};

    /////////////////////////////////////////////////////////////////////////////
    //
    // constructors and destroyer
    //
    /////////////////////////////////////////////////////////////////////////////
    /**
     * HapiWrapper constructor (uses platform default encoding)
     */
    public HapiWrapper() {
        // Default splash screen together with the platform default encoding.
        this(ATO_SPLASH_RESOURCE, PLATFORM_ENCODING);
    }

    /**
     * HapiWrapper constructor (uses platform default encoding)
     * @param splashImage a custom splash image to show whilst CSI initialises.  pass null for no splash image.
     */
    public HapiWrapper(final ImageIcon splashImage) {
        // Caller's splash image, or no splash if it is null, with the platform default encoding.
        this(splashImage, PLATFORM_ENCODING);
    }

    /**
     * HapiWrapper constructor
     * @param encodingCharset The Charset that the calling wrapper is using to interpret the bytes used to represent
     * text.  This should be either:
     *
     *   * Set to a Charset supported by Java
     *   (see the java.nio.charset.Charset API docs for a list of supported Charsets).  Set this value
     *   to the name of that Charset to note that the char[]/String(s) passed to this class is encoded
     *   using that Charset.  An UnsupportedCharsetException will be thrown if Java cannot encode to this
     *   Charset or if the name is invalid.
     *   * Set to PLATFORM_ENCODING
     *
     * @throws UnsupportedCharsetException
     */
    public HapiWrapper(String encodingCharset) throws UnsupportedCharsetException {
        // Default splash screen with a named charset. The charset checks and exceptions are those
        // of the two-argument constructor.
        this(ATO_SPLASH_RESOURCE, encodingCharset);
    }

    /**
     * See {@link #HapiWrapper(String encodingCharset)}.  This method also allows for the substitution of the splash screen image.
     */
    public HapiWrapper(ImageIcon splashImage, String encodingCharset)
    throws UnsupportedCharsetException {
        // encodingCharset must not be null, because equals is called on it. The marker string
        // skips every check; any other name must resolve to a Charset that can encode.
        if (encodingCharset.equals(PLATFORM_ENCODING)) {
            logInformationMessage("Setting HapiWrapper encoding to platform default");
            m_encodingCharset = encodingCharset;
        } else {
            try {
                // For a well-formed but unknown name, Charset.forName throws
                // UnsupportedCharsetException itself, and it propagates unchanged. A decode-only
                // charset reports canEncode false and is rejected the same way. For example,
                // "UTF-8" passes, while a name containing a space is illegal and raises
                // IllegalCharsetNameException, which is converted below.
                boolean encodeable = Charset.forName(encodingCharset).canEncode();
                if (!encodeable) {
                     throw new UnsupportedCharsetException(
                         "This Java/OS platform doesn't support encoding to the given encoding: "
                             + encodingCharset);
                }
            } catch (IllegalCharsetNameException icne) {
                // Converted so that callers need to handle only the one exception type this
                // constructor declares.
                throw new UnsupportedCharsetException(icne.getMessage());
            }
            logInformationMessage("Setting HapiWrapper encoding to: " + encodingCharset);
            m_encodingCharset = encodingCharset;
        }
        // Runs after m_encodingCharset is assigned on both branches. It starts the background Csi
        // thread, so initialisation is already under way when the constructor returns.
        init(splashImage);
    }
    
    /**
     * Creates the splash screen inside a privileged block, then builds the Csi on a separate
     * thread so that the constructor does not wait for it. Operations later synchronise with that
     * thread through the latch.
     */
    private void init(final ImageIcon splashImage) {
    	AccessController.doPrivileged(
    				new PrivilegedAction(){
						public Object run() {
					    	// Three cases. Null means no splash. The ATO_SPLASH_RESOURCE marker
					    	// gives the default SplashScreen. Any other icon is wrapped in a new
					    	// SplashScreen. The window is only created here;
					    	// waitForCsiInstantiation decides when it is shown.
					    	if(splashImage == null){
					    		logInformationMessage("Starting HapiWrapper with no splash screen.");
					    		m_splash = null;
					    	}else if(ATO_SPLASH_RESOURCE.equals(splashImage)){
					    		logInformationMessage("Starting HapiWrapper with the default (Exampleco) splash screen.");
					    		m_splash = new SplashScreen();
					    	}else{
					    		logInformationMessage("Starting HapiWrapper with a custom splash resource.");
					    		m_splash = new SplashScreen(splashImage); 
					    	}
							return null;
						}
				});

        // Initialize the CSI and then signal the initialization latch.
        final Thread csiInitThread =
            new Thread(new Runnable()
            {
                public void run()
                {
                    AccessController.doPrivileged(new PrivilegedAction()
                    {
                        public Object run()
                        {
                            // Initialize the Csi object and signal the latch.
                            m_Csi = new Csi(new CertificateValidator(), PackageFormat.SMIME);
                            // Signalled only after m_Csi has been assigned, so the latch's release
                            // comes after the assignment. If the Csi constructor throws, the latch
                            // is never signalled, and waiters return only when their 60-second
                            // timeout runs out.
                            m_csiInitializationLatch.signal();
                            logInformationMessage("HapiWrapper has instantiated the CSI object.");
                            return null;
                        }
                    });
                }
            });
        csiInitThread.setPriority(Thread.MAX_PRIORITY);
        csiInitThread.start();
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //
    // public API
    //
    /////////////////////////////////////////////////////////////////////////////
    public int signForAuthentication(final String plainText, final String termsConditions) {

        // Signs plainText together with termsConditions through Csi.signForAuthentication and
        // returns a status constant; the package and other details are then available from the
        // getters. Null arguments, and text the chosen charset cannot round-trip, are rejected
        // before any wait on the Csi, so those calls return at once even while it is still
        // initialising.
        int status;
        if (plainText == null || termsConditions == null) {
            // Early rejections still replace m_lastPackageInfo, so getLastErrorMessage and the
            // error-code getters describe this failure and not the previous call.
            m_lastPackageInfo =
                    new MessageResult(
                            ErrorCode.ILLEGAL_ARGUEMENT_EXCEPTION.getErrorCode(),
                            "The parameters passed to the method HapiWrapper.signForAuthentication() cannot be null.");
            return ILLEGAL_ARGUMENT;
        } else if(!CanEncodePlainText(plainText)) {
            m_lastPackageInfo = new MessageResult(
                            ErrorCode.UNSUPPORTED_CODING_EXCEPTION.getErrorCode(),
                            "The plainText passed to the method HapiWrapper.signForAuthentication() cannot be encoded "
                             + "using the chosen encoding [" + m_encodingCharset + "].");
            return UNSUPPORTED_CODING;
        }

        // Blocks until the background thread has built m_Csi, showing the splash screen if needed.
        // It must come before the privileged block, which dereferences m_Csi.
        waitForCsiInstantiation();

        // CanEncodePlainText has already accepted the text, so no characters are replaced during
        // encoding. With PLATFORM_ENCODING the platform default charset is used.
        m_plainText = EncodeToChosenCharset(plainText, m_encodingCharset);
        m_termsConditions = termsConditions;

        // The action reads the fields rather than the parameters and keeps its own tmpStatus,
        // which starts at UNDEFINED. Each caught exception becomes a status plus a MessageResult.
        // Any other exception escapes doPrivileged to the caller and leaves m_lastPackageInfo as
        // the previous call set it.
        Integer tmpStatus = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
                                        int tmpStatus = UNDEFINED;

                                        public Object run() {
                                        	logInformationMessage("HapiWrapper signForAuthentication started.");
                                            try {
                                                m_package = m_Csi.signForAuthentication(m_plainText, m_termsConditions);
                                                tmpStatus = SUCCESS;
                                                // The second argument is false in the authentication
                                                // signing methods and true in the non-repudiation
                                                // ones.
                                                m_lastPackageInfo = new MessageResult(m_package, false);
                                            } catch (final CancelledOperationException coe) {
                                                tmpStatus = CANCELLED_OPERATION;
                                                m_lastPackageInfo = new MessageResult(coe);
                                            } catch (final IllegalArgumentException iae) {
                                                tmpStatus = ILLEGAL_ARGUMENT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, iae.getMessage());
                                            } catch (final CsiGeneralException cge) {
                                                tmpStatus = CSI_GENERAL;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, cge);
                                            }

                                            // Boxed because PrivilegedAction.run returns Object;
                                            // it is unboxed again after doPrivileged returns.
                                            return new Integer(tmpStatus);
                                        }
        });

        status = tmpStatus.intValue();
        logInformationMessage("HapiWrapper signForAuthentication finished.");

        return status;
    }

    /**
     * Works like signForAuthentication, but also encrypts for one recipient, given as Base64
     * certificate text without header or footer lines. A null certificate string is rejected up
     * front with ILLEGAL_ARGUMENT.
     */
    public int signForAuthenticationAndEncrypt(
        final String plainText, final String termsConditions, final String encryptionCert) {

        int status;

        if (plainText == null || termsConditions == null || encryptionCert == null) {
            m_lastPackageInfo =
                    new MessageResult(
                            ErrorCode.ILLEGAL_ARGUEMENT_EXCEPTION.getErrorCode(),
                            "The parameters passed to the method HapiWrapper.signForAuthenticationAndEncrypt() cannot be null.");
            return ILLEGAL_ARGUMENT;
        } else if(!CanEncodePlainText(plainText)) {
            m_lastPackageInfo = new MessageResult(
                            ErrorCode.UNSUPPORTED_CODING_EXCEPTION.getErrorCode(),
                            "The plainText passed to the method HapiWrapper.signForAuthentication() cannot be encoded "
                             + "using the chosen encoding [" + m_encodingCharset + "].");
            return UNSUPPORTED_CODING;
        }

        waitForCsiInstantiation();

        m_plainText = EncodeToChosenCharset(plainText, m_encodingCharset);
        m_termsConditions = termsConditions;
        m_encryptionCert = encryptionCert;

        Integer tmpStatus = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
                                        int tmpStatus = UNDEFINED;

                                        public Object run() {
                                        	logInformationMessage("HapiWrapper signForAuthenticationAndEncrypt started.");
                                            try {
                                            	// The Csi takes a Vector of recipient certificates;
                                            	// here it always holds exactly the one decoded
                                            	// certificate.
                                            	Vector v = new Vector();
                                            	v.add(decodedEncryptionCertificate(m_encryptionCert));
                                                m_package =
                                                    m_Csi.signForAuthenticationAndEncrypt(
                                                    	m_plainText, m_termsConditions, v);
                                                tmpStatus = SUCCESS;
                                                m_lastPackageInfo = new MessageResult(m_package, false);

                                            } catch (final CertificateException ex) {
                                                // A certificate that fails to decode or parse and
                                                // one the Csi rejects with CsiCertificateException
                                                // both report INVALID_CERT.
                                                tmpStatus = INVALID_CERT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ex.getMessage());
                                            } catch (final IOException ex) {
                                                // An IOException raised while decoding the
                                                // certificate also counts as INVALID_CERT rather
                                                // than a general error.
                                                tmpStatus = INVALID_CERT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ex.getMessage());
                                            } catch (final CancelledOperationException coe) {
                                                tmpStatus = CANCELLED_OPERATION;
                                                m_lastPackageInfo = new MessageResult(coe);
                                            } catch (final CsiCertificateException ex) {
                                                tmpStatus = INVALID_CERT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ex);
                                            } catch (final IllegalArgumentException iae) {
                                                tmpStatus = ILLEGAL_ARGUMENT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, iae.getMessage());
                                            } catch (final CsiGeneralException cge) {
                                                tmpStatus = CSI_GENERAL;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, cge);
                                            }

                                            return new Integer(tmpStatus);
                                        }
                                    });

        status = tmpStatus.intValue();
        logInformationMessage("HapiWrapper signForAuthenticationAndEncrypt finished.");

        return status;
    }

    /**
     * Signs for non-repudiation and labels the content as MimeType.PLAIN_TEXT. The null check,
     * encodability check, wait and status mapping match signForAuthentication.
     */
    public int signForNonRepudiation(final String plainText, final String termsConditions) {

        int status;

        if (plainText == null || termsConditions == null) {
            m_lastPackageInfo =
                    new MessageResult(
                            ErrorCode.ILLEGAL_ARGUEMENT_EXCEPTION.getErrorCode(),
                            "The parameters passed to the method HapiWrapper.signForNonRepudiation() cannot be null.");
            return ILLEGAL_ARGUMENT;
        } else if(!CanEncodePlainText(plainText)) {
            m_lastPackageInfo = new MessageResult(
                            ErrorCode.UNSUPPORTED_CODING_EXCEPTION.getErrorCode(),
                            "The plainText passed to the method HapiWrapper.signForAuthentication() cannot be encoded "
                             + "using the chosen encoding [" + m_encodingCharset + "].");
            return UNSUPPORTED_CODING;
        }

        waitForCsiInstantiation();

        m_plainText = EncodeToChosenCharset(plainText, m_encodingCharset);
        m_termsConditions = termsConditions;

        Integer tmpStatus = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
                                        int tmpStatus = UNDEFINED;

                                        public Object run() {
                                        	logInformationMessage("HapiWrapper signForNonRepudiation started.");
                                            try {
                                                m_package =
                                                    m_Csi.signForNonRepudiation(m_plainText, MimeType.PLAIN_TEXT, m_termsConditions);
                                                tmpStatus = SUCCESS;
                                                // Passes true, where the authentication signing
                                                // methods pass false.
                                                m_lastPackageInfo = new MessageResult(m_package, true);

                                            } catch (final CancelledOperationException coe) {
                                                tmpStatus = CANCELLED_OPERATION;
                                                m_lastPackageInfo = new MessageResult(coe);
                                            } catch (final IllegalArgumentException iae) {
                                                tmpStatus = ILLEGAL_ARGUMENT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, iae.getMessage());
                                            } catch (final CsiGeneralException cge) {
                                                tmpStatus = CSI_GENERAL;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, cge);
                                            }

                                            return new Integer(tmpStatus);
                                        }
                                    });

        status = tmpStatus.intValue();
        logInformationMessage("HapiWrapper signForNonRepudiation finished.");

        return status;
    }

    /**
     * Combines non-repudiation signing with encryption to a single recipient. The checks and
     * status mapping match signForAuthenticationAndEncrypt.
     */
    public int signForNonRepudiationAndEncrypt(
        final String plainText, final String termsConditions, final String encryptionCert) {

        int status;

        if (plainText == null || termsConditions == null || encryptionCert == null) {
            m_lastPackageInfo =
                    new MessageResult(
                            ErrorCode.ILLEGAL_ARGUEMENT_EXCEPTION.getErrorCode(),
                            "The parameters passed to the method HapiWrapper.signForNonRepudiationAndEncrypt() cannot be null.");
            return ILLEGAL_ARGUMENT;
        } else if(!CanEncodePlainText(plainText)) {
            m_lastPackageInfo = new MessageResult(
                            ErrorCode.UNSUPPORTED_CODING_EXCEPTION.getErrorCode(),
                            "The plainText passed to the method HapiWrapper.signForAuthentication() cannot be encoded "
                             + "using the chosen encoding [" + m_encodingCharset + "].");
            return UNSUPPORTED_CODING;
        }

        waitForCsiInstantiation();

        m_plainText = EncodeToChosenCharset(plainText, m_encodingCharset);
        m_termsConditions = termsConditions;
        m_encryptionCert = encryptionCert;

        Integer tmpStatus = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
                                        int tmpStatus = UNDEFINED;

                                        public Object run() {
                                        	logInformationMessage("HapiWrapper signForNonRepudiationAndEncrypt started.");
                                            try {
                                            	Vector v = new Vector();
                                            	// Decoding inside the try block lets a malformed
                                            	// certificate come back as the INVALID_CERT status
                                            	// rather than as an exception.
                                            	v.add(decodedEncryptionCertificate(m_encryptionCert));
                                                m_package =
                                                    m_Csi.signForNonRepudiationAndEncrypt(
                                                        m_plainText, MimeType.PLAIN_TEXT, m_termsConditions, v);
                                                tmpStatus = SUCCESS;
                                                m_lastPackageInfo = new MessageResult(m_package, true);

                                            } catch (final CertificateException ex) {
                                                tmpStatus = INVALID_CERT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ex.getMessage());
                                            } catch (final IOException ex) {
                                                tmpStatus = INVALID_CERT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ex.getMessage());
                                            } catch (final CancelledOperationException coe) {
                                                tmpStatus = CANCELLED_OPERATION;
                                                m_lastPackageInfo = new MessageResult(coe);
                                            } catch (final CsiCertificateException ex) {
                                                tmpStatus = INVALID_CERT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ex);
                                            } catch (final IllegalArgumentException iae) {
                                                tmpStatus = ILLEGAL_ARGUMENT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, iae.getMessage());
                                            } catch (final CsiGeneralException cge) {
                                                tmpStatus = CSI_GENERAL;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, cge);
                                            }

                                            return new Integer(tmpStatus);
                                        }
                                    });

        status = tmpStatus.intValue();
        logInformationMessage("HapiWrapper signForNonRepudiationAndEncrypt finished.");

        return status;
    }

    /**
     * Encrypts without signing. There is no CanEncodePlainText check here, so this method never
     * returns UNSUPPORTED_CODING.
     */
    public int encrypt(final String plainText, final String encryptionCert) {

        int status;

        if (plainText == null || encryptionCert == null) {
            m_lastPackageInfo =
                    new MessageResult(
                            ErrorCode.ILLEGAL_ARGUEMENT_EXCEPTION.getErrorCode(),
                            "The parameters passed to the method HapiWrapper.encrypt() cannot be null.");
            return ILLEGAL_ARGUMENT;
        }

        waitForCsiInstantiation();

        // The text becomes bytes in the platform default charset, whatever m_encodingCharset
        // holds. decrypt turns its result back into a String the same way.
        m_plainText = plainText.getBytes();
        m_encryptionCert = encryptionCert;

        Integer tmpStatus = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
                                        int tmpStatus = UNDEFINED;

                                        public Object run() {
                                        	logInformationMessage("HapiWrapper encrypt started.");
                                            try {
                                            	Vector v = new Vector();
                                            	v.add(decodedEncryptionCertificate(m_encryptionCert));
                                                m_package =
                                                    m_Csi.encryptMessage(m_plainText, v);
                                                tmpStatus = SUCCESS;
                                                m_lastPackageInfo = new MessageResult(m_package);

                                            } catch (final CertificateException ex) {
                                                tmpStatus = INVALID_CERT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ex.getMessage());
                                            } catch (final IOException ex) {
                                                tmpStatus = INVALID_CERT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ex.getMessage());
                                            } catch (final CancelledOperationException coe) {
                                                tmpStatus = CANCELLED_OPERATION;
                                                m_lastPackageInfo = new MessageResult(coe);
                                            } catch (final CsiCertificateException ex) {
                                                tmpStatus = INVALID_CERT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ex);
                                            } catch (final IllegalArgumentException iae) {
                                                tmpStatus = ILLEGAL_ARGUMENT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, iae.getMessage());
                                            } catch (final CsiGeneralException cge) {
                                                tmpStatus = CSI_GENERAL;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, cge);
                                            }

                                            return new Integer(tmpStatus);
                                        }
                                    });

        status = tmpStatus.intValue();
        logInformationMessage("HapiWrapper encrypt finished.");

        return status;
    }

    /**
     * Checks a signed package supplied as text. The signer details and the message are then read
     * from m_lastPackageInfo through getMessage, getSigningCertificateFingerprint,
     * getSigningCertificateAbn, getSigningTime and getIsSignedForNonRepudiation.
     */
    public int verify(final String packageText) {

        int status;

        if (packageText == null) {
            m_lastPackageInfo =
                    new MessageResult(
                            ErrorCode.ILLEGAL_ARGUEMENT_EXCEPTION.getErrorCode(),
                            "The parameters passed to the method HapiWrapper.verify() cannot be null.");
            return ILLEGAL_ARGUMENT;
        }

        waitForCsiInstantiation();

        // The package text is converted with the platform default charset. Only the MessageResult
        // below receives m_encodingCharset.
        m_package = packageText.getBytes();

        Integer tmpStatus = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
                                        int tmpStatus = UNDEFINED;

                                        public Object run() {
                                        	logInformationMessage("HapiWrapper verify started.");
                                            try {
                                                MessageInfo cmsi = m_Csi.verifySignedMessage(m_package);
                                                m_lastPackageInfo = new MessageResult(m_package, m_encodingCharset, cmsi);
                                                // The status comes from the MessageResult built from
                                                // the Csi's MessageInfo rather than being fixed at
                                                // SUCCESS, so the returned code is whatever that
                                                // result records.
                                                tmpStatus = m_lastPackageInfo.status;
                                            } catch (final InvalidPackageException ipe) {
                                                // Only the three package-reading methods map
                                                // InvalidPackageException; the signing and encrypt
                                                // methods have no such branch.
                                                tmpStatus = HapiWrapper.INVALID_PACKAGE;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ipe.getMessage());
                                            } catch (final CancelledOperationException coe) {
                                                tmpStatus = HapiWrapper.CANCELLED_OPERATION;
                                                m_lastPackageInfo = new MessageResult(coe);
                                            } catch (final IllegalArgumentException iae) {
                                                tmpStatus = HapiWrapper.ILLEGAL_ARGUMENT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, iae.getMessage());
                                            } catch (final CsiGeneralException cge) {
                                                tmpStatus = HapiWrapper.CSI_GENERAL;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, cge);
                                            }

                                            return new Integer(tmpStatus);

                                        }
                                    });

        status = tmpStatus.intValue();
        logInformationMessage("HapiWrapper verify finished.");

        return status;

    }

    /**
     * Same flow and status mapping as verify, but the Csi decrypts the package before checking the
     * signature.
     */
    public int decryptAndVerify(final String packageText) {

        int status;

        if (packageText == null) {
            m_lastPackageInfo =
                    new MessageResult(
                            ErrorCode.ILLEGAL_ARGUEMENT_EXCEPTION.getErrorCode(),
                            "The parameters passed to the method HapiWrapper.decryptAndVerify() cannot be null.");
            return ILLEGAL_ARGUMENT;
        }

        waitForCsiInstantiation();

        m_package = packageText.getBytes();

        Integer tmpStatus = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
                                        int tmpStatus = UNDEFINED;

                                        public Object run() {
                                        	logInformationMessage("HapiWrapper decryptAndVerify started.");
                                            try {
                                                MessageInfo cmsi = m_Csi.decryptAndVerifySignedMessage(m_package);
                                                m_lastPackageInfo = new MessageResult(m_package, m_encodingCharset, cmsi);
                                                tmpStatus = m_lastPackageInfo.status;
                                            } catch (final InvalidPackageException ipe) {
                                                tmpStatus = HapiWrapper.INVALID_PACKAGE;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ipe.getMessage());
                                            } catch (final CancelledOperationException coe) {
                                                tmpStatus = HapiWrapper.CANCELLED_OPERATION;
                                                m_lastPackageInfo = new MessageResult(coe);
                                            } catch (final IllegalArgumentException iae) {
                                                tmpStatus = HapiWrapper.ILLEGAL_ARGUMENT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, iae.getMessage());
                                            } catch (final CsiGeneralException cge) {
                                                tmpStatus = HapiWrapper.CSI_GENERAL;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, cge);
                                            }

                                            return new Integer(tmpStatus);

                                        }
                                    });

        status = tmpStatus.intValue();
        logInformationMessage("HapiWrapper decryptAndVerify finished.");

        return status;

    }

    /**
     * Decrypts without checking a signature. The decrypted bytes replace m_plainText and are
     * exposed as text through getMessage.
     */
    public int decrypt(final String packageText) {

        int status;

        if (packageText == null) {
            m_lastPackageInfo =
                    new MessageResult(
                            ErrorCode.ILLEGAL_ARGUEMENT_EXCEPTION.getErrorCode(),
                            "The parameters passed to the method HapiWrapper.decryptAndVerify() cannot be null.");
            return ILLEGAL_ARGUMENT;
        }

        waitForCsiInstantiation();

        m_package = packageText.getBytes();

        Integer tmpStatus = (Integer) AccessController.doPrivileged(new PrivilegedAction() {
                                        int tmpStatus = UNDEFINED;

                                        public Object run() {
                                        	logInformationMessage("HapiWrapper decrypt started.");
                                            try {
                                                // m_plainText is overwritten only if decryptMessage
                                                // returns normally. On any caught exception it keeps
                                                // its value from the previous call.
                                                m_plainText = m_Csi.decryptMessage(m_package);
                                                tmpStatus = SUCCESS;
                                                m_lastPackageInfo = new MessageResult(m_package);
                                                // The decrypted text is the message (encrypt() encodes with the default charset).
                                                m_lastPackageInfo.text = new String(m_plainText);
                                            } catch (final InvalidPackageException ipe) {
                                                tmpStatus = HapiWrapper.INVALID_PACKAGE;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, ipe.getMessage());
                                            } catch (final CancelledOperationException coe) {
                                                tmpStatus = HapiWrapper.CANCELLED_OPERATION;
                                                m_lastPackageInfo = new MessageResult(coe);
                                            } catch (final IllegalArgumentException iae) {
                                                tmpStatus = HapiWrapper.ILLEGAL_ARGUMENT;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, iae.getMessage());
                                            } catch (final CsiGeneralException cge) {
                                                tmpStatus = HapiWrapper.CSI_GENERAL;
                                                m_lastPackageInfo = new MessageResult(tmpStatus, cge);
                                            }

                                            return new Integer(tmpStatus);

                                        }
                                    });

        status = tmpStatus.intValue();
        logInformationMessage("HapiWrapper decrypt finished.");

        return status;

    }

    /**
     * Decodes a Base64 encoded string certificate representation
     * that has no "----BEGIN CERTIFICATE----" header or footer lines.
     */
    private X509Certificate decodedEncryptionCertificate(String certificateText) throws CertificateException, IOException {
    	// Expects bare Base64 text. The decoded bytes must form a single certificate that the
    	// factory can parse.
    	InputStream in = null;
		X509Certificate encryptionCert = null;
		// A null argument becomes a CertificateException, so the calling action reports
		// INVALID_CERT instead of failing on a null dereference.
		if(certificateText==null)  throw new CertificateException("null certificate"); 
    	byte[] certInputStream = Base64.decode(
    			new ByteArray(certificateText.getBytes())).getDefensiveBytes();
    	in = new ByteArrayInputStream(certInputStream);
		CertificateFactory certFactory = Providers.getX509Factory();
		// generateCertificate reads one certificate from the decoded bytes and throws
		// CertificateException if they do not hold one.
		encryptionCert = (X509Certificate)certFactory.generateCertificate(in);
		in.close();
		return encryptionCert;
    }
    
    /**
     * Like every getter below, this reads m_lastPackageInfo, so at least one operation must have
     * run since construction or since cleanUp.
     */
    public String getPackage() {
        return m_lastPackageInfo.content;

    }

    public String getMessage() {
        return m_lastPackageInfo.text;

    }

    public String getSigningCertificateFingerprint() {
        return m_lastPackageInfo.certFingerprint;

    }

    public String getSigningCertificateAbn() {
        return m_lastPackageInfo.signerAbn;

    }

    public String getIsSignedForNonRepudiation() {
        return m_lastPackageInfo.nonRepudiationSigned;

    }

    public String getSigningTime() {
        return m_lastPackageInfo.signingTime;

    }

    /**
     * Returns the wrapper's own status constant as a decimal string; for example,
     * CANCELLED_OPERATION gives "4".
     */
    public String getLastErrorCode() {
        return String.valueOf(m_lastPackageInfo.status);

    }

    /**
     * Reads the separate errorCode field of the last result rather than the wrapper status, also
     * returned as a decimal string.
     */
    public String getLastErrorCodeFromHapi() {
        return String.valueOf(m_lastPackageInfo.errorCode);

    }

    /**
     * Returns the number of bad password attempts if the last operation was cancelled, otherwise an empty string.
     */
    public String getLastCancelledOperationBadPasswords() {
        String retVal = "";

        // Example: after a cancelled operation the count is returned as digits, such as "2". After
        // any other status, including SUCCESS, the result is "".
        if (m_lastPackageInfo.status == CANCELLED_OPERATION) {
            retVal = String.valueOf(m_lastPackageInfo.invalidPasswordAttempts);
        }

        return retVal;

    }

    public String getLastErrorMessage() {
        return m_lastPackageInfo.message;

    }

    public void logDebugMessage(String message) {
        // Writes directly to standard output, bypassing Logs, and flushes so that the line appears
        // at once.
        System.out.println(message);
        System.out.flush();
    }
    
    /**
	* Wait for the instantiation of the CSI object which occurs in a different thread
	*/
    private void waitForCsiInstantiation(){
    	// Once m_Csi is set, later calls return immediately and show no splash screen.
    	if(m_Csi==null){
    		if(m_splash !=null){
    			m_splash.setVisible(true);
    		}
    		final long timeLatchStarted = System.currentTimeMillis();
    		try {
                // Waits at most 60000 ms. A false return means the latch was not released in time;
                // the method still returns, with m_Csi still null if the thread has not finished.
                if(!m_csiInitializationLatch.awaitTimeout(60000)){
                	logInformationMessage("CSI was not initialised within 60 seconds of the splash screen");
                }
            } catch (InterruptedException ex) {
        		logInformationMessage("The thread was interrupted while waiting for the CSI initialisation latch to release");
            }
            //keep the splash screen visible for at least one second
            final long totalWaiting = (timeLatchStarted + 1000) - System.currentTimeMillis();
            if (totalWaiting > 0) {
            	try {
					Thread.sleep(totalWaiting);
				} catch (InterruptedException e) {
					//ignore
				}
            }
    		if(m_splash !=null){
    			m_splash.setVisible(false);
    		}
    	}
    }

    final void logInformationMessage(final String message) {
        // Runs Logs.log with this code's own permissions, so a less privileged caller on the stack
        // does not stop logging. It is called from the constructor, from the public methods and
        // from inside other privileged actions.
        AccessController.doPrivileged(new PrivilegedAction() {
                                            public Object run() {
                                                Logs.log(CsiLogCategory.INFO, message);
                                                return null;
                                            }
                                        });
    }

    /**
     * Clean up the HapiWrapper and dereference as much as possible to make
     * the wrapper eligible for GC.
     */
    public synchronized void cleanUp() {
        // Leaves m_Csi in place, so a later operation skips the wait. Until another operation
        // runs, the getters fail because m_lastPackageInfo is null.
        m_package = null;
        m_encryptionCert = null;
        m_lastPackageInfo = null;
        System.gc();
    }

    /**
     * Checks whether using the chosen encoding, all of the passed plainText will be encoded
     * and decoded without error.
     * @param plainText
     * @return True if using the chosen encoding, all of the passed plainText can be encoded
     * and decoded without error.
     */
    private boolean CanEncodePlainText(String plainText) {
        // The platform marker bypasses the check, so with PLATFORM_ENCODING this always returns
        // true.
        if(m_encodingCharset.equals(PLATFORM_ENCODING)) {
            return true;
        }

        Charset cs = Charset.forName(m_encodingCharset);
        CharsetEncoder ce = cs.newEncoder();

        // Rejects characters the charset cannot map at all; for example, '€' under ISO-8859-1
        // returns false here.
        if (!ce.canEncode(plainText)) {
            return false;
        }

        try {
            // Encoders and decoders from newEncoder and newDecoder report errors by default, so
            // any malformed or unmappable sequence in the round trip throws
            // CharacterCodingException and gives false.
            ByteBuffer btb = ce.encode(CharBuffer.wrap(plainText));
            CharsetDecoder cd = cs.newDecoder();
            cd.decode(btb);
        } catch (CharacterCodingException cce) {
            return false;
        }
        return true;
    }

    /**
     * Encodes a String to an array of bytes using the given encoding Charset (as a name)
     * An UnsupportedCharsetException will be thrown if not supported.
     * @param plainText
     * @param encodingCharset
     * @return Encoded text
     */
    static byte[] EncodeToChosenCharset(String plainText, String encodingCharset) {
        // PLATFORM_ENCODING uses String.getBytes with the platform default charset.
        if(encodingCharset.equals(PLATFORM_ENCODING)) {
            return plainText.getBytes();
        }

        Charset charset = Charset.forName(encodingCharset);
        // Charset.encode replaces unmappable characters with the charset's replacement bytes
        // instead of throwing. The signing methods call CanEncodePlainText first so that no such
        // replacement happens.
        ByteBuffer bbuf = charset.encode(plainText);
        // The returned buffer's backing array can be longer than the encoded output, so exactly
        // limit() bytes are copied from position 0. For example, "é" in UTF-8 gives a limit of 2.
        byte[] rv = new byte[bbuf.limit()];
        bbuf.get(rv);
        return rv;
    }

    /**
     * Decodes a String from an array of bytes using the given encoding Charset (as a name)
     * An UnsupportedCharsetException will be thrown if not supported.
     * @param cipherText
     * @param encodingCharset
     * @return String
     */
    static String DecodeFromChosenCharset(byte[] cipherText, String encodingCharset) {
        // The reverse of EncodeToChosenCharset: PLATFORM_ENCODING builds the String with the
        // platform default charset.
        if(encodingCharset.equals(PLATFORM_ENCODING)) {
            return new String(cipherText);
        }

        Charset charset = Charset.forName(encodingCharset);
        // Charset.decode replaces malformed bytes with the charset's replacement string instead of
        // throwing, so a String is always returned.
        return charset.decode(ByteBuffer.wrap(cipherText)).toString();
    }
}
