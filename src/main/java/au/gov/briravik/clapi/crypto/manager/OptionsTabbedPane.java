/*
 * Holds the settings tabs of the advanced options dialog and coordinates their validation, saving
 * and resetting. Which panels appear depends on whether server mode is enabled in CsiPreferences.
 * Each panel is added both as a tab and to the panes list in the same order, and every tab
 * component is cast to HelpPanel. A change listener checks the tab being left: while its settings
 * are invalid it pulls the selection back to that tab, and otherwise it sends focus events so the
 * new tab knows it is shown. The dialog then calls applyPreferences, resetAll, validateCertStores
 * and getSelectedUrl.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.AbstractSettings;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * OptionsTabbedPane Contains the tabbed panes displayed on the
 * Options dialog.
 */
public final class OptionsTabbedPane extends AccessibleTabbedPane {

    /**
     * The owner window.
     */
    private Window owner;

    /**
     * The panels on the tabbed pane.
     */
    private Vector panes;

    /**
     * The certstore selection pane.
     */
    private CertStoreSelectionPanel certStoresPane;

    /**
     * The logging pane.
     */
    private LoggingPanel loggingPane;

    /**
     * The certstore timeout pane.
     */
    private CertStoreTimeoutPanel timeoutsPane;

    /**
     * The about pane.
     */
    private AboutPanel aboutPane;

    /**
     * The sign cert pane.
     */
    private ServerSigningCertPanel signingPane;

    /**
     * The server password pane.
     */
    private ServerPasswordPanel passwordPane;

    /**
     * The selected tab index.
     */
    private int selectedTab = 0;

