/*
 * Builds and shows the modal advanced-options window of the certificate management utility: a logo
 * header, an OptionsTabbedPane of settings tabs, and a row of Help, Reset defaults, OK and Cancel
 * buttons. The constructor builds the components, fixes the window size per platform and shows the
 * window, so creating the object is enough to display it. All four buttons report to the single
 * actionPerformed, which routes to onHelp, onReset, onOk or onCancel. OK saves through the tabs
 * into the shared CsiPreferences instance, closes only when that succeeds, and asks the owning
 * CertificateManagerPanel to refresh its list when the certificate store settings changed.
 */
package au.gov.briravik.clapi.crypto.manager;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.common.utils.AppIcon;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.HelpViewer;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.ModalWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

final class AdvancedOptionsDialog extends ModalWindow implements ComponentListener, ActionListener {

    private JButton helpButton;
    private JButton resetButton;
    private JButton okButton;
    private JButton cancelButton;
    private OptionsTabbedPane tabs;
    /**
     * Told to refresh its list after OK when the certificate store tab reports changes.
     */
    private CertificateManagerPanel listener;

    /**
     * Creates and shows the advanced options dialog.
     */
    public AdvancedOptionsDialog(Object parent, CertificateManagerPanel listener, boolean enforceServerRules) {
        // ModalWindow receives the title, the server-rules flag and the parent, and supplies the
        // window, minWidth, minHeight, setSize, center and show used below.
        super("CSI management utility - advanced options", enforceServerRules, parent);
        this.listener = listener;
        // create the dialog components
        try {
            // A failure while building is logged and not rethrown, so the window is still sized
            // and shown, possibly with some components missing.
            initComponents();
        } catch (Exception e) {
            Logs.log(CsiLogCategory.MANAGER, "A problem has occured while attempting to create the Csi Advanced Options GUI.", e);
        }

        // Non-Windows platforms get 100 pixels more height, 650 instead of 550; the width is 500
        // on both.
        if (CsiPreferences.isWindows()) {
            minWidth = 500;
            minHeight = 550;
        } else {
            minWidth = 500;
            minHeight = 650;
        }
        super.setSize(minWidth, minHeight);
        super.center();
        super.setName("CSI Management_Utility - Advanced Options");
        // Showing the window is the last step of construction, so callers only need to construct
        // the dialog.
        super.show();
    }

