package au.gov.briravik.common.utils;

/** 
 * Represent different registry hives for use with the WindowsRegistry object.
 * There objects cannot be constructed outside this class, so the set of hives is fixed. 
 */
public class RegistryHive
{
    /** registry hive code for HKEY_CLASSES_ROOT */
    public static final RegistryHive CLASSES_ROOT = new RegistryHive( 1);
    /** registry hive code for HKEY_CURRENT_USER */
    public static final RegistryHive CURRENT_USER = new RegistryHive( 2);
    /** registry hive code for HKEY_LOCAL_MACHINE */
    public static final RegistryHive LOCAL_MACHINE = new RegistryHive( 3);
    /** registry hive code for HKEY_USERS */
    public static final RegistryHive USERS = new RegistryHive( 4);
    /** registry hive code for HKEY_CURRENT_CONFIG */
    public static final RegistryHive CURRENT_CONFIG = new RegistryHive( 5);
    
    /*------------*
     * Attributes *
     *------------*/
    public final int hiveCode;
    
    /*--------------*
     * Constructors *
     *--------------*/
    // private constructor to prevent additional instances being created.
    private RegistryHive( int hiveCode){
        // The codes 1 to 5 are passed unchanged to the native registry calls. Only the five
        // constants exist, so hives can be compared with ==.
        this.hiveCode = hiveCode;
    }
}
