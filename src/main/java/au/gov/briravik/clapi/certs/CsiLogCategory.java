/*
 * A fixed set of named log categories, each tagged with one of three severity levels. Because the
 * constructor is private, the constants declared here are the only instances. Callers pick a
 * constant and read its public name and level, and toString gives the name, so a category can be
 * concatenated straight into a log line. Equality is not overridden, so two categories match only
 * when they are the same constant, even where two names look alike.
 */
package au.gov.briravik.clapi.certs;

/**
 * The categories under which CSI messages are logged. Each category has a
 * name and a numeric level (1 information, 2 warning, 3 error) that
 * <code>Logs</code> maps to a logging level.
 */
public final class CsiLogCategory {

    /**
     * Lowest level, shared by tracing and user-cancelled events; the three level values run from 1
     * to 3 in rising severity.
     */
    private static final int LEVEL_INFO = 1;
    /**
     * Middle level, used by most categories here, including ones named for product areas rather
     * than for problems.
     */
    private static final int LEVEL_WARNING = 2;
    /**
     * Highest level, for the error and fatal categories.
     */
    private static final int LEVEL_SEVERE = 3;

    // Tracing and information: logged at INFO.
    public static final CsiLogCategory CMS =
            new CsiLogCategory("CMS", LEVEL_INFO);
    /**
     * DEBUG carries level 1 like INFO, so level alone cannot tell debug output from information.
     */
    public static final CsiLogCategory DEBUG =
            new CsiLogCategory("DEBUG", LEVEL_INFO);
    public static final CsiLogCategory DIAGNOSTIC =
            new CsiLogCategory("DIAGNOSTIC", LEVEL_INFO);
    public static final CsiLogCategory INFO =
            new CsiLogCategory("INFO", LEVEL_INFO);
    /**
     * A cancel by the user is logged at level 1, not as a warning or an error.
     */
    public static final CsiLogCategory USER_CANCELLED =
            new CsiLogCategory("USER_CANCELLED", LEVEL_INFO);

    // Problems the code recovers from, and the areas of the product: logged at WARNING.
    public static final CsiLogCategory CERTIFICATES =
            new CsiLogCategory("CERTIFICATES", LEVEL_WARNING);
    public static final CsiLogCategory CERTIFICATE_STORE =
            new CsiLogCategory("CERTIFICATE_STORE", LEVEL_WARNING);
    public static final CsiLogCategory CERTIFICATE_VALIDATION =
            new CsiLogCategory("CERTIFICATE_VALIDATION", LEVEL_WARNING);
    public static final CsiLogCategory CERT_RETRIEVAL =
            new CsiLogCategory("CERT_RETRIEVAL", LEVEL_WARNING);
    public static final CsiLogCategory CERT_SELECTION =
            new CsiLogCategory("CERT_SELECTION", LEVEL_WARNING);
    public static final CsiLogCategory CONFIGURATION =
            new CsiLogCategory("CONFIGURATION", LEVEL_WARNING);
    public static final CsiLogCategory CRYPTO =
            new CsiLogCategory("CRYPTO", LEVEL_WARNING);
    public static final CsiLogCategory DATA_INTEGRITY =
            new CsiLogCategory("DATA_INTEGRITY", LEVEL_WARNING);
    public static final CsiLogCategory DEFAULT =
            new CsiLogCategory("DEFAULT", LEVEL_WARNING);
    public static final CsiLogCategory ENCODING =
            new CsiLogCategory("ENCODING", LEVEL_WARNING);
    public static final CsiLogCategory FILE_ACCESS =
            new CsiLogCategory("FILE_ACCESS", LEVEL_WARNING);
    /**
     * Failures to close or truncate a file are level 2, while FILE_ERROR below is level 3.
     */
    public static final CsiLogCategory FILE_CLOSE_FAILED =
            new CsiLogCategory("FILE_CLOSE_FAILED", LEVEL_WARNING);
    public static final CsiLogCategory FILE_TRUNCATE_FAILED =
            new CsiLogCategory("FILE_TRUNCATE_FAILED", LEVEL_WARNING);
    public static final CsiLogCategory GENERAL =
            new CsiLogCategory("GENERAL", LEVEL_WARNING);
    public static final CsiLogCategory GUI =
            new CsiLogCategory("GUI", LEVEL_WARNING);
    public static final CsiLogCategory HAPI =
            new CsiLogCategory("HAPI", LEVEL_WARNING);
    public static final CsiLogCategory HELP =
            new CsiLogCategory("HELP", LEVEL_WARNING);
    public static final CsiLogCategory IMPORTER =
            new CsiLogCategory("IMPORTER", LEVEL_WARNING);
    /**
     * A wrong password is level 2, not one of the error levels.
     */
    public static final CsiLogCategory INCORRECT_PASSWORD =
            new CsiLogCategory("INCORRECT_PASSWORD", LEVEL_WARNING);
    public static final CsiLogCategory INTERNAL =
            new CsiLogCategory("INTERNAL", LEVEL_WARNING);
    public static final CsiLogCategory KEY_ACCESS =
            new CsiLogCategory("KEY_ACCESS", LEVEL_WARNING);
    /**
     * Both lock categories are level 2.
     */
    public static final CsiLogCategory LOCK_ALREADY_CLOSED =
            new CsiLogCategory("LOCK_ALREADY_CLOSED", LEVEL_WARNING);
    public static final CsiLogCategory LOCK_RELEASE_FAILED =
            new CsiLogCategory("LOCK_RELEASE_FAILED", LEVEL_WARNING);
    public static final CsiLogCategory LOOKUP_FAILED =
            new CsiLogCategory("LOOKUP_FAILED", LEVEL_WARNING);
    public static final CsiLogCategory MANAGER =
            new CsiLogCategory("MANAGER", LEVEL_WARNING);
    public static final CsiLogCategory PACKAGING =
            new CsiLogCategory("PACKAGING", LEVEL_WARNING);
    public static final CsiLogCategory PASSWORD =
            new CsiLogCategory("PASSWORD", LEVEL_WARNING);
    /**
     * The three PKCS11 categories share level 2 and differ only in name.
     */
    public static final CsiLogCategory PKCS11 =
            new CsiLogCategory("PKCS11", LEVEL_WARNING);
    public static final CsiLogCategory PKCS11_MODULE =
            new CsiLogCategory("PKCS11_MODULE", LEVEL_WARNING);
    public static final CsiLogCategory PKCS11_TEST =
            new CsiLogCategory("PKCS11_TEST", LEVEL_WARNING);
    public static final CsiLogCategory PKCS12 =
            new CsiLogCategory("PKCS12", LEVEL_WARNING);
    public static final CsiLogCategory PKCS12_FILE =
            new CsiLogCategory("PKCS12_FILE", LEVEL_WARNING);
    public static final CsiLogCategory PREFERENCES =
            new CsiLogCategory("PREFERENCES", LEVEL_WARNING);
    public static final CsiLogCategory PRINTING =
            new CsiLogCategory("PRINTING", LEVEL_WARNING);
    public static final CsiLogCategory SIGNATURE_VERIFICATION =
            new CsiLogCategory("SIGNATURE_VERIFICATION", LEVEL_WARNING);
    public static final CsiLogCategory SMIME =
            new CsiLogCategory("SMIME", LEVEL_WARNING);
    /**
     * STORE, CERTIFICATE_STORE and TOKEN_STORE are separate categories at the same level; only the
     * name written to the log tells them apart.
     */
    public static final CsiLogCategory STORE =
            new CsiLogCategory("STORE", LEVEL_WARNING);
    public static final CsiLogCategory STORE_REFRESH =
            new CsiLogCategory("STORE_REFRESH", LEVEL_WARNING);
    public static final CsiLogCategory TOKEN_STORE =
            new CsiLogCategory("TOKEN_STORE", LEVEL_WARNING);
    public static final CsiLogCategory UI =
            new CsiLogCategory("UI", LEVEL_WARNING);
    /**
     * USER_INTERFACE and the UI constant above are distinct instances with distinct names, so log
     * output and identity checks keep them apart, though both are level 2.
     */
    public static final CsiLogCategory USER_INTERFACE =
            new CsiLogCategory("USER_INTERFACE", LEVEL_WARNING);
    /**
     * The category name WARNING lines up with level 2, as INFO does with 1 and SEVERE with 3.
     */
    public static final CsiLogCategory WARNING =
            new CsiLogCategory("WARNING", LEVEL_WARNING);
    public static final CsiLogCategory WYSIWYS =
            new CsiLogCategory("WYSIWYS", LEVEL_WARNING);

