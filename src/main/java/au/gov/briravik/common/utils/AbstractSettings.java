/*
 * Reads typed settings from a replaceable Properties object, turning raw strings into booleans,
 * ints, longs, comma-separated arrays and comma/semicolon matrices. Each certificate getter reads
 * a "v4" key first and falls back to the older key. When the fallback is used, the loaded
 * certificate is passed to the matching CsiPreferences setter. Certificates are resolved through
 * the CertificateStore singleton from the stored details, by SHA-1 fingerprint or application URI,
 * with the store type named in the first element. Subclasses supply or swap the Properties through
 * the protected accessors, and nothing is cached, so every getter reads the current object on each
 * call.
 */
package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.DigestOid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateGrouper;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CertificateStoreType;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.security.MessageDigest;
import java.util.Properties;

public abstract class AbstractSettings
{
    /** The properties currently in use. */
    private Properties properties;


    /**
     * The object is kept as given, without copying; if it is null, every getter that goes through
     * getProperty throws NullPointerException.
     */
    protected AbstractSettings(Properties properties)
    {
        super();
        this.properties = properties;
    }


    protected Properties getProperties()
    {
        return properties;
    }


    /**
     * Later getter calls see the new values at once, since no getter caches a result.
     */
    protected void setProperties(Properties properties)
    {
        this.properties = properties;
    }


    public boolean isUseLog()
    {
        // Boolean.valueOf is true only for "true" in any case, so a missing key or any other text
        // reads as false.
        return getBooleanProperty("USE_LOG");
    }


    public boolean isUseCsiStore()
    {
        return getBooleanProperty("USE_CSI_STORE");
    }


    public boolean isUseCapiStore()
    {
        return getBooleanProperty("USE_CAPI_STORE");
    }


    public boolean isUsePkcs11Store()
    {
        return getBooleanProperty("USE_PKCS11_STORE");
    }


    public boolean isUsePkcs12Store()
    {
        return getBooleanProperty("USE_PKCS12_STORE");
    }


    public boolean isDebugMode()
    {
        return getBooleanProperty("IS_DEBUG_MODE");
    }


    public boolean isShowManagementUtilityWarning()
    {
        return getBooleanProperty("SHOW_MANAGEMENT_UTILITY_WARNING");
    }


    public int getLogLevel()
    {
        return getIntProperty("LOG_LEVEL");
    }


    public int getMaxLogSize()
    {
        return getIntProperty("MAX_LOG_SIZE");
    }


    public long getExpiryWeeks()
    {
        return getLongProperty("EXPIRY_WEEKS");
    }


    public int getSelectionMethod()
    {
        return getIntProperty("SELECTION_METHOD");
    }


    public int getPasswordTimeout()
    {
        return getIntProperty("PASSWORD_TIMEOUT");
    }


    public int getAuthSignConfirmSuppressionTimeout()
    {
        // The key text must match the one written in DefaultProperties exactly, spelling included,
        // or the value reads as missing and becomes 0.
        return getIntProperty("AUTH_SIGN_CONFIRM_SUPRESSION_TIMEOUT");
    }


    public String getLogLocation()
    {
        return getProperty("LOG_LOCATION");
    }


    public String getCsiId()
    {
        return getProperty("CSI_ID");
    }


    public String getLastManUtilWidth()
    {
        return getProperty("LAST_MAN_UTIL_WIDTH");
    }


    public String getLastManUtilHeight()
    {
        return getProperty("LAST_MAN_UTIL_HEIGHT");
    }

    public String getPkcs12StoreLocation()
    {
        return getProperty("PKCS12_STORE_LOCATION");
    }

    /**
     * An empty array, from a missing key or from entries that are all "null", sends the lookup to
     * the legacy key; the result is null if neither key yields usable details.
     */
    public CsiCertificate getAuthenticationCertificate()  {
        boolean needsRefresh = false;
        String[] csiCertDetails = getStringArrayProperty("AUTHENTICATION_CERTIFICATEv4");
        if (csiCertDetails.length == 0) {
            csiCertDetails = getStringArrayProperty("AUTHENTICATION_CERTIFICATE");
            needsRefresh = true;
        }
        final CsiCertificate csiCertificate = loadCertificate(csiCertDetails);

        // The legacy result is handed to CsiPreferences even when it is null.
        if (needsRefresh) {
            CsiPreferences.getInstance().setAuthenticationCertificate(csiCertificate);
        }

        return csiCertificate;
    }


    /**
     * Both certificate getters run before any check, so each may trigger its own legacy refresh
     * even when the authentication certificate is found. The chosen certificate's subject common
     * name, organisation and ABN select the CertificateSet2, which may itself be null.
     */
    public CertificateSet2 getIdentity()
    {
        CsiCertificate cert = this.getAuthenticationCertificate();
        CsiCertificate nonRepudiationCert = this.getNonRepudiationCertificate();
        if (cert == null) {
            cert = nonRepudiationCert;
            if (cert == null) {
                return null;
            }
        }

        CertificateSet2 certSet = CertificateGrouper.getInstance().findByName(
                cert.getSubjectCommonName(), cert.getSubjectOrganisation(), cert.getAbn());

        return certSet;
    }


