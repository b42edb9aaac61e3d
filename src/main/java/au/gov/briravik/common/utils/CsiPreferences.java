package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CertificateStoreType;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.base64.Base64;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;

/**
 * Contains the current running instances preferences. <br>
 */
public final class CsiPreferences extends PreferencesFile {

    /**
     * Simply a static final value used to indicate that a user's certificate.
     * <br>
     * selection method is manual. <br>
     */
    public static final int SELECTION_METHOD_MANUAL = 0;

    /**
     * Simply a static final value used to indicate that a user's certificate.
     * <br>
     * selection method is automatic. <br>
     */
    public static final int SELECTION_METHOD_AUTOMATIC = 1;

    /**
     * Constant for the lowest logging level. <br>
     */
    public static final int LOG_PRIORITY_DEFAULT = 1;

    /**
     * Constant for maximum logging level. <br>
     */
    public static final int LOG_PRIORITY_MAX = 5;

    /**
     * The directory where the preferences file is located. <br>
     */
    protected static final File CSI_HOME_DIR = new File(System.getProperty(
            "user.home"), ".csi");

    /**
     * The preferences file. <br>
     */
    private static final File CONFIG_FILE = new File(CSI_HOME_DIR,
                                                     "config");

    /**
     * Defines the location of the Signing Store file to write to and read from.
     * <br>
     */
    private static final File CSI_STORE_FILE = new File(CSI_HOME_DIR,
                                                        "csistore");

    /**
     * Defines the location of the Signing Store backup file, to be used if
     * corrupt. <br>
     */
    private static final File CSI_STORE_BACKUP_FILE = new File(
            CSI_HOME_DIR,
            "csistore.bak");

    /**
     * @see DefaultProperties#getProperties()
     */
    public static DefaultProperties defaultSettings =
            DefaultProperties.
            INSTANCE;

    /**
     * The single instance of this class. <br>
     */
    private static final CsiPreferences INSTANCE = new CsiPreferences();

    /**
     * 
     * @return The preference instance.
     */
    public static CsiPreferences getInstance() {
        // The single instance is built during class initialisation, so the config file is first
        // read when this class is first used.
        return INSTANCE;
    }

    /**
     * Overridden to hide the interface. <br>
     * 
     * @return If the management utility warning message is to be shown. <br>
     */

    @Override
    public boolean isShowManagementUtilityWarning() {
        return super.isShowManagementUtilityWarning();
    }

    /**
     * @param b
     *        If the management utility warning message is to be shown. <br>
     */

    public void setShowManagementUtilityWarning(boolean b) {
        putBoolean("SHOW_MANAGEMENT_UTILITY_WARNING", b);
    }

    /**
     * @return The version of this product in the form n.n.n.
     */
    public String getVersion() {
        String version;
        try {
            // The version comes from the implementation version of the package, as loaded through
            // the system class loader. The fallback "3.1.17" is returned when there is no package,
            // the package has no version, or the system loader cannot find this class.
            Class csiPrefs =
                    ClassLoader.getSystemClassLoader().loadClass(
                            getClass()
                                    .getName());
            Package pack = csiPrefs.getPackage();
            if (pack == null) {
                version = "3.1.17";
            } else {
                version = pack.getImplementationVersion();
                if (version == null) {
                    version = "3.1.17";
                }
            }

        } catch (ClassNotFoundException e) {
            Logs.log(
                    CsiLogCategory.PREFERENCES,
                    "Could not get the package for the Preferences class.", e);
            version = "3.1.17";
        }
        return version;
    }

    /**
     * @return The major and minor version of this product. That is n.n
     */
    public String getMajorMinorVersion() {
        String version = getVersion();
        // This finds the second '.', so "3.1.17" gives index 3 and returns "3.1". A version with
        // one dot or none, such as "3.1" or "3", is returned unchanged.
        int index = version.indexOf('.');
        index = version.indexOf('.', index + 1);
        if (index == -1) {
            return version;
        }
        return version.substring(0, index);
    }

    /**
     * Retrieve the location of the CSIStore File.
     * 
     * @return CSI Store file path
     */
    public File getCsiStoreFile() {
        return CSI_STORE_FILE;
    }