    // Errors: logged at SEVERE.
    public static final CsiLogCategory CONFIGURATION_ERROR =
            new CsiLogCategory("CONFIGURATION_ERROR", LEVEL_SEVERE);
    public static final CsiLogCategory CRYPTO_API_ERROR =
            new CsiLogCategory("CRYPTO_API_ERROR", LEVEL_SEVERE);
    public static final CsiLogCategory CRYPTO_ERROR =
            new CsiLogCategory("CRYPTO_ERROR", LEVEL_SEVERE);
    /**
     * ERROR, FATAL and the other categories in this group all carry level 3, so FATAL is not
     * ranked above ERROR.
     */
    public static final CsiLogCategory ERROR =
            new CsiLogCategory("ERROR", LEVEL_SEVERE);
    public static final CsiLogCategory FATAL =
            new CsiLogCategory("FATAL", LEVEL_SEVERE);
    public static final CsiLogCategory FILE_ERROR =
            new CsiLogCategory("FILE_ERROR", LEVEL_SEVERE);
    public static final CsiLogCategory INTERNAL_ERROR =
            new CsiLogCategory("INTERNAL_ERROR", LEVEL_SEVERE);
    public static final CsiLogCategory IO_ERROR =
            new CsiLogCategory("IO_ERROR", LEVEL_SEVERE);
    /**
     * SECURITY is placed at level 3, above the level 2 used for CRYPTO and KEY_ACCESS.
     */
    public static final CsiLogCategory SECURITY =
            new CsiLogCategory("SECURITY", LEVEL_SEVERE);
    public static final CsiLogCategory SEVERE =
            new CsiLogCategory("SEVERE", LEVEL_SEVERE);
    public static final CsiLogCategory UNEXPECTED_ERROR =
            new CsiLogCategory("UNEXPECTED_ERROR", LEVEL_SEVERE);

    /** The name of the category, as written to the log. */
    public final String name;

    /** The numeric level of the category (1 information, 2 warning, 3 error). */
    public final int level;

    /**
     * No argument is validated; each constant above passes its own name text and one of the three
     * level values.
     */
    private CsiLogCategory(String name, int level) {
        this.name = name;
        this.level = level;
    }

    /**
     * Returns only the name, so concatenating a category into a message writes, for example,
     * CRYPTO_ERROR and not its level.
     */
    public String toString() {
        return name;
    }
}
