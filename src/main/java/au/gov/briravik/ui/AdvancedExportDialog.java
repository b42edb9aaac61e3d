/*
 * Lets the user pick how one certificate set is exported (CSI store, PKCS#12 or certificates only)
 * and which of its certificates go into the file. The constructor builds the layout and shows the
 * dialog, and ExportActionManager reads isConfirmed, format and selectedCerts as soon as
 * construction returns. Clicking a format radio sets format and calls updateOptionsEnabled, so
 * only the certificate radios of that format can be used. On OK, collectSelection fills
 * selectedCerts from the controls that match format. An empty result keeps the dialog open with a
 * warning; otherwise confirmed is set and the dialog disposed.
 */
package au.gov.briravik.ui;

import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.manager.ReadOnlyTextArea;
import au.gov.briravik.common.utils.OptionDialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

class AdvancedExportDialog
    extends BaseDialog
    implements ActionListener
{
    /**
     * Set whose certificates populate the per-format controls; it is read only while the layout is
     * built.
     */
    private CertificateSet2 certificate;

    /**
     * Top-level format choices; they share one ButtonGroup, and actionPerformed maps each of them
     * to a format code.
     */
    private JRadioButton certOnlyRadio;
    private JRadioButton pkcs12Radio;
    private JRadioButton csiStoreRadio;
    /**
     * One CertCheckBox per certificate of the set, in the set's iteration order; collectSelection
     * reads them only for the CSI store format.
     */
    private Collection checkBoxes = new LinkedList();
    /**
     * Per-certificate radios for PKCS#12 and for certificates only. Each list has its own
     * ButtonGroup, so at most one certificate per format can be selected.
     */
    private Collection pkcs12CertRadios = new LinkedList();
    private Collection certOnlyCertRadios = new LinkedList();

    Component owner;
    // 0 = certificates only, 1 = PKCS#12, 2 = CSI store
    public int format = 2;
    /**
     * Certificates chosen on OK, as CsiCertificate elements, which ExportActionManager hands to
     * the exporter. Within this class only collectSelection adds to it.
     */
    public Collection selectedCerts = new LinkedList();

    /**
     * The constructor does all the work, including showing the dialog, before it returns.
     */
    public AdvancedExportDialog(Component owner, CertificateSet2 certificate)
    {
        super("Advanced export options", "AdvancedExportFormat", owner);
        setName("DialogExportFormat");
        this.owner = owner;

        this.certificate = certificate;

        // initLayout ends by showing the dialog, so every field it reads, certificate included,
        // must be set before this call.
        initLayout();

    }

    private void initLayout()
    {
        ReadOnlyTextArea readOnlyText = new ReadOnlyTextArea("Please choose an export format.");
        csiStoreRadio = new JRadioButton("CSI store");
        csiStoreRadio.addActionListener(this);
        pkcs12Radio = new JRadioButton("PKCS#12");
        pkcs12Radio.addActionListener(this);
        certOnlyRadio = new JRadioButton("Certificates only");
        certOnlyRadio.addActionListener(this);

        // Only one format radio can be on at a time. CSI store starts selected, matching the
        // initial format value of 2.
        ButtonGroup group = new ButtonGroup();
        group.add(certOnlyRadio);
        group.add(pkcs12Radio);
        group.add(csiStoreRadio);
        csiStoreRadio.setSelected(true);

        // Nothing is added to this panel below, so the CSI store section shows only its text, in
        // line with exporting every certificate in that format.
        JPanel csiStorePanel = new JPanel();
        csiStorePanel.setLayout(new BoxLayout(csiStorePanel, BoxLayout.Y_AXIS));
        csiStorePanel.setPreferredSize(new Dimension(200, 80));

        JPanel pkcs12CertPanel = new JPanel();
        pkcs12CertPanel.setLayout(new BoxLayout(pkcs12CertPanel, BoxLayout.Y_AXIS));
        pkcs12CertPanel.setPreferredSize(new Dimension(200, 100));
        pkcs12CertPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel certOnlyCertPanel = new JPanel();
        certOnlyCertPanel.setLayout(new BoxLayout(certOnlyCertPanel, BoxLayout.Y_AXIS));
        certOnlyCertPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        certOnlyCertPanel.setPreferredSize(new Dimension(200, 100));

        // Separate groups keep the PKCS#12 and certificates-only choices independent of each other
        // and of the format radios.
        ButtonGroup pkcs12CertGroup = new ButtonGroup();
        ButtonGroup certGroup = new ButtonGroup();
        // For each certificate of the set, one check box and two radios are built, all bound to
        // the same CsiCertificate.
        Iterator certs = certificate.toCertificateCollection().iterator();
        while (certs.hasNext())
        {
            final CsiCertificate cert = (CsiCertificate)certs.next();
            CertCheckBox item = new CertCheckBox(cert);

            checkBoxes.add(item);

            // Every radio is created selected, but ButtonGroup.add deselects a selected button
            // when the group already has a selection, so the first certificate's radio stays on.
            // With certificates A and B, A is the default pick in both groups.
            CertRadioButton pkcs12CertItem = new CertRadioButton(cert);
            pkcs12CertRadios.add(pkcs12CertItem);
            pkcs12CertPanel.add(pkcs12CertItem);
            pkcs12CertGroup.add(pkcs12CertItem);

            CertRadioButton certItem = new CertRadioButton(cert);
            certOnlyCertRadios.add(certItem);
            certOnlyCertPanel.add(certItem);
            certGroup.add(certItem);
        }

        // Must run after the loop so the radios exist. With format 2, all per-certificate radios
        // start disabled.
        updateOptionsEnabled(format);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));


        // Padding inside the etched border of each format section.
        final int horizontalSpacer = 5;
        final int verticalSpacer = 5;

        JPanel csiStoreRadioPanel = new JPanel();
        csiStoreRadioPanel.setLayout(new BoxLayout(csiStoreRadioPanel, BoxLayout.Y_AXIS));
        csiStoreRadioPanel. add(csiStoreRadio);

        JPanel csiStoreSection = new JPanel();
        csiStoreSection.setLayout(new BorderLayout());
        csiStoreSection.setPreferredSize(new Dimension(300, 80));
        csiStoreSection.setAlignmentX(Component.LEFT_ALIGNMENT);
        csiStoreSection.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), 
                            new EmptyBorder(verticalSpacer,
                                            horizontalSpacer,
                                            verticalSpacer,
                                            horizontalSpacer)));

        csiStoreSection.add(new ReadOnlyTextArea("CSI store format can only be used by CSI.\n\n" +
                                                "All selected certificates will be exported."), BorderLayout.NORTH);
        csiStoreSection.add(csiStorePanel, BorderLayout.CENTER);

        JPanel pkcs12RadioPanel = new JPanel();
        pkcs12RadioPanel.setLayout(new BoxLayout(pkcs12RadioPanel, BoxLayout.Y_AXIS));
        pkcs12RadioPanel. add(pkcs12Radio);

        JPanel pkcs12Section = new JPanel(new BorderLayout());
        pkcs12Section.setPreferredSize(new Dimension(300, 100));
        pkcs12Section.setAlignmentX(Component.LEFT_ALIGNMENT);
        pkcs12Section.setAlignmentY(Component.TOP_ALIGNMENT);
        pkcs12Section.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), 
                            new EmptyBorder(verticalSpacer,
                                            horizontalSpacer,
                                            verticalSpacer,
                                            horizontalSpacer)));

        pkcs12Section.add(new ReadOnlyTextArea("Standard PKCS#12 format - private key included"), BorderLayout.NORTH);
        pkcs12Section.add(pkcs12CertPanel, BorderLayout.CENTER);

        pkcs12RadioPanel.add(pkcs12Section);

        JPanel certOnlyRadioPanel = new JPanel();
        certOnlyRadioPanel.setLayout(new BoxLayout(certOnlyRadioPanel, BoxLayout.Y_AXIS));
        certOnlyRadioPanel. add(certOnlyRadio);

        JPanel certOnlySection = new JPanel(new BorderLayout());
        certOnlySection.setAlignmentX(Component.LEFT_ALIGNMENT);
        certOnlySection.setAlignmentY(Component.TOP_ALIGNMENT);
        certOnlySection.setPreferredSize(new Dimension(300, 100));
        certOnlySection.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), 
                            new EmptyBorder(verticalSpacer,
                                            horizontalSpacer,
                                            verticalSpacer,
                                            horizontalSpacer)));
        certOnlySection.add(new ReadOnlyTextArea("Standard certificate format - private key not included"), BorderLayout.NORTH);
        certOnlySection.add(certOnlyCertPanel, BorderLayout.CENTER);

        // Sections are stacked top to bottom (CSI store, PKCS#12, certificates only), each radio
        // above its bordered section.
        panel.add(Box.createVerticalStrut(5));
        panel.add(csiStoreRadioPanel);
        panel.add(csiStoreSection);
        panel.add(Box.createVerticalStrut(10));
        panel.add(pkcs12RadioPanel);
        panel.add(pkcs12Section);
        panel.add(Box.createVerticalStrut(10));
        panel.add(certOnlyRadioPanel);
        panel.add(certOnlySection);

        addNorthComponent(readOnlyText);
        addScrollablePanel(panel);
        setMinimumSize(300, 475);

        csiStoreRadio.requestFocusInWindow();

        // Shown last, after the layout is complete and focus has been requested.
        showDialog();
    }

    /**
     * Enables only the certificate radios of the chosen format: 0 enables the certificates-only
     * radios, 1 the PKCS#12 radios, and 2 or any other value disables both lists. Disabling a
     * radio leaves its selection state as it was.
     */
    private void updateOptionsEnabled(int format)
    {
        switch (format)
        {
            case 0: // certificates only
                for (Iterator iter = pkcs12CertRadios.iterator(); iter.hasNext();)
                {
                    JRadioButton item = (JRadioButton)iter.next();
                    item.setEnabled(false);
                }
                for (Iterator iter = certOnlyCertRadios.iterator(); iter.hasNext(); )
                {
                    JRadioButton item = (JRadioButton)iter.next();
                    item.setEnabled(true);

                }
                break;

            case 1: // PKCS#12
                for (Iterator iter = pkcs12CertRadios.iterator(); iter.hasNext();)
                {
                    JRadioButton item = (JRadioButton)iter.next();
                    item.setEnabled(true);
                }
                for (Iterator iter = certOnlyCertRadios.iterator(); iter.hasNext(); )
                {
                    JRadioButton item = (JRadioButton)iter.next();
                    item.setEnabled(false);

                }
                break;

            // The default branch also catches codes other than 0 and 1, the same way
            // collectSelection does.
            default: // CSI store
                for (Iterator iter = pkcs12CertRadios.iterator(); iter.hasNext();)
                {
                    JRadioButton item = (JRadioButton)iter.next();
                    item.setEnabled(false);
                }
                for (Iterator iter = certOnlyCertRadios.iterator(); iter.hasNext(); )
                {
                    JRadioButton item = (JRadioButton)iter.next();
                    item.setEnabled(false);

                }
                break;
        }
    }
    /**
     * Gathers the selection for the current format. If none is found, it warns and returns with
     * the dialog still open and confirmed unchanged.
     */
    void onOk()
    {
        collectSelection();

        if (selectedCerts.size() == 0)
        {
            OptionDialogs.showMessage(this,
                                      "Please select at least one digital certificate to export.",
                                      "CSI - Error",
                                      JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Set before dispose so that isConfirmed reports true to the caller.
        super.confirmed = true;
        dispose();
    }

    /**
     * Marks the dialog as not confirmed, so ExportActionManager abandons the export.
     */
    void onCancel()
    {
        super.confirmed = false;
        dispose();
    }

    protected boolean isConfirmed()
    {
        return super.confirmed;
    }

    /**
     * Copies the certificates for the current format into selectedCerts. For 0 or 1 it takes the
     * checked radio of that format's list, so at most one certificate. For any other value it
     * takes every check box's certificate, so the whole set. With three certificates and format 2,
     * selectedCerts gets all three.
     */
    private void collectSelection()
    {
        switch (format)
        {
            case 0: // certificates only
                for (Iterator iter = certOnlyCertRadios.iterator(); iter.hasNext();)
                {
                    CertRadioButton item = (CertRadioButton)iter.next();
                    if (item.isChecked())
                        selectedCerts.add(item.boundCertificate);
                }
                break;

            case 1: // PKCS#12
                for (Iterator iter = pkcs12CertRadios.iterator(); iter.hasNext();)
                {
                    CertRadioButton item = (CertRadioButton)iter.next();
                    if (item.isChecked())
                        selectedCerts.add(item.boundCertificate);
                }
                break;

            default: // CSI store
                for (Iterator iter = checkBoxes.iterator(); iter.hasNext();)
                {
                    CertCheckBox item = (CertCheckBox)iter.next();
                    selectedCerts.add(item.boundCertificate);
                }
                break;
        }
    }


    /**
     * A click on a format radio updates format and the enabled radios. Every event, format clicks
     * included, is then also passed to the BaseDialog handler.
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object ob = ev.getSource();
        if (ob.equals(csiStoreRadio))
        {
            format =  2;
            updateOptionsEnabled(format);
        }
        else if (ob.equals(pkcs12Radio))
        {
            format =  1;
            updateOptionsEnabled(format);
        }
        else if (ob.equals(certOnlyRadio))
        {
            format =   0;
            updateOptionsEnabled(format);
        }
        super.actionPerformed(ev);
    }

    /**
    *Check box bound to a single certificate, labelled with its key usage.
    */
    private static class CertCheckBox
        extends JCheckBox
    {
        /**
         * Certificate this box stands for; collectSelection copies it into selectedCerts.
         */
        public CsiCertificate boundCertificate;

        CertCheckBox(CsiCertificate cert)
        {
            boundCertificate = cert;
            setText(boundCertificate.getKeyUsageString());
            // Starts ticked, so every certificate of the set begins included.
            setSelected(true);
        }

        /**
         * Wrapper for isSelected, with the same name as in CertRadioButton.
         */
        public boolean isChecked()
        {
            return isSelected();
        }
    }

    /**
    *Radio button bound to a single certificate, labelled with its key usage.
    */
    private static class CertRadioButton
        extends JRadioButton
    {
        public CsiCertificate boundCertificate;

        /**
         * Labelled with the certificate's key usage string, so certificates with the same usage
         * show the same label.
         */
        CertRadioButton(CsiCertificate cert)
        {
            boundCertificate = cert;
            setText(boundCertificate.getKeyUsageString());
            // Starts selected; the ButtonGroup it joins decides which radio actually stays on.
            setSelected(true);
        }

        public boolean isChecked()
        {
            return isSelected();
        }
    }
}
