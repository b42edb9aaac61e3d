package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>WindowsRegistry</code> handels the reading of data from the windows registry. It provides methods for
 * reading key names, value names, and value strings.
 */
public class WindowsRegistry
{
    /**
     * Loaded once when the class initialises. Any failure is only logged, and a native call will
     * then throw UnsatisfiedLinkError.
     */
    static
    {
         try
         {
             NativeLibraryLoader.load("CSINative");
         }
         catch (Throwable e)
         {
             // Just log it.  Any problem we'll get an UnsatisfiedLinkError when we try to use a native method.
             Logs.log(CsiLogCategory.ERROR, "WindowsRegistry: Unable to load the library CSINative.dll.", e);
         }
    }
    
    /*--------------------*
     * Native Method decl *
     *--------------------*/
    private static native String getRegistryKeyName(int hiveCode, String subkey, int index) throws IllegalArgumentException, FileNotFoundException, EOFException;
    
    /**
     * Like getRegistryKeyName, this enumerates by index, and EOFException marks the index past the
     * last entry.
     */
    private static native String getRegistryValueName(int hiveCode, String subkey, int index) throws IllegalArgumentException, FileNotFoundException, EOFException;

    private static native String getRegistryValueString(int hiveCode, String subkey, String valueName) throws IllegalArgumentException, FileNotFoundException;
    
    /*--------------------------*
     * Class Methods            *
     * -------------------------*/
    /**
     * Returns an array containing the names of the keys directly below the given subKey of a
     * given registry hive.
     *
     * @param hive               registry hive the subkey is in
     * @param subkey             regitry key whose sub keys are to be read
     * @return                   an array of names of keys directly under the given subKey
     * @throws IllegalArgumentException if any of the arguments are null
     * @throws FileNotFoundException if the given subKey does not exist.
     */
    public static String[] getKeyNames( RegistryHive hive, String subkey) throws IllegalArgumentException, FileNotFoundException
    {
        // Asks for names at index 0, 1, 2... until the native call throws EOFException. A key with
        // no subkeys gives an empty array, and FileNotFoundException passes straight to the
        // caller.
        String valueName = null;
        if ( ( hive != null) && ( subkey != null))
        {
            List valueNamesList = new ArrayList();
            for ( int i = 0 ;;i++)
            {
                try
                {
                    valueName = getRegistryKeyName( hive.hiveCode, subkey, i);

                    // the EOFException was not thown, add the current key name to the list of key names
                    valueNamesList.add( valueName);
                }

                catch ( EOFException e)
                {
                    // then we have hit the end of the list of value names available
                    break;
                }
            }

            // The typed array argument makes toArray return a String[] rather than Object[].
            String[] valueNames = (String[])valueNamesList.toArray( new String[valueNamesList.size()]);
            return( valueNames);
        }
        else
        {
            // throw an illegal argument exception
            throw new IllegalArgumentException( "None of the arguements passed to WindowsRegistry.getValueNames() can be null.");
        }
    }

    /**
     * Returns an array containing the names of the values of a given subKey in a
     * given registry hive.
     *
     * @param hive               registry hive the subkey is in
     * @param subkey             regitry key whose values (excluding sub keys) are to be read
     * @return                   an array of names of values of the given subKey
     * @throws IllegalArgumentException if any of the arguments are null
     * @throws FileNotFoundException if the given subKey does not exist.
     */
    public static String[] getValueNames( RegistryHive hive, String subkey) throws IllegalArgumentException, FileNotFoundException
    {
        // Same enumeration as getKeyNames, but over value names. A key with no values gives an
        // empty array.
        String valueName = null;
        if ( ( hive != null) && ( subkey != null))
        {
            List valueNamesList = new ArrayList();
            for ( int i = 0 ;;i++)
            {
                try
                {
                    valueName = getRegistryValueName( hive.hiveCode, subkey, i);

                    // the EOFException was not thown, add the current value name to the list of value names
                    valueNamesList.add( valueName);
                }

                catch ( EOFException e)
                {
                    // then we have hit the end of the list of value names available
                    break;
                }
            }

            String[] valueNames = (String[])valueNamesList.toArray( new String[valueNamesList.size()]);
            return( valueNames);
        }
        else
        {
            // throw an illegal argument exception
            throw new IllegalArgumentException( "None of the arguements passed to WindowsRegistry.getValueNames() can be null.");
        }
    }

    /**
     * Returns the value of a value name in a registry key of a given registry hive as a string.
     *
     * @param hive the regitry hive that contains the registry key of interest
     * @param subkey registry key relative to the root of the registry hive specified where the value resides
     * @param valueName name of the value whose string value is of interest
     * @return value of the value stored in the regitry given as a string
     * @throws IllegalArgumentException if any of the arguments are null
     * @throws FileNotFoundException if the given subKey does not exist, or if the value name given is invalid
     */
    public static String getRegistryValueString( RegistryHive hive, String subkey, String valueName) throws IllegalArgumentException, FileNotFoundException
    {
        // This public overload checks for null arguments and passes the hive's code to the native
        // overload with the same name.
        if ( ( hive != null) && ( subkey != null) && ( valueName != null))
        {
            return( getRegistryValueString( hive.hiveCode, subkey, valueName));
        }
        else
        {
            // throw an illegal argument exception
            throw new IllegalArgumentException( "None of the arguements passed to WindowsRegistry.getRegsirtyValue() can be null.");
        }
    }
}
