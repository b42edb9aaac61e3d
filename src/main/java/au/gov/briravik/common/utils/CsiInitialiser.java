package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

/**
 * One-time start-up of the CSI, run when the providers are first used.
 */
public class CsiInitialiser {
	private static boolean initialised = false;

	/**
	 * Records the start of the CSI in the log, once per class loader.
	 */
	public static synchronized void initialise() {
		if (initialised) {
			return;
		}
		// Set before logging, so a logging failure is not retried and the line is written at most
		// once.
		initialised = true;
		Logs.log(CsiLogCategory.INFO, "CSI started on Java " + System.getProperty("java.version")
				+ " (" + System.getProperty("os.name") + ").");
	}
}