    /**
     * Retrieve the location of the CSIStore Backup File.
     * 
     * @return CSI Store backup file path
     */
    public File getCsiStoreBackupFile() {
        return CSI_STORE_BACKUP_FILE;
    }

    /**
     * This method is used to set Use logging Flag in preference.
     * 
     * @param useLog
     *        whether to use log
     */
    public void setUseLog(boolean useLog) {
        putBoolean("USE_LOG", useLog);
    }

    /**
     * Overrides the super class so that a stored value outside the inclusive
     * range 1 <-> 5 falls back to the default log level. <br>
     * {@inheritDoc}
     */
    @Override
    public int getLogLevel() {
        // A stored value outside 1 to 5, such as a hand-edited 0 or 9, is replaced by the default
        // level rather than rejected.
        int priority = super.getLogLevel();
        if (priority < 1 || priority > 5) {
            priority = defaultSettings.getLogLevel();
        }
        return priority;
    }

    /**
     * This method is used to set The Log Level in preference.
     * 
     * @param logLevel
     *        the log level value
     * @throws IllegalArgumentException
     *         If the logLevel is outside the inclusive range 1 <-> 5.
     */
    public void setLogLevel(int logLevel) {
        if (logLevel >= LOG_PRIORITY_DEFAULT && logLevel <= LOG_PRIORITY_MAX) {
            putInt(
                  "LOG_LEVEL", logLevel);
        } else {
            throw new IllegalArgumentException("Log priority must be "
                    + "in the range 1 to 5.");
        }
    }

    /**
     * Set the Location (the full path) to the log file.
     * 
     * @param location
     *        The full path to the log.
     */
    public void setLogLocation(String location) {
        storeProperty("LOG_LOCATION", location);
    }

    /**
     * Set the last Width of the manual management utility that the user used.
     * 
     * @param width
     *        The width.
     */
    public void setLastManUtilWidth(String width) {
        storeProperty("LAST_MAN_UTIL_WIDTH", width);
    }

    /**
     * Set the last Height of the manual management utility that the user used.
     * 
     * @param height
     *        The height.
     */
    public void setLastManUtilHeight(String height) {
        storeProperty("LAST_MAN_UTIL_HEIGHT", height);
    }

    /**
     * This method is used to set Max log size value in preference.
     * 
     * @param value
     *        the new maximum log size
     * @throws IllegalArgumentException
     *         if the input value is less than 1
     */
    public void setMaxLogSize(int value) throws IllegalArgumentException {
        if (value < 1) {
            throw new IllegalArgumentException(
                    "The log size cannot be less than 1 byte.");
        } else {
            putInt("MAX_LOG_SIZE", value);
        }
    }

    /**
     * Overrides the default implementation to not return manual selection when
     * the server mode is on. <br>
     * {@inheritDoc}
     */
    @Override
    public int getSelectionMethod() {
        // Server mode always reports automatic selection, whatever value is stored under
        // SELECTION_METHOD.
        if (isServerModeEnabled() == true) {
            return SELECTION_METHOD_AUTOMATIC;
        } else {

            return super.getSelectionMethod();
        }

    }

    /**
     * This method is used to set Default selection Method value in preference.
     * 
     * @param method
     *        the new default selection method
     * @throws IllegalArgumentException
     *         if the method passed is not one of the acceptable values
     */
    public void setSelectionMethod(int method)
            throws IllegalArgumentException {
        // Only 0 (manual) and 1 (automatic) are accepted, so every value written here is one of
        // the two constants.
        if (method == SELECTION_METHOD_AUTOMATIC
                || method == SELECTION_METHOD_MANUAL) {
            putInt("SELECTION_METHOD", method);
        } else {
            throw new IllegalArgumentException("Default secection method value"
                    + " is invalid.");
        }
    }

    /**
     * Set the default non-repudiation certificate.
     * 
     * @param nonRepCert
     *        The certificate to save.
     */
    public void setDefaultNonRepudiationCertificate(CsiCertificate nonRepCert) {
        // The selection method is read twice and each read re-checks the file. If the stored value
        // is neither constant, nothing is written.
        if (getSelectionMethod() == SELECTION_METHOD_AUTOMATIC) {
            setNonRepudiationCertificate(nonRepCert);
        }

        if (getSelectionMethod() == SELECTION_METHOD_MANUAL) {
            setLastNonRepudiationCertificate(nonRepCert);
        }
    }