    /**
     * Same v4-then-legacy pattern as the authentication certificate, refreshing the
     * non-repudiation preference on fallback.
     */
    public CsiCertificate getNonRepudiationCertificate()
    {
        boolean refresh = false;
        String[] cert = getStringArrayProperty("NON_REPUDIATION_CERTIFICATEv4");
        if (cert.length == 0) {
            cert = getStringArrayProperty("NON_REPUDIATION_CERTIFICATE");
            refresh = true;
        }
        final CsiCertificate csiCertificate = loadCertificate(cert);

        if (refresh) {
            CsiPreferences.getInstance().setNonRepudiationCertificate(csiCertificate);
        }

        return csiCertificate;
    }


    /**
     * Same pattern for the last-used authentication certificate.
     */
    public CsiCertificate getLastAuthenticationCertificate()
    {

      boolean refresh = false;
      String[] cert = getStringArrayProperty("LAST_AUTHENTICATION_CERTIFICATEv4");
      if (cert.length == 0) {
          cert = getStringArrayProperty("LAST_AUTHENTICATION_CERTIFICATE");
          refresh = true;
      }
      final CsiCertificate csiCertificate = loadCertificate(cert);

      if (refresh) {
          CsiPreferences.getInstance().setLastAuthenticationCertificate(csiCertificate);
      }

      return csiCertificate;
    }


    /**
     * Same pattern for the last-used non-repudiation certificate.
     */
    public CsiCertificate getLastNonRepudiationCertificate()
    {

        boolean refresh = false;
        String[] cert = getStringArrayProperty("LAST_NON_REPUDIATION_CERTIFICATEv4");
        if (cert.length == 0) {
            cert = getStringArrayProperty("LAST_NON_REPUDIATION_CERTIFICATE");
            refresh = true;
        }

        final CsiCertificate csiCertificate = loadCertificate(cert);

        if (refresh) {
            CsiPreferences.getInstance().setLastNonRepudiationCertificate(csiCertificate);
        }

        return csiCertificate;
    }


    public String[] getCapiStoreNames()
    {
        return getStringArrayProperty("CAPI_STORE_NAMES");
    }


    public String[][] getPkcs11Config()
    {
        return getStringMatrixProperty("PKCS11_CONFIG");
    }


    public String[] getPkcs11LibraryNames()
    {
        return getStringArrayProperty("PKCS11_LIBRARY_NAMES");
    }


    public String[] getPkcs11PossibleDlls()
    {
        return getStringArrayProperty("PKCS11_POSSIBLE_DLLS");
    }


    public boolean isServerModeEnabled()
    {
        String value = (String)getProperty("ENABLE_SERVER_MODE");
        if (value == null) {
            return false;
        }

        // Server mode is only enabled when the SHA-1 hex digest of the configured value matches the expected one.
        boolean rv = false;
        MessageDigest md = Providers.getDigest(Oids.sha1);
        // Reset makes the digest start empty even if the returned instance held earlier input.
        md.reset();
        // getBytes uses the platform default charset, so non-ASCII values can hash differently per
        // platform; the comparison is case-sensitive, so a match needs Utils.toHex to produce
        // uppercase hex.
        String hashHex = Utils.toHex(md.digest(value.getBytes()));
        rv = hashHex.equals("B43E997780DD00C962BEF7826658752F438AE40D");

        return rv;
    }


    public String getServerPasswordFile()
    {
        return (String)getProperty("SERVER_PASSWORD_FILE");
    }


    protected String getProperty(String key)
    {
        return properties.getProperty(key);
    }


    private boolean getBooleanProperty(String key)
    {
        return Boolean.valueOf(getProperty(key)).booleanValue();
    }


    /**
     * A missing key becomes the text "null", which fails to parse, so missing and malformed values
     * both log a CONFIGURATION message and return 0. For example, "5" gives 5, while "abc" is
     * logged and gives 0.
     */
    private int getIntProperty(String key)
    {
        String value = getProperty(key);
        if (value == null) {
            value = "null";
        }

        int i = 0;
        try {
            i = Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            // The parse failed before assigning, so i is still 0 here and the message reports that
            // default.
            String message = "Could not parse the property " + key + ". The invalid value is " + value + ". Will use the default value " + i + " instead.";
            Logs.log(CsiLogCategory.CONFIGURATION, message, e);
        }
        return i;
    }

