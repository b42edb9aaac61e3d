/*
 * Supplies the built-in default settings as one eagerly created shared instance. Fixed values are
 * set first, then values derived from the home directory, the platform, CAPI availability and
 * whether the ECIClient certificate folder exists. getProperties hands out a fresh clone on every
 * call, so changes to the returned copy leave the defaults untouched, and setProperties only logs.
 */
package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CapiToken;

import java.io.File;
import java.util.Properties;

public final class DefaultProperties extends AbstractSettings
{
    /**
     * Built during class initialisation, so createDefaults, including its filesystem and CapiToken
     * checks, runs once per class load.
     */
    public static final DefaultProperties INSTANCE = new DefaultProperties();


    private DefaultProperties()
    {
        super(createDefaults());
    }


    private static Properties createDefaults()
    {
        Properties properties = new Properties();

        properties.setProperty("USE_LOG", Boolean.toString(true));
        properties.setProperty("USE_CSI_STORE", Boolean.toString(true));
        properties.setProperty("IS_DEBUG_MODE", Boolean.toString(false));

        properties.setProperty("USE_PKCS11_STORE", Boolean.toString(false));

        properties.setProperty("SHOW_MANAGEMENT_UTILITY_WARNING", Boolean.toString(true));

        properties.setProperty("LOG_LEVEL", Integer.toString(2));
        properties.setProperty("MAX_LOG_SIZE", Integer.toString(400000));

        properties.setProperty("SELECTION_METHOD", Integer.toString(0));

        properties.setProperty("PASSWORD_TIMEOUT", Integer.toString(5));
        properties.setProperty("AUTH_SIGN_CONFIRM_SUPRESSION_TIMEOUT",
                               Integer.toString(60));

        properties.setProperty("CSI_ID", "Common Use Signing Interface");
        // "null,null" reads back as an empty array, so loadCertificate returns null and no
        // certificate is selected by default.
        properties.setProperty("AUTHENTICATION_CERTIFICATE", "null,null");
        properties.setProperty("NON_REPUDIATION_CERTIFICATE", "null,null");
        properties.setProperty("LAST_AUTHENTICATION_CERTIFICATE", "null,null");
        properties.setProperty("LAST_NON_REPUDIATION_CERTIFICATE", "null,null");

        properties.setProperty("CAPI_STORE_NAMES", "MY");

        // A lone "null" likewise reads back as an empty array.
        properties.setProperty("PKCS11_LIBRARY_NAMES", "null");

        properties.setProperty("EXPIRY_WEEKS", Long.toString(12));

        //Added extra defaults to include the system dependent properties
        addDerivedDefaults(properties);

        return properties;
    }


    /**
     * The properties of this object are the actual default properties for
     * different operating systems. This method sets the properties which are
     * calculated from other properties and the given operating system.
     *
     * @param newProperties - the object whose attributes will be set. The
     *                        derived properties depend on the default
     *                        properties. They will be set to the given
     *                        properties object.
     */
    private static void addDerivedDefaults(Properties newProperties)
    {
        newProperties.setProperty("CSI_STORE_LOCATION",
                                  CsiPreferences.CSI_HOME_DIR.getAbsolutePath() + File.separatorChar);
        newProperties.setProperty("LOG_LOCATION", CsiPreferences.CSI_HOME_DIR.getAbsolutePath() +
                                  File.separatorChar + "logs");

        newProperties.setProperty("USE_CAPI_STORE",
                                  Boolean.toString(isCapiStoreAvailable()));

        if (CsiPreferences.isWindows()) {
            // Set only on Windows; elsewhere the key is absent and getPkcs11PossibleDlls returns
            // an empty array.
            newProperties.setProperty("PKCS11_POSSIBLE_DLLS", "dkck201.dll, dkck232.dll");
        }

        newProperties.setProperty("SERVER_PASSWORD_FILE",
                                  CsiPreferences.CSI_HOME_DIR.getAbsolutePath() +
                                  File.separatorChar + "serverPasswords");

        // Computed before PKCS12_STORE_LOCATION, but both call getEciClientCertsPath, so they
        // agree on the same directory check.
        newProperties.setProperty("USE_PKCS12_STORE", Boolean.toString(isPkcs12StoreAvailable()));
        newProperties.setProperty("PKCS12_STORE_LOCATION", getEciClientCertsPath());
    }

    /**
     * Gets a copy of the default properties.
     *
     * @return the properties
     */
    @Override
    protected Properties getProperties()
    {
        // The inherited getters read the private field directly rather than through this method,
        // so the clone affects only callers of getProperties.
        return (Properties)(super.getProperties().clone());
    }


    /**
     * Sets the default properties - not allowed, the call is only logged.
     *
     * @param properties the properties
     */
    protected final void setProperties(Properties properties)
    {
        String message = "DefaultProperties.setProperties() should never " +
        "be called. For robustness sake this call will be ignored.";
        Logs.log(CsiLogCategory.CONFIGURATION, message, new Exception(message));
    }


    /**
     * Returns the absolute path of the platform's fixed ECIClient certs directory when it exists,
     * checking the Windows path on Windows and the other path everywhere else. Otherwise it
     * returns the placeholder "<ECIClient path>" followed by "certs" and platform separators.
     */
    private static String getEciClientCertsPath()
    {
        String notExists = "<ECIClient path>" + File.separator + "certs" + File.separator;
        final String certsPath;
        final File certsDir;
        if (CsiPreferences.isWindows()) {
            certsPath = "C:/Program Files/ECIClient/certs/";

            certsDir = new File(certsPath);
            if (certsDir.isDirectory()) {
                return certsDir.getAbsolutePath();
            }

            return notExists;
        }

        certsPath = "/Applications/Program Files/ECIClient/certs/";
        certsDir = new File(certsPath);
        if (certsDir.isDirectory()) {
            return certsDir.getAbsolutePath();
        }

        return notExists;
    }


    /**
     * Unless a directory named by the placeholder text exists, this is true only when the real
     * certs directory was found.
     */
    private static boolean isPkcs12StoreAvailable()
    {
        return new File(getEciClientCertsPath()).isDirectory();
    }


    /**
     * CAPI counts as available only on Windows, and only when CapiToken reports a CSP.
     */
    private static boolean isCapiStoreAvailable()
    {
        if (!CsiPreferences.isWindows()) {
            return false;
        }
        if (!CapiToken.isCspAvailable()) {
            return false;
        }

        return true;
    }

}