    /**
     * Sets the authentication certificate to use when in auto selection mode, it auto-selects the certificate.
     * 
     * @param authCert
     *        The authentication certificate to be set as default authentication certificate.
     * @return True if the certificate is set correctly, false otherwise
     */
    public boolean setAuthenticationCertificate(CsiCertificate authCert) {
        boolean returnData = false;

        // A null certificate clears both the fingerprint key and the V4 key with the text
        // "null,null", and this counts as success.
        if (authCert == null) {
            storeProperty("AUTHENTICATION_CERTIFICATE", "null,null");
            storeProperty("AUTHENTICATION_CERTIFICATEv4", "null,null");
            returnData = true;
        } else {
            try {
                CertificateStoreType storeType = authCert.getStoreType();
                // Two entries are written: "STORE,sha1-fingerprint" and then "STORE,signature,V4".
                // If the V4 step throws, the fingerprint entry has already been stored but false
                // is returned.
                String value = authCert.getFingerprintAsBase64(Oids.sha1);
                storeProperty("AUTHENTICATION_CERTIFICATE",
                              storeType.toString() + "," + value);

                // The certificate signature is Base64 encoded so that it fits in a single property
                // value.
                String sig =
                        new String(Base64.encode
                                   (new ByteArray(authCert
                                           .getSignature()))
                                   .getBytes());
                storeProperty("AUTHENTICATION_CERTIFICATEv4",
                              storeType
                                      .toString() + "," + sig + "," + "V4");
                returnData = true;
            } catch (CertificateEncodingException e) {
                Logs.log(
                        CsiLogCategory.PREFERENCES,
                        "Unable to set the default authentication certificate",
                        e);
                returnData = false;
            } catch (IOException ioe) {
                Logs
                        .log(CsiLogCategory.PREFERENCES,
                           "Unable to set the default authentication "
                                   + "certificate (Version 4)",
                           ioe);
                returnData = false;
            }

        }
        return returnData;
    }

    /**
     * Returns exactly what getAuthenticationCertificate returns.
     */
    public CsiCertificate getAuthenticationCertificate2() {
        CsiCertificate cert = getAuthenticationCertificate();
        return cert;
    }

    /**
     * Returns exactly what getNonRepudiationCertificate returns.
     */
    public CsiCertificate getNonRepudiationCertificate2() {
        CsiCertificate cert = getNonRepudiationCertificate();
        return cert;
    }

    /**
     * Sets the default identity sets the identity to be used when on automatic selection mode.
     * 
     * @param cs
     *        The identity to be set as default.
     * @return True if the identity is set correctly, false otherwise.
     */
    public boolean setDefaultIdentity(CertificateSet2 cs) {
        boolean returnFlag = false;

        // A null identity writes only DEFAULT_IDENTITY. The authentication and non-repudiation
        // keys keep their values.
        if (cs == null) {
            this.storeProperty("DEFAULT_IDENTITY", "null,null");
            returnFlag = true;
        } else {
            CsiCertificate authCert = cs.getSigningCertificate();
            CsiCertificate nonRepCer = cs.getNonRepudiationCertificate();

            // If both certificates are missing, nothing is stored and false is returned. If only
            // one is missing, its keys are cleared to "null,null".
            if (authCert == null && nonRepCer == null) {
                returnFlag = false;
            } else {
                // Both setters run before their results are combined, so a failure in one does not
                // stop the other from being written.
                boolean flagAuth = this.setAuthenticationCertificate(authCert);
                boolean flagNonRep =
                        this.setNonRepudiationCertificate(nonRepCer);

                returnFlag = flagAuth && flagNonRep;
            }
        }

        return returnFlag;
    }

    /**
     * Set the default authentication certificate.
     * 
     * @param authCert
     *        The certificate to save.
     */
    public void setDefaultAuthenticationCertificate(CsiCertificate authCert) {
        // Automatic mode sets the default, and manual mode records only the last used certificate.
        if (getSelectionMethod() == SELECTION_METHOD_AUTOMATIC) {
            setAuthenticationCertificate(authCert);
        }

        if (getSelectionMethod() == SELECTION_METHOD_MANUAL) {
            setLastAuthenticationCertificate(authCert);
        }
    }

