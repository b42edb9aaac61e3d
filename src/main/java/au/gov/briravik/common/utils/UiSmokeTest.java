package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

import java.awt.GraphicsEnvironment;

import javax.swing.UIManager;

/**
 * Applies the system look and feel to the CSI windows.
 */
public class UiSmokeTest {
	private static boolean applied = false;

	/**
	 * Sets the system look and feel, once. Does nothing without a display;
	 * a failure is logged and the current look and feel is kept.
	 */
	public static synchronized void applySystemLookAndFeel() {
		if (applied || GraphicsEnvironment.isHeadless()) {
			return;
		}
		// Set before the attempt, so a failure is not repeated on later calls.
		applied = true;
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable t) {
			// Throwable is caught so look and feel errors never reach the caller.
			Logs.log(CsiLogCategory.GUI, "Could not apply the system look and feel.", t);
		}
	}
}