    /**
     * Same handling as getIntProperty, with Long.parseLong and a default of 0.
     */
    private long getLongProperty(String key)
    {
        String value = getProperty(key);
        if (value == null) {
            value = "null";
        }

        long i = 0;
        try {
            i = Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            String message = "Could not parse the property " + key + ". The invalid value is " + value + ". Will use the default value " + i + " instead.";
            Logs.log(CsiLogCategory.CONFIGURATION, message, e);
        }
        return i;
    }

    /**
     * Returns an empty array when the key is missing or when every comma-separated element equals
     * "null" in any case. For example, "null,null" gives an empty array, while "MY" gives {"MY"}.
     */
    private String[] getStringArrayProperty(String key)
    {
        String[] value = new String[0];

        String property = getProperty(key);
        if (property == null) {
            return value;
        }

        value = Utils.splitComma(property);
        boolean hasData = false;
        for (int i = 0; i < value.length; i++) {
            if (!value[i].equalsIgnoreCase("null")) {
                hasData = true;
                break;
            }
        }

        if (!hasData) {
            value = new String[0];
        }

        return value;
    }


    /**
     * Rows split on commas and cells on semicolons; for example, "a;b,c" gives {{"a","b"},{"c"}}.
     */
    private String[][] getStringMatrixProperty(String key)
    {
        String[][] value = new String[0][0];

        String property = getProperty(key);
        if (property == null) {
            return value;
        }

        String[] row = Utils.splitComma(property);
        if (row.length < 1) {
            return value;
        }

        value = new String[row.length][];
        for (int i = 0; i < value.length; i++) {
            value[i] = Utils.splitSemicolon(row[i]);
        }

        boolean hasData = false;
        for (int i = 0; i < value.length; i++) {
            for (int j = 0; j < value[i].length; j++) {
                // The break leaves only the inner loop; the outer loop keeps going, but hasData
                // stays true, so the result is the same.
                if (!value[i][j].equalsIgnoreCase("null")) {
                    hasData = true;
                    break;
                }
            }
        }

        if (!hasData) {
            value = new String[0][0];
        }

        return value;
    }


    /**
     * The first element names a store type, matched case-insensitively; any other text gives
     * UNKNOWN_STORE. With two elements, the second is a SHA-1 fingerprint, and an unknown store is
     * searched without a type. With three elements, the second is used as an application URI for a
     * signature lookup. Any other length, or a store failure (which is logged), returns null.
     */
    private CsiCertificate loadCertificate(String[] csiCertDetails)
    {
        if (csiCertDetails.length == 0) {
            return null;
        }

        // Both leading entries must be present before the store is consulted.
        if (csiCertDetails[0] == null || csiCertDetails[1] == null) {
            return null;
        }

        String certFingerprint = csiCertDetails[0];
        CertificateStoreType storeType = CertificateStoreType.UNKNOWN_STORE;

        if (csiCertDetails[0].equalsIgnoreCase(CertificateStoreType.CSI_STORE.toString())) {
            storeType = CertificateStoreType.CSI_STORE;
       } else if (csiCertDetails[0].equalsIgnoreCase(CertificateStoreType.CAPI_STORE.toString())) {
           storeType = CertificateStoreType.CAPI_STORE;
       } else  if (csiCertDetails[0].equalsIgnoreCase(CertificateStoreType.PKCS11_STORE.toString())) {
           storeType = CertificateStoreType.PKCS11_STORE;
       } else  if (csiCertDetails[0].equalsIgnoreCase(CertificateStoreType.PKCS12_STORE.toString())) {
           storeType = CertificateStoreType.PKCS12_STORE;
       }

        CsiCertificate csiCertificate = null;
        try {
            if (csiCertDetails.length == 2) {
                certFingerprint = csiCertDetails[1];
                final CertificateStore certificateStore = CertificateStore.getInstance();
                final DigestOid fingerPrintDigestAlgorigthm = Oids.sha1;

                if (CertificateStoreType.UNKNOWN_STORE.equals(storeType)) {
                    csiCertificate = certificateStore.getCertificate(certFingerprint, fingerPrintDigestAlgorigthm);
                } else {
                    csiCertificate = certificateStore.getCertificate(certFingerprint, fingerPrintDigestAlgorigthm, storeType);
                }
            }
            else if (csiCertDetails.length == 3) {
                certFingerprint = csiCertDetails[1];
                final CertificateStore certificateStore = CertificateStore.getInstance();
                final String applicationURI = csiCertDetails[1];
                csiCertificate = certificateStore.getCertificateForSignature(applicationURI, storeType);
            }
        }
        catch (CertStoreException e) {
            Logs.log(CsiLogCategory.CERTIFICATE_STORE, "Error accessing certificate store information", e);
        }

        // A certificate reporting UNKNOWN_STORE takes the type parsed from the details, which may
        // itself be UNKNOWN_STORE.
        if (csiCertificate != null) {
            if (csiCertificate.getStoreType().equals(CertificateStoreType.UNKNOWN_STORE)) {
                csiCertificate.setStoreType(storeType);
            }
        }

        return csiCertificate;
    }

}