    /**
     *
     * @param nonRepudiationCert
     *        The new non-repudiation certificate to be set as default
     * @return True if the certificate is set correctly, false otherwise
     */
    public boolean setNonRepudiationCertificate(CsiCertificate nonRepudiationCert) {
        boolean returnFlag = false;

        // This mirrors setAuthenticationCertificate: null clears both keys, and a V4 failure
        // leaves the fingerprint entry written but returns false.
        if (nonRepudiationCert == null) {
            storeProperty("NON_REPUDIATION_CERTIFICATE", "null,null");
            storeProperty("NON_REPUDIATION_CERTIFICATEv4", "null,null");
            returnFlag = true;
        } else {
            try {
                CertificateStoreType storeType =
                        nonRepudiationCert.getStoreType();
                String value =
                        nonRepudiationCert.getFingerprintAsBase64(Oids.sha1);
                storeProperty("NON_REPUDIATION_CERTIFICATE",
                              storeType.toString() + "," + value);

                String sig =
                        new String(Base64.encode
                                   (new ByteArray(nonRepudiationCert
                                           .getSignature()))
                                   .getBytes());
                storeProperty("NON_REPUDIATION_CERTIFICATEv4",
                              storeType
                                      .toString() + "," + sig + "," + "V4");
                returnFlag = true;
            } catch (CertificateEncodingException e) {
                Logs
                        .log(CsiLogCategory.PREFERENCES,
                           "Unable to set the default non-repudiation "
                                   + "certificate",
                           e);
                returnFlag = false;
            } catch (IOException ioe) {
                Logs
                        .log(CsiLogCategory.PREFERENCES,
                           "Unable to set the default non-repudiation "
                                   + "certificate (Version 4)",
                           ioe);
                returnFlag = false;
            }

        }
        return returnFlag;
    }

    /**
     * This method is used to set the last used authentication certificate.
     * 
     * @param circumstance
     *        the last used authentication certificate, or null to clear it
     */
    public void setLastAuthenticationCertificate(
                                                 CsiCertificate circumstance)
            throws IllegalArgumentException {
        // Null clears only the fingerprint key. Any earlier V4 entry keeps its old value.
        if (circumstance == null) {
            storeProperty("LAST_AUTHENTICATION_CERTIFICATE",
                          "null,null");
        } else {
            try {
                CertificateStoreType storeType = circumstance.getStoreType();
                String value = circumstance.getFingerprintAsBase64(Oids.sha1);
                storeProperty(
                              "LAST_AUTHENTICATION_CERTIFICATE", storeType
                                .toString() + "," + value);

                // The V4 signature entry is written only for CSI_STORE certificates, so for other
                // store types the V4 key keeps its previous value. Failures are logged and never
                // thrown.
                if (storeType.equals(CertificateStoreType.CSI_STORE)) {

                    String sig =
                            new String(Base64
                                    .encode(new ByteArray(circumstance
                                            .getSignature()))
                                    .getBytes());
                    storeProperty("LAST_AUTHENTICATION_CERTIFICATEv4",
                                  storeType
                                          .toString() + "," + sig + "," + "V4");
                }
            } catch (CertificateEncodingException e) {
                Logs
                        .log(CsiLogCategory.PREFERENCES,
                           "Unable to set the last authentication "
                                   + "certificate used", e);
            } catch (IOException ioe) {
                Logs
                        .log(CsiLogCategory.PREFERENCES,
                           "Unable to set the last authentication "
                                   + "certificate used (Version 4)", ioe);
            }
        }
    }

