/*
 * Builds a modal window that shows one certificate's details in a scrolling panel, with OK and
 * Help buttons below it. The constructor rejects a null certificate, then init builds the layout
 * and wires the listeners. The OK button, the Escape key and closing the window all go to cancel,
 * which disposes the window. Every resize is checked against a minimum size, and Help gets the
 * shared help viewer and opens the details page in it.
 */
package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.common.SelectCertificateFrame;
import au.gov.briravik.ui.IndividualCertificatePanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/** A screen for viewing detail information for a certificate. */
public final class CertDetailsGui extends ModalWindow implements ComponentListener, ActionListener
{
    /*------------*
    * Attributes *
    *------------*/
    /** The minimum height for the modal window. */
    private static final int MIN_HEIGHT = 300;
    /** The minimum width for the modal window. */
    private static final int MIN_WIDTH  = 250;
    /** The certificate for which this screen displays details. */
    private final CsiCertificate certificate;
    /** The 'ok' button. */
    private JButton          m_okButton;
    private JButton          m_helpButton;
    private IndividualCertificatePanel m_detailedInfoPanel;
    private JScrollPane      m_scrollPane;
    private JPanel           m_okPanel;
    private JPanel           m_mainPanel;

    /*--------------*
    * Constructors *
    *--------------*/
    public CertDetailsGui(Object parent, CsiCertificate certificate, boolean focusOnOkButton)
    {
        // Java requires the superclass call first, so the window exists before a null certificate
        // is rejected here.
        super("Certificate details", focusOnOkButton, parent);
        if (certificate == null)
        {
            throw new IllegalArgumentException("CertDetailsGui constructed with null data.");
        }
        this.certificate = certificate;
        init();
    }

    /*-----------------*
    * Private Methods *
    *-----------------*/
    /** Initialise the GUI. */
    private void init()
    {
        m_mainPanel = new JPanel(new BorderLayout());
        m_detailedInfoPanel = new IndividualCertificatePanel(certificate);
        m_okButton = new JButton("OK");
        m_helpButton = new JButton("Help");
        m_okPanel = new JPanel();
        m_okPanel.setLayout(new FlowLayout());
        m_okPanel.add(m_okButton, null);
        m_okPanel.add(m_helpButton, null);
        m_okPanel.setBorder(new EmptyBorder(10, 0, 0, 0));;
        m_scrollPane = new JScrollPane(m_detailedInfoPanel);
        // The border goes on the panel inside the scroll pane, so the 10-pixel padding scrolls
        // with the content.
        m_detailedInfoPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        m_scrollPane.setAutoscrolls(true);
        m_mainPanel.add(m_scrollPane, BorderLayout.CENTER);
        m_mainPanel.add(m_okPanel, BorderLayout.SOUTH);
        getContentPane().add(m_mainPanel);
        m_okButton.requestFocus();
        // set mnemonic
        m_okButton.setMnemonic('O');
        m_okButton.setToolTipText("Close this screen");
        m_okButton.addActionListener(this);
        m_helpButton.setMnemonic('H');
        m_helpButton.setToolTipText("Show help information");
        m_helpButton.addActionListener(this);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                cancel();
            }
        });
        // Binding Escape on the main panel with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes it close
        // the window whichever child has focus.
        m_mainPanel.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "escapeAction");
        m_mainPanel.getActionMap().put("escapeAction", new AbstractAction()
        {
            public void actionPerformed(ActionEvent evt)
            {
                cancel();
            }
        });
        addComponentListener(this);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // pack must run before getSize so that the centring below uses the real laid-out size.
        pack();
        Dimension size = this.getSize();
        Dimension screenSize = this.getToolkit().getScreenSize();
        // Centres the window, then shifts it 100 right and 100 up; for example, a 1280x1024 screen
        // and a 400x300 window give x = (1280-400)/2+100 = 540 and y = (1024-300)/2-100 = 262.
        this.setLocation((screenSize.width - size.width) / 2 + 100, (screenSize.height - size.height) / 2 - 100);
    }

    private void updateButtonEnablement(boolean paramEditDoc)
    {
        m_okButton.setEnabled(paramEditDoc);
        m_helpButton.setEnabled(paramEditDoc);
    }

    private void cancel()
    {
        this.dispose();
    }

    public void componentResized(ComponentEvent evt)
    {
        // Width and height are fixed one after the other, and the second check reads the width set
        // by the first; for example, 200x250 becomes 250x250 and then 250x300.
        if (this.getWidth() < MIN_WIDTH)
        {
            this.setSize(MIN_WIDTH, this.getHeight());
        }

        if (this.getHeight() < MIN_HEIGHT)
        {
            this.setSize(this.getWidth(), MIN_HEIGHT);
        }
    }

    public void componentHidden(ComponentEvent e)
    {
        // do nothing
    }

    public void componentMoved(ComponentEvent e)
    {
        // do nothing
    }

    public void actionPerformed(ActionEvent evt)
    {
        Object source = evt.getSource();
        if (source.equals(m_okButton))
        {
            cancel();
        }
        else if (source.equals(m_helpButton))
        {
            // set cursor to wait while help viewer loads and then back to default when it's displayed
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // The wait cursor only covers getInstance, which may dispose the old help dialog and
            // build a new one when the parent differs.
            HelpViewer helpViewer = HelpViewer.getInstance(window);
            // The cursor is restored before showPage because the help dialog is modal, so showPage
            // may not return until it is closed.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // The path is absolute on the classpath; if the page is absent, getResource returns
            // null and showPage throws IllegalArgumentException.
            helpViewer.showPage(SelectCertificateFrame.class.getResource("/au/gov/briravik/helppages/ViewDetails.htm"));
        }
    }
}
