package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.manager.CertificateManagerPanel;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.ModalWindow;
import au.gov.briravik.common.utils.UiSmokeTest;

/**
 * The CSI management utility: a modal window holding the certificate manager.
 * Its size is remembered in the preferences between runs.
 */
public final class CsiManager extends ModalWindow
{
	public CsiManager()
	{
		super("CSI management utility");
		// ModalWindow saves the size of the window with this name
		setName("Management_Utility");
		try
		{
			getContentPane().add(new CertificateManagerPanel(window));
		}
		catch (Exception e)
		{
			// The failure is only logged. The window still opens, without the certificate manager.
			Logs.log(CsiLogCategory.MANAGER, "A problem has occured while attempting to create the management utility.", e);
		}
		// pack sets the preferred size. A saved size replaces it only when both dimensions are
		// positive, i.e. one was saved.
		pack();
		int width = getSavedWidth();
		int height = getSavedHeight();
		if (width > 0 && height > 0)
		{
			setSize(width, height);
		}
		// Centred after the final size is set, so the centring uses that size.
		center();
	}

	/** Shows the management utility and exits when it is closed. */
	public static void main(String[] args)
	{
		UiSmokeTest.applySystemLookAndFeel();
		new CsiManager().show();
		// Ends the JVM once the modal window has closed, even with UI threads still running.
		System.exit(0);
	}
}