    private void initComponents() throws Exception {
        AppIcon img = AppIcon.LOGO_MEDIUM_ICON;

        helpButton = new JButton("Help");
        helpButton.addActionListener(this);
        helpButton.setMnemonic('H');
        helpButton.setToolTipText("Display help");

        resetButton = new JButton("Reset defaults");
        resetButton.addActionListener(this);
        resetButton.setMnemonic('D');
        resetButton.setToolTipText("Restore default settings");

        okButton = new JButton("OK");
        okButton.addActionListener(this);
        okButton.setMnemonic('O');
        okButton.setToolTipText("Save and exit");

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        cancelButton.setMnemonic('C');
        cancelButton.setToolTipText("Exit without saving");

        // The tab pane is built with this dialog's window as owner, and it passes that owner on to
        // each panel.
        tabs = new OptionsTabbedPane(super.window);
        // On Windows all four buttons get the same 85 by 23 size, and the reset button's margins
        // are removed so its longer label has the whole width.
        if (CsiPreferences.isWindows()) {
            new Dimension(85, 23);
            helpButton.setPreferredSize(new Dimension(85, 23));
            resetButton.setPreferredSize(new Dimension(85, 23));
            resetButton.setMargin(new Insets(0, 0, 0, 0));
            okButton.setPreferredSize(new Dimension(85, 23));
            cancelButton.setPreferredSize(new Dimension(85, 23));
        }

        // The outer panel pads pnlCenter with 10 pixel struts to the west, east and south;
        // pnlCenter holds the logo, the tabs and the buttons.
        JPanel pnlWest = new JPanel(new BorderLayout());

        JPanel pnlWest2 = new JPanel();
        pnlWest2.setLayout(new BorderLayout());
        Component strut = Box.createHorizontalStrut(10);
        pnlWest2.add(strut);

        JPanel pnlEast = new JPanel();
        pnlEast.setLayout(new BorderLayout());
        strut = Box.createHorizontalStrut(10);
        pnlEast.add(strut);

        JPanel pnlSouth = new JPanel();
        pnlSouth.setLayout(new BorderLayout());
        strut = Box.createVerticalStrut(10);
        pnlSouth.add(strut);

        JPanel pnlCenter = new JPanel();
        pnlCenter.setLayout(new BorderLayout());

        pnlWest.add(pnlWest2, BorderLayout.WEST);
        pnlWest.add(pnlEast, BorderLayout.EAST);
        pnlWest.add(pnlSouth, BorderLayout.SOUTH);
        pnlWest.add(pnlCenter, BorderLayout.CENTER);
        getContentPane().add(pnlWest);

        JPanel headPanel = new JPanel();
        FlowLayout flowleft = new FlowLayout();
        flowleft.setAlignment(FlowLayout.LEFT);
        headPanel.setLayout(flowleft);
        headPanel.add(new JLabel(img));

        JPanel buttonPanel = new JPanel();
        // The button row splits into a left-aligned part for Help and Reset defaults and a
        // right-aligned part for OK and Cancel.
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        JPanel buttonLeftPanel = new JPanel();
        flowleft = new FlowLayout(FlowLayout.LEFT);
        buttonLeftPanel.setLayout(flowleft);
        buttonPanel.add(buttonLeftPanel);

        JPanel gridPanel = new JPanel();
        // One row with as many columns as needed and 10 pixel gaps, so Help and Reset defaults get
        // equal widths.
        gridPanel.setLayout(new GridLayout(1, 0, 10, 10));
        buttonLeftPanel.add(gridPanel);

        gridPanel.add(helpButton);
        gridPanel.add(resetButton);

        FlowLayout flowRight = new FlowLayout(FlowLayout.RIGHT, 5, 5);
        JPanel buttonRightPanel = new JPanel();
        buttonRightPanel.setLayout(flowRight);
        buttonPanel.add(buttonRightPanel);

        buttonRightPanel.add(okButton);
        buttonRightPanel.add(cancelButton);

        pnlCenter.add(headPanel, BorderLayout.NORTH);
        pnlCenter.add(tabs, BorderLayout.CENTER);
        pnlCenter.add(buttonPanel, BorderLayout.SOUTH);

        // Binding on pnlCenter with this condition makes Escape work whichever child holds focus,
        // including a field inside a tab.
        int WHEN_ANCESTOR_OF_FOCUSED_COMPONENT = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
        AbstractAction escapeActions = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // A programmatic click sends the event through actionPerformed, so Escape and the
                // Cancel button share one path.
                cancelButton.doClick();
            }
        };

        // Escape acts as the Cancel button
        pnlCenter.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escapeAction");
        pnlCenter.getActionMap().put("escapeAction", escapeActions);

    }

    private void onCancel() {
        dispose();
    }

    private void onOk() {
        // The certificate store change flag is read before any settings are saved.
        boolean refreshAll = tabs.validateCertStores();

        // applyPreferences returns false and saves nothing when the current tab is invalid, which
        // keeps the dialog open for correction.
        if (tabs.applyPreferences(CsiPreferences.getInstance())) {
            dispose();
        }
        // The refresh depends only on the flag read above, so it also runs when the dialog stays
        // open.
        if (refreshAll) {
            listener.refreshList();
        }
    }

    private void onReset() {
        // Asks every tab panel to load its settings again; nothing is written to the preferences.
        tabs.resetAll();
    }

    private void onHelp() {
        // The wait cursor covers fetching the shared help viewer and loading the help page of the
        // selected tab.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        HelpViewer viewer = HelpViewer.getInstance(super.window);
        viewer.showPage(tabs.getSelectedUrl());
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    public void componentResized(ComponentEvent e) {
        // Any resize snaps back to the size chosen in the constructor, for example 500 by 550 on
        // Windows.
        super.setSize(minWidth, minHeight);
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    /**
     * Routes by event source; an event from any other component is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source.equals(cancelButton)) {
            onCancel();
        } else if (source.equals(okButton)) {
            onOk();
        } else if (source.equals(resetButton)) {
            onReset();
        } else if (source.equals(helpButton)) {
            onHelp();
        }
    }

}
