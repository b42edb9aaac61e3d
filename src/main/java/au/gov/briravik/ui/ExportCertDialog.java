/*
 * Shows a summary of a single certificate set and lets the user continue with a CSI store export,
 * open advanced options, or cancel. The outcome is left in the public flags confirmed and
 * advanced. OK sets confirmed, Advanced sets both, and Cancel, closing the window or pressing
 * Escape sets confirmed to false. Everything, including showing the window, happens in the
 * constructor, and ExportActionManager reads the flags right after it returns.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.manager.ReadOnlyTextArea;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.ModalWindow;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class ExportCertDialog
    extends ModalWindow
    implements ActionListener
{
    /**
     * Lower bounds, in pixels, that componentResized enforces.
     */
    private static int minHeight2 = 230;
    private static int minWidth2 = 300;

    private JButton okButton;
    private JButton advancedButton;
    private JButton cancelButton;
    private CertificateSet2 certificate;

    /**
     * Read by ExportActionManager after construction; false unless OK or Advanced was pressed.
     */
    public boolean confirmed = false;
    public boolean advanced = false;

    ExportCertDialog(Object owner, CertificateSet2 certificate)
    {
        super("Export certificate",true,owner);
        
        this.certificate = certificate;

        initComponents();
    }

    private void initComponents()
    {
        advancedButton = new JButton("Advanced...");
        advancedButton.setMnemonic(KeyEvent.VK_A);
        advancedButton.setToolTipText("Advanced export options");
        advancedButton.addActionListener(this);

        cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.setToolTipText("Cancel");
        cancelButton.addActionListener(this);

        okButton = new JButton("OK");
        okButton.setMnemonic(KeyEvent.VK_O);
        okButton.setToolTipText("Continue to Save");
        okButton.addActionListener(this);

        // The fixed button size applies on Windows only; elsewhere the buttons keep their own
        // preferred sizes.
        if (CsiPreferences.isWindows())
        {
            Dimension buttonSize = new Dimension(95, 23);
            advancedButton.setPreferredSize(buttonSize);
            cancelButton.setPreferredSize(buttonSize);
            okButton.setPreferredSize(buttonSize);
        }

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER,10,0));

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(advancedButton, null);
        buttonPanel.setBorder(new EmptyBorder(10,0,0,0));

        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.setBorder(new EmptyBorder(10,10,10,10));
        
        ReadOnlyTextArea readOnlyText = new ReadOnlyTextArea("You have chosen to export a single digital certificate.\n");
        panel2.add(readOnlyText,BorderLayout.NORTH);

        // Inner panel that stacks the certificate summary, a spacer and the instructions as single
        // rows.
        GridBagPanel detailsPanel = new GridBagPanel();
        {
            detailsPanel.addSingleRow(new CertDetailsPanel(certificate));
            detailsPanel.addSingleRow(Box.createVerticalStrut(10));
            detailsPanel.addSingleRow(new ReadOnlyTextArea("To export this digtial certificate in CSI store format, press 'OK'.\n" +
                                                   "To export in another format, press 'Advanced...'\n"));

            detailsPanel.setPreferredSize(new Dimension(250, 150));
        }

        panel2.add(detailsPanel);
        panel2.add(buttonPanel,BorderLayout.SOUTH);

        Container contentPane = getContentPane();
        
        contentPane.add(panel2);

        // Closing the window counts as Cancel.
        addWindowListener(new WindowAdapter() 
        {
            public void windowClosing(WindowEvent e) 
            {
                cancelFromWindow(ExportCertDialog.this);
            }
        });

        /**
        * Construct the actions that we want to occur when escape
        * key is pressed.
        */
        String escapeActionKey = "escapeAction";
        // Bound on the outer panel with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape cancels
        // while any control inside it has focus.
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke("ESCAPE");
        panel2.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKeyStroke, escapeActionKey);
        panel2.getActionMap().put(escapeActionKey,
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    cancelFromWindow(ExportCertDialog.this);
                }

            }
        );

        // Registers the dialog for its own resize events, which componentResized uses to keep the
        // minimum size.
        addComponentListener(this);

        setDefaultCloseOperation(2);

        // Enter triggers OK by default only on platforms other than Windows.
        if (!CsiPreferences.isWindows())
        {
            getRootPane2().setDefaultButton(okButton);
        }
        // pack runs after all components are added, so the window is sized to them before it is
        // centred.
        pack();
        setResizable(false);
        center();
        okButton.requestFocusInWindow();
        show();
    }

    /**
     * Restores the minimum size after a resize, width first and then height. A resize to 250 x 200
     * ends at 300 x 230.
     */
    public void componentResized(ComponentEvent e)
    {
        if (getWidth() < minWidth2)
        {
            setSize(minWidth2, getHeight());
        }
        if (getHeight() < minHeight2)
        {
            setSize(getWidth(), minHeight2);
        }
    }

    /**
     * Dispatches button clicks by comparing the event source with each button; other sources are
     * ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object ob = e.getSource();
        if (ob.equals(okButton))
        {
            confirmExport();
        }
        else if (ob.equals(cancelButton))
        {
            cancelExport();
        }
        else if (ob.equals(advancedButton))
        {
            advancedExport();
        }
    }

    private void confirmExport()
    {
        confirmed = true;
        dispose();
    }

    private void cancelExport()
    {
        confirmed = false;
        dispose();
    }

    /**
     * Advanced also counts as confirmed, so ExportActionManager goes on to AdvancedExportDialog
     * instead of stopping.
     */
    private void advancedExport()
    {
        confirmed = true;
        advanced = true;
        dispose();
    }

    /**
     * Static entry point used by the window listener and the Escape action; both route to
     * cancelExport.
     */
    static void cancelFromWindow(ExportCertDialog dialog)
    {
        dialog.cancelExport();
    }
}
