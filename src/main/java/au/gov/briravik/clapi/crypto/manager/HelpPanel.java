package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.CsiPreferences;

import java.awt.Window;
import java.net.URL;

import javax.swing.JPanel;

/**
 * A settings panel that carries the URL of its help page.
 */
abstract class HelpPanel
        extends JPanel
{
    /** The owner window. */
    protected Window ownerWindow;

    /** The URL to the helppage for this panel. */
    public final URL helpUrl;

    /**
     * Create a help panel.
     * @param ownerWindow      The owner window.
     * @param helpUrlClassPath The String path of the help url.
     */
    HelpPanel(Window ownerWindow, String helpUrlClassPath)
    {
        this.ownerWindow = ownerWindow;
        // The path is resolved against the HelpPanel class, so a leading slash makes it absolute
        // from the classpath root. The Class object is loaded once and cached in helpPanelClass.
        this.helpUrl = (helpPanelClass == null
                ? (helpPanelClass = classForName(
                  "au.gov.briravik.clapi.crypto.manager.HelpPanel"))
                : helpPanelClass)
                .getResource(helpUrlClassPath);

        // A missing page is only logged and helpUrl stays null, so anything that opens the help
        // page must handle null.
        if (helpUrl == null)
        {
            String s = "The help page " + helpUrlClassPath +
                       " could not be found in the classpath.";

            Logs.log(CsiLogCategory.HELP, s);
        }
    }

    /**
     * Save the contents of this panel to settings.
     * @param settings the objected to be populated with preferences to save.
     */
    protected abstract void saveSettings(CsiPreferences settings);

    /** Load the default settings for this panel. */
    protected abstract void loadSettings();

    /**
     * Receive the results of whether or not this panel is valid.
     * @return true if this panel is valid.
     */
    protected abstract boolean isSettingsValid();

    /** Cached class object of this class. */
    static Class helpPanelClass;

    /**
     * Loads a class by name.
     * @param qualifiedName the fully qualified class name
     * @return the loaded class
     */
    static Class classForName(String qualifiedName)
    {
        try
        {
            // The one-argument Class.forName also initialises the class. A missing class becomes
            // an unchecked NoClassDefFoundError with the ClassNotFoundException as its cause.
            return Class.forName(qualifiedName);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError()
                    .initCause(e);
        }
    }
}
