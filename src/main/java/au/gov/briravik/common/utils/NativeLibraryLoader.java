package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

/**
 * Loads the native libraries the CSI uses (CSINative and PKCS#11 bridges).
 */
public class NativeLibraryLoader {

	/**
	 * Loads the named native library from the library path.
	 *
	 * @param name the library name, without prefix or extension.
	 * @throws UtilException if the library cannot be loaded.
	 */
	public static void load(String name) throws UtilException {
		try {
			// System.loadLibrary maps the name to the platform file, for example CSINative to
			// libCSINative.so on Linux or CSINative.dll on Windows.
			System.loadLibrary(name);
		} catch (UnsatisfiedLinkError e) {
			throw new UtilException(CsiLogCategory.CONFIGURATION, "Unable to load the native library " + name + ".", e);
		} catch (SecurityException e) {
			throw new UtilException(CsiLogCategory.CONFIGURATION, "Not allowed to load the native library " + name + ".", e);
		}
	}
}