    /**
     * This method is used to set the last used non-repudiation certificate.
     * 
     * @param circumstance
     *        the last non-repudiation certificate used, or null to clear it
     */
    public void setLastNonRepudiationCertificate(CsiCertificate circumstance)
            throws IllegalArgumentException {
        // Null clears only the fingerprint key, and the V4 key is left as it was.
        if (circumstance == null) {
            storeProperty("LAST_NON_REPUDIATION_CERTIFICATE",
                          "null,null");
        } else {
            try {
                CertificateStoreType storeType = circumstance.getStoreType();
                String value = circumstance.getFingerprintAsBase64(Oids.sha1);
                storeProperty(
                              "LAST_NON_REPUDIATION_CERTIFICATE",
                              storeType
                                      .toString() + "," + value);
                // As for authentication, the V4 entry is written only for CSI_STORE certificates.
                if (storeType.equals(CertificateStoreType.CSI_STORE)) {

                    String sig =
                            new String(Base64
                                    .encode(new ByteArray(circumstance
                                            .getSignature()))
                                    .getBytes());
                    storeProperty("LAST_NON_REPUDIATION_CERTIFICATEv4",
                                  storeType
                                          .toString() + "," + sig + "," + "V4");
                }
            } catch (CertificateEncodingException e) {
                Logs
                        .log(CsiLogCategory.PREFERENCES,
                           "Unable to set the last non-repudiation "
                                   + "certificate used", e);
            } catch (IOException ioe) {
                Logs
                        .log(CsiLogCategory.PREFERENCES,
                           "Unable to set the last non-repudiation "
                                   + "certificate used (Version 4)", ioe);
            }

        }
    }

    /**
     * Sets the last used certificate to the certificate passed to it. If no default certificate has been
     * specified and the selection method is automatic, this method also sets the default certificate.
     * 
     * @param cert
     *        The certificate passed to It.
     * @param nonRep
     *        True if it is a non-repudiation certificate false if not
     */
    public void setLastUsedCertificate(CsiCertificate cert, boolean nonRep) {
        // The last-used entry is always updated first. The default is filled in only when none
        // exists yet and selection is automatic.
        if (nonRep == true) {
            setLastNonRepudiationCertificate(cert);
        } else {
            setLastAuthenticationCertificate(cert);
        }

        CsiCertificate defaultCert = null;

        if (nonRep == true) {
            defaultCert = getNonRepudiationCertificate();
        } else {
            defaultCert = getAuthenticationCertificate();
        }

        if (defaultCert == null
                && getSelectionMethod() == SELECTION_METHOD_AUTOMATIC) {
            if (nonRep == true) {
                setNonRepudiationCertificate(cert);
            } else {
                setAuthenticationCertificate(cert);
            }
        }
    }

    /**
     * This method is used to set Use CAPI Flag in preference.
     * 
     * @param capi
     *        the CAPI flag to be written.
     */
    public void setUseCapiStore(boolean capi) {
        putBoolean("USE_CAPI_STORE", capi);
    }

    /**
     * This method is used to set Use CSI Flag in preference.
     * 
     * @param csi
     *        the CSI flag to be written.
     */
    public void setUseCsiStore(boolean csi) {
        putBoolean("USE_CSI_STORE", csi);
    }

    /**
     * This method is used to verify if the specified PKCS#11 library is configured.
     * 
     * @param name
     *        the name of the pkcs#11 library
     * @return true, if configured
     */
    public boolean isPkcs11LibraryConfigured(String name) {
        boolean isConfigured = false;

        String existingList[] = getPkcs11LibraryNames();

        // A match is either the exact same string, or the same part before ':' where the
        // configured entry itself has no ':'. For example, "lib.so:jre" matches the entry "lib.so"
        // but not the entry "lib.so:other".
        String nameNoPath = Utils.split(name, ':')[0];

        if (existingList.length > 0) {
            for (int i = 0; i < existingList.length; i++) {
                String nextNameNoPath =
                        Utils.split(existingList[i],
                                                ':')[0];

                // This is true when the configured entry contains no ':'.
                boolean hasNoPath = nextNameNoPath.equals(existingList[i]);

                if (name.equals(existingList[i])
                        || (hasNoPath && nameNoPath.equals(nextNameNoPath))) {
                    isConfigured = true;
                }
            }
        }

        return isConfigured;
    }

    /**
     * This method is used to set Use PKCS#11 Flag in preference.
     * 
     * @param pkcs11
     *        the PKCS#11 flag to be written.
     */
    public void setUsePkcs11Store(boolean pkcs11) {
        putBoolean("USE_PKCS11_STORE", pkcs11);
    }