    /**
     * Held in a field so the same instance can be removed and re-added while the selection is
     * forced back to an invalid tab.
     */
    final ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent changeEvent) {
            handleStateChanged(OptionsTabbedPane.this);
        }
    };

    /**
     * Create new OptionsTabbedPane.
     */
    public OptionsTabbedPane(Window window) throws Exception {
        // Panels are built with this owner; construction failures are logged here and rethrown to
        // the caller.
        owner = window;
        try {
            buildTabs();
        } catch (Exception e) {
            Logs.log(CsiLogCategory.MANAGER, "A problem has occured while attempting to create the CsiTabbedPane.", e);
            throw e;
        }
    }

    /**
     * Create the tabs.
     */
    private void buildTabs() throws Exception {
        setDoubleBuffered(true);
        AbstractSettings prefs = CsiPreferences.getInstance();
        panes = new Vector();

        String certTab;
        String certToolTip = "Certificate store preferences";
        String aboutTab;
        String aboutToolTip = "Information about the CSI";
        String timeoutTab;
        String timeoutToolTip = "Timeout preferences for secure transactions";
        String loggingTab;
        String loggingToolTip = "Error and event logging preferences";

        // server mode gets its own set of tabs
        if (prefs.isServerModeEnabled()) {
            // Server mode shows signing and password tabs instead of timeouts. The password panel
            // is given the signing panel, so the signing panel must be built first.
            certStoresPane = new CertStoreSelectionPanel(owner);
            signingPane = new ServerSigningCertPanel(owner);
            passwordPane = new ServerPasswordPanel(owner, signingPane);
            loggingPane = new LoggingPanel(owner);
            aboutPane = new AboutPanel(owner);
            // certificate store preferences
            addTab("Certificate stores", null, certStoresPane, "Certificate store preferences");
            // Adding to panes right after each addTab keeps panes index i matching tab i, which
            // getSelectedUrl relies on.
            panes.add(certStoresPane);
            addTab("Signing certificate", null, signingPane, "Default signing certificate preferences");
            panes.add(signingPane);
            addTab("Password management", null, passwordPane, "Preferences relating to password management");
            panes.add(passwordPane);
            addTab("Logging", null, loggingPane, "Error and event logging preferences");
            panes.add(loggingPane);
            addTab("About", null, aboutPane, "Information about the CSI");
            panes.add(aboutPane);
        } else {
            // if not in server mode then package for local management
            // padded tab titles on Windows
            if (CsiPreferences.isWindows()) {
                // On Windows the titles are padded with spaces, which widens the tabs.
                certTab = ("     Certificate stores    ");
                loggingTab = ("        Logging         ");
                timeoutTab = ("        Timeouts        ");
                aboutTab = ("          About         ");
            } else {
                certTab = "Certificate Stores";
                loggingTab = "Logging";
                timeoutTab = "Timeouts";
                aboutTab = "About";
            }
            certStoresPane = new CertStoreSelectionPanel(owner);
            loggingPane = new LoggingPanel(owner);
            timeoutsPane = new CertStoreTimeoutPanel(owner);
            aboutPane = new AboutPanel(owner);
            addTab(certTab, null, certStoresPane, certToolTip);
            panes.add(certStoresPane);
            addTab(loggingTab, null, loggingPane, loggingToolTip);
            panes.add(loggingPane);
            addTab(timeoutTab, null, timeoutsPane, timeoutToolTip);
            panes.add(timeoutsPane);
            addTab(aboutTab, null, aboutPane, aboutToolTip);
            panes.add(aboutPane);
        }

        // Runs after every tab is added so that each tab gets its component's name.
        updateAccessibleNames();
        // The listener is added before the first selection is set, so that selection can also
        // reach focusSelectedTab.
        addChangeListener(changeListener);
        setSelectedIndex(selectedTab);
    }

    /**
     * selectedTab still holds the tab being left. For example, when moving from Logging (1) to
     * Timeouts (2), Logging is checked first: if it is invalid the selection returns to 1, and
     * otherwise selectedTab becomes 2 and Timeouts receives FOCUS_GAINED.
     */
    private void focusSelectedTab() {
        HelpPanel selectedPanel = (HelpPanel) getComponentAt(selectedTab);
        if (!selectedPanel.isSettingsValid()) {
            // The listener is detached while the selection is forced back, so that change does not
            // re-enter this method.
            removeChangeListener(changeListener);
            setSelectedComponent(selectedPanel);
            addChangeListener(changeListener);
            return;
        }

        int i;
        Component c;
        FocusEvent focusLostEvent;
        // Every tab is first told it lost focus, then only the newly selected tab is told it
        // gained focus.
        for (i = 0; i < getComponentCount(); i++) {
            c = getComponentAt(i);
            focusLostEvent = new FocusEvent(c, FocusEvent.FOCUS_LOST);
            c.dispatchEvent(focusLostEvent);
        }

        selectedTab = getSelectedIndex();
        for (i = 0; i < getComponentCount(); i++) {
            c = getComponentAt(i);
            if (i == selectedTab) {
                FocusEvent focusGainedEvent = new FocusEvent(c, FocusEvent.FOCUS_GAINED);
                c.dispatchEvent(focusGainedEvent);
            } else {
                FocusEvent focusLostEvent1 = new FocusEvent(c, FocusEvent.FOCUS_LOST);
                c.dispatchEvent(focusLostEvent1);
            }
        }

        // Focus goes to the tab strip itself rather than to a field inside the panel.
        requestFocusInWindow();
    }

    /**
     * Only the tab at selectedTab is checked; on failure the selection is moved back to it without
     * notifying the listener.
     */
    private boolean isCurrentTabValid() {
        HelpPanel selectedPanel = (HelpPanel) getComponentAt(selectedTab);
        if (!selectedPanel.isSettingsValid()) {
            removeChangeListener(changeListener);
            setSelectedComponent(selectedPanel);
            addChangeListener(changeListener);
            return false;
        }

        return true;
    }

    public URL getSelectedUrl() {
        int index = getSelectedIndex();
        // The selected index is used directly on panes, so the tab order and the list order must
        // match.
        return ((HelpPanel) panes.elementAt(index)).helpUrl;
    }

    boolean applyPreferences(CsiPreferences prefs) {
        // An invalid current tab stops the save before any panel is written.
        if (!isCurrentTabValid()) {
            return false;
        }

        HelpPanel panel;
        Iterator iter = panes.iterator();
        while (iter.hasNext()) {
            panel = (HelpPanel) iter.next();
            // Panels save in tab order into the one prefs object.
            panel.saveSettings(prefs);
        }
        return true;
    }

    boolean validateCertStores() {
        // Returns whether the certificate store panel reports changes; the dialog uses this to
        // decide on a list refresh.
        return certStoresPane.isModified();
    }

    void resetAll() {
        HelpPanel panel;
        Iterator iter = panes.iterator();
        while (iter.hasNext()) {
            panel = (HelpPanel) iter.next();
            // Each panel reloads its settings from its own source; nothing is saved.
            panel.loadSettings();
        }
    }

    static void handleStateChanged(OptionsTabbedPane target) {
        target.focusSelectedTab();
    }

}