    /**
     * Stores the names of the CAPI stores.
     * 
     * @param stores
     *        The name of the stores. All certificates in these stores be available when using auto cert selection.
     * @throws IllegalArgumentException
     *         If stores was null or length < 1.
     */
    public void setStoreNames(String stores[])
            throws IllegalArgumentException {
        // An empty array is rejected along with null. The exception carries an empty message.
        if (stores == null || stores.length < 1) {
            throw new IllegalArgumentException("");
        }
        putStringArray("CAPI_STORE_NAMES", stores);
    }

    /**
     * This method is used to set Password timeout period in preference.
     * 
     * @param milliseconds
     *        the timeout period in milliseconds
     * @throws IllegalArgumentException if the timeout is a negative value
     */
    public void setPasswordTimeout(int milliseconds) {
        // Zero is accepted, and only negative values are rejected.
        if (milliseconds < 0) {
            throw new IllegalArgumentException("The password timeout period "
                    + "must greater than or equal to zero");
        } else {
            putInt("PASSWORD_TIMEOUT", milliseconds);
        }
    }

    /**
     * This method is used to set Auth Sign confirmation message supression time period in milliseconds in
     * preferences.
     * 
     * @param milliseconds
     *        the Auth Sign confirmation suppression timeout
     * @throws IllegalArgumentException
     *         if the timeout period passed is a negative value
     */
    public void setAuthSignConfirmSuppressionTimeout(int milliseconds) {
        if (milliseconds < 0) {
            throw new IllegalArgumentException("The signing confirmation "
                    + "timeout period must be equal to or greater than zero.");
        } else {
            putInt("AUTH_SIGN_CONFIRM_SUPRESSION_TIMEOUT", milliseconds);
        }
    }

    /**
     * Each PKCS#11 library corresponds to a store name.
     * 
     * @return The library names, each without the part after ':'.
     */
    public String[] getStoreNames() {
        // Each name is cut at ':', so "lib.so:jre" becomes "lib.so". A null list gives an empty
        // array.
        String libNames[] = getPkcs11LibraryNames();

        if (libNames == null) {
            return new String[0];
        }

        String storeNames[] = new String[libNames.length];

        for (int i = 0; i < libNames.length; i++) {
            storeNames[i] = Utils.split(libNames[i], ':')[0];
        }

        return storeNames;

    }

    /**
     * @param key
     *        The name of the PKCS#11 configuration flag.
     * @return Is that flag enabled.
     */
    public boolean getPkcs11ConfigFlag(String key) {
        // The first row whose key matches, ignoring case, decides the result. Rows with fewer than
        // two fields are skipped. Only "true", in any case, gives true, and a missing key gives
        // false.
        String names[][] = CsiPreferences.getInstance().getPkcs11Config();

        for (int i = 0; i < names.length; i++) {
            if (names[i].length > 1 && names[i][0].equalsIgnoreCase(key)) {
                return Boolean.valueOf(names[i][1]).booleanValue();
            }
        }

        return false;
    }

    /**
     * 
     * @param key
     *        The name of the PKCS#11 configuration flag.
     * @param value
     *        True if that flag is to be enabled.
     */
    public void setPkcs11ConfigFlag(String key, boolean value) {
        String namesKeys[][] = getPkcs11Config();

        String found[] = null;
        ArrayList namesKeysList = new ArrayList();

        // Empty rows are dropped. A matching row with a value is reused, while a matching row
        // holding only a key is dropped and replaced by a new pair.
        for (int i = 0; i < namesKeys.length; i++) {
            if (namesKeys[i].length > 0) {
                if (namesKeys[i][0].equalsIgnoreCase(key)) {
                    if (namesKeys[i].length > 1) {
                        found = namesKeys[i];
                        // This changes the row array returned by getPkcs11Config in place.
                        found[1] = String.valueOf(value);
                    }
                } else {
                    namesKeysList.add(namesKeys[i]);
                }
            }
        }

        // If not found, add the name/value pair.
        if (found == null) {
            found = new String[] {key, String.valueOf(value)};
        }

        // The updated or new pair always goes last, and the other rows keep their order.
        namesKeysList.add(found);

        // Now turn into 2d array
        String newKeys[][] = new String[namesKeysList.size()][];

        for (int i = 0; i < newKeys.length; i++) {
            newKeys[i] = (String[]) namesKeysList.get(i);
        }

        // Store it
        setPkcs11Config(newKeys);
    }

    /**
     * This method is used to set DSO/DLL names used for PKCS#11.
     * 
     * @param dlNames
     *        the names to use for searching for PKCS#11 modules with the optional JRE name in ':'
     *        format.<br>
     *        Thus each name can be in the format of "DLL_NAME" or "DLL_NAME:JRE_NAME"
     */
    public void setPkcs11LibraryNames(String dlNames[]) {
        putStringArray("PKCS11_LIBRARY_NAMES", dlNames);
    }

    /**
     * This method is used to set the list of names to try include for configuring PKCS11.
     * 
     * @param pkcs11DlNames
     *        array of possible dll names
     */
    public void setPkcs11PossibleDlls(String pkcs11DlNames[]) {
        putStringArray("PKCS11_POSSIBLE_DLLS", pkcs11DlNames);
    }

    /**
     * This method is used to set the PKCS11 configuration name/value pairs.
     * 
     * @param pkcs11Config
     *        multi-dimensional array of name/value pairs
     */
    public void setPkcs11Config(String pkcs11Config[][]) {
        putNestedStringArray("PKCS11_CONFIG", pkcs11Config);
    }

    /**
     * @return If PKCS12 file store is being used.
     */
    @Override
    public boolean isUsePkcs12Store() {
        // A location that is null or is not an existing directory disables PKCS12 before server
        // mode or the stored flag is looked at.
        if (getPkcs12StoreLocation() == null) {
            return false;
        }

        if (!new File(getPkcs12StoreLocation()).isDirectory()) {
            return false;
        }
        
        // If server mode is true, automatically it shouldn't use PCKS12 Store.
        if (isServerModeEnabled() == true) {
            return false;
        }

        return super.isUsePkcs12Store();
    }

    /**
     * 
     * @param use
     *        Is PKCS12 file store being used.
     */
    public void setUsePkcs12Store(boolean use) {
        putBoolean("USE_PKCS12_STORE", use);

    }

    /**
     * This method is used to set the directory containing PKCS12 files.
     * 
     * @param dir
     *        the directory containing PKCS12 files.
     */
    public void setPkcs12StoreLocation(String dir) {
        storeProperty("PKCS12_STORE_LOCATION", dir);
    }

    /**
     * @return If this is a Windows machine.
     */
    public static boolean isWindows() {
        boolean isWindows = true;
        // Any os.name that contains "win" in lower case counts as Windows.
        if (System.getProperty("os.name").toLowerCase().indexOf("win") == -1) {
            isWindows = false;
        }
        return isWindows;
    }

    /**
     * @return If this is a Windows legacy machine.
     */
    public static boolean isLegacyWindows() {
        String os = System.getProperty("os.name");
        // Only these two exact os.name values count as legacy.
        return os.equals("Windows 98") || os.equals("Windows Me");
    }
    
    public void setServerPasswordFile(String filename) {
        storeProperty("SERVER_PASSWORD_FILE", filename);
    }
    

    private void putBoolean(String key, boolean value) {
        storeProperty(key, Boolean.toString(value));
    }


    private void putInt(String key, int value) {
        storeProperty(key, Integer.toString(value));
    }

    private void putStringArray(String key, String value[]) {
        storeProperty(key, Utils.joinComma(value));
    }

    private void putNestedStringArray(String key, String value[][]) {
        // Each row is joined with semicolons and the rows are then joined with commas, so
        // {{"a","true"},{"b","false"}} is stored as "a;true,b;false".
        String oneD[] = new String[value.length];
        for (int i = 0; i < value.length; i++) {
            oneD[i] = Utils.joinSemicolon(value[i]);
        }
        putStringArray(key, oneD);
    }


    private CsiPreferences() {
        // The static initialisers run in textual order, so defaultSettings and CONFIG_FILE must
        // stay declared above INSTANCE. Otherwise this constructor would see null.
        super(CONFIG_FILE, defaultSettings
                .getProperties(), "This file contains settings for the "
                + "Common Use Signing Interface library.  Modifications to "
                + "the contents are likely to cause software failure and/or "
                + "improper operation.");
    }


}
