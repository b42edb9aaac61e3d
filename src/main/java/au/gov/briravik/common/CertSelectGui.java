/*
 * Modal window where the user picks one certificate group for non-repudiation or authentication
 * signing. The constructor calls init, which first calls refresh to load certGroups from the
 * certificate store, filtered by ABN and then by slot; it then builds the table model from that
 * list and routes buttons, the Enter key and the mouse through one listener. m_selection holds the
 * chosen row as a model index, and -1 means none. After setVisible returns, showDialog turns that
 * index into a group, or into null. Refresh, Manage and window closing all reload or reset this
 * shared state.
 */
package au.gov.briravik.common;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CertStoreException;
import au.gov.briravik.clapi.crypto.CertificateStore;
import au.gov.briravik.clapi.crypto.CertificateTableModel;
import au.gov.briravik.clapi.crypto.CertificateTableSorter;
import au.gov.briravik.clapi.crypto.CertificateSet2;
import au.gov.briravik.clapi.crypto.CertificateTypeList;
import au.gov.briravik.clapi.crypto.CertificateGrouper;
import au.gov.briravik.clapi.crypto.CsiManager;
import au.gov.briravik.common.utils.HelpViewer;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.ModalWindow;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.ui.CertificateDetailsDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * CertSelectGui is a GUI window that allows a user to select a new certificate.
 */
final class CertSelectGui extends ModalWindow {
	private JLabel m_messageLabel;
	private JButton m_selectButton;
	private JButton m_cancelButton;
	private JButton m_detailButton;
	private JButton m_refreshButton;
	private JButton m_managementUtilityButton;
	private JButton m_helpButton;

	/**
	 * Stays null during the first refresh from init, so that call only loads the list and does not
	 * push rows into a model that does not exist yet.
	 */
	private CertSelectTable m_table = null;
	private CertificateTableModel m_tableModel;
	private ListSelectionModel m_rowSM;
	/**
	 * Replaced by each successful refresh; m_selection and m_certsInList both refer to this list.
	 */
	private List certGroups;
	private boolean m_isNonRepudiation;
	private String m_abnFilter;
	/**
	 * A row index into certGroups in model order, not view order; -1 means nothing is selected or
	 * the dialog was cancelled.
	 */
	private int m_selection;
	/**
	 * Size of certGroups at the last refresh. Its value of -1 before the first load makes the
	 * range check in setButtonEnablement fail.
	 */
	private int m_certsInList = -1;
	private CertificateTableSorter m_tableSorter;

	CertSelectGui(boolean pIsNonRepudiation, String abnFilter) {
		super("Digital certificate selection");
		this.m_isNonRepudiation = pIsNonRepudiation;
		this.m_abnFilter = abnFilter;
		init();
	}

	private void init() {
		// Must run before CertificateTypeList is built, because the model is constructed from
		// certGroups.
		refresh();
		// Pressing Enter on the table arrives with the table as the source and is turned into a
		// Select click, so it takes the same path as the button.
		ActionListener selectCertListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				if (source.equals(m_cancelButton))
					doCancel();
				else if (source.equals(m_table))
					m_selectButton.doClick();
				else if (source.equals(m_selectButton))
					doSelect();
				else
					doButtonAction(source);
			}
		};
		// The table heading and string display
		m_messageLabel = new JLabel("");
		m_messageLabel.setLabelFor(m_table);
		// The string grid
		m_tableModel = new CertificateTypeList(certGroups);
		// The table shows the sorter, not the model, so after a sort the view rows can differ from
		// the model rows.
		m_tableSorter = new CertificateTableSorter(m_tableModel);
		m_table = new CertSelectTable(m_tableSorter);
		m_tableSorter.setTableHeader(m_table.getTableHeader());
		m_tableModel.applyColumnWidths(m_table.getColumnModel());
		// Register as a key listener so we get the enter keystroke and take it
		// to be the doSelect() action
		m_table.registerKeyboardAction(selectCertListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Selection listener that ensures only a single line is selected
		m_rowSM = m_table.getSelectionModel();
		m_rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_rowSM.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events fired while a selection is still changing and acts
				// only on the final one.
				if (e.getValueIsAdjusting())
					return;
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				// Converts the view row to a model row because certGroups is indexed in model
				// order.
				m_selection = m_tableSorter.toModelRow(lsm.getMinSelectionIndex());
				setButtonEnablement(true);
			}
		});
		JScrollPane sp1 = new JScrollPane(m_table);
		// Button and button bar
		m_selectButton = new JButton("Select");
		m_selectButton.setMnemonic(KeyEvent.VK_S);
		m_selectButton.setToolTipText("Select certificate");
		m_selectButton.addActionListener(selectCertListener);
		m_cancelButton = new JButton("Cancel");
		m_cancelButton.setMnemonic(KeyEvent.VK_C);
		m_cancelButton.setToolTipText("Cancel");
		m_cancelButton.addActionListener(selectCertListener);
		m_refreshButton = new JButton("Refresh");
		m_refreshButton.setMnemonic(KeyEvent.VK_R);
		m_refreshButton.setToolTipText("Refresh List");
		m_refreshButton.addActionListener(selectCertListener);
		m_detailButton = new JButton("Details...");
		m_detailButton.setMnemonic(KeyEvent.VK_D);
		m_detailButton.setToolTipText("Show certificate details");
		m_detailButton.addActionListener(selectCertListener);
		m_managementUtilityButton = new JButton("Manage...");
		m_managementUtilityButton.setMnemonic(KeyEvent.VK_M);
		m_managementUtilityButton.setToolTipText("Manage digital certificates");
		m_managementUtilityButton.addActionListener(selectCertListener);
		m_helpButton = new JButton("Help");
		m_helpButton.setMnemonic(KeyEvent.VK_H);
		m_helpButton.setToolTipText("Show help information");
		m_helpButton.addActionListener(selectCertListener);
		JPanel panel3 = new JPanel();
		panel3.setLayout(new FlowLayout());
		panel3.add(m_selectButton);
		panel3.add(m_cancelButton);
		panel3.add(m_refreshButton);
		panel3.add(m_detailButton);
		panel3.add(m_managementUtilityButton);
		panel3.add(m_helpButton);
		m_table.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			};

			public void keyPressed(KeyEvent e) {
				// Moves focus out of the table: Shift+Tab goes to Help and Tab goes to Select. The
				// equality test matches Shift alone, so Ctrl+Shift+Tab is handled as plain Tab.
				if (e.getKeyCode() == KeyEvent.VK_TAB) {
					if (e.getModifiers() == InputEvent.SHIFT_MASK)
						m_helpButton.requestFocus();
					else
						m_selectButton.requestFocus();
				}
			}

			public void keyReleased(KeyEvent e) {
			};
		});
		m_table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// Goes through the Details button, so a double-click does nothing while that
					// button is disabled.
					m_detailButton.doClick();
				}
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(m_messageLabel, BorderLayout.NORTH);
		getContentPane().add(sp1, BorderLayout.CENTER);
		getContentPane().add(panel3, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window counts as a cancel, so showDialog returns null.
				doCancel();
			}
		});
		setButtonEnablement(true);
	}

	private void doButtonAction(Object source) {
		// Each branch below resets the cursor before it opens a dialog, window or help page.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (source.equals(m_refreshButton)) {
			refresh();
			setCursor(Cursor.getDefaultCursor());
		} else if (source.equals(m_detailButton)) {
			// Check whether any certificate is selected
			if (m_selection >= 0 && m_selection < certGroups.size()) {
				// get the selected certificate grouper
				CertificateSet2 selCertGroup = (CertificateSet2) certGroups.get(m_selection);
				// Show the details in a separate dialog
				setCursor(Cursor.getDefaultCursor());
				// The same type codes are passed to isValidForType in setButtonEnablement: "NR"
				// for non-repudiation and "A" for authentication.
				String type = m_isNonRepudiation ? "NR" : "A";
				new CertificateDetailsDialog(selCertGroup, type, true, ModalWindow.findDefaultFrame());
			}
		} else if (source.equals(m_managementUtilityButton)) {
			// Show the Certificate Utility in a separate window
			ModalWindow frame = new CsiManager();
			setCursor(Cursor.getDefaultCursor());
			frame.show();
			// Refresh list to reflect any certificates that may have been added
			// or deleted
			refresh();
		} else if (source.equals(m_helpButton)) {
			// Show the Certificate Selection help screen
			HelpViewer hv = HelpViewer.getInstance(window);
			setCursor(Cursor.getDefaultCursor());
			// The path starts with "/", so it is resolved from the root of the classpath rather
			// than relative to the package.
			hv.showPage(SelectCertificateFrame.class.getResource(
					"/au/gov/briravik/helppages/IdentitySelectionScreen.htm"));
		} else {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	private void doSelect() {
		// Choosing Select with no row selected leaves the window open.
		if (m_selection != -1) {
			// we have a selection, get out
			dispose();
		}
	}

	private void doCancel() {
		// Cancel return code
		m_selection = -1;
		dispose();
	}

	/**
	 * When enabled is false, every button is disabled. When it is true, the general buttons are
	 * enabled, and Details and Select depend on the selection. A group that is not valid for the
	 * requested type can be viewed but not chosen. For example, with 3 rows and m_selection 2,
	 * Details is enabled and Select follows isValidForType; with m_selection -1, both are
	 * disabled.
	 */
	private void setButtonEnablement(boolean enabled) {
		// Handle detail and select button enablement.
		if (enabled) {
			// is anything selected
			if (m_selection >= 0 && m_selection < m_certsInList) {
				if (((CertificateSet2) certGroups.get(m_selection)).isValidForType(m_isNonRepudiation ? "NR" : "A")) {
					m_detailButton.setEnabled(true);
					// had a certificate selected to do detail: select is enabled
					m_selectButton.setEnabled(true);
				} else {
					// had a certificate selected to do detail: select is disabled - can't sign with this cert
					m_detailButton.setEnabled(true);
					m_selectButton.setEnabled(false);
				}
			} else {
				m_detailButton.setEnabled(false);
				m_selectButton.setEnabled(false);
			}
		} else {
			m_detailButton.setEnabled(false);
			m_selectButton.setEnabled(false);
		}
		m_cancelButton.setEnabled(enabled);
		m_refreshButton.setEnabled(enabled);
		m_managementUtilityButton.setEnabled(enabled);
		m_helpButton.setEnabled(enabled);
	}

	// Refresh
	private void refresh() {
		// Retrieve certificate list
		try {
			// Reloads the store before grouping so that certificates added or removed elsewhere
			// appear in the list.
			CertificateStore.getInstance().refreshStore();
			List allCertGroups = CertificateGrouper.getInstance().groupCurrentCertificates();
			// Slot 1 is used for non-repudiation and slot 0 for authentication. The slot filter
			// runs after the ABN filter, on its result.
			int slot = this.m_isNonRepudiation ? 1 : 0;
			List tmpCertGroups = CertificateGrouper.getInstance().filterByAbn(allCertGroups, m_abnFilter);
			certGroups = CertificateGrouper.getInstance().filterBySlot(tmpCertGroups, slot);
		} catch (CertStoreException certEx) {
			Logs.log(CsiLogCategory.CERTIFICATES, "CertStoreException in CertSelectGui.", certEx);
			OptionDialogs.showMessage(null,
					"An unexpected error occurred while accessing certificate information.\n", "CSI - Error",
					JOptionPane.ERROR_MESSAGE);
			// Closes the window as cancelled. The return skips the reset below, so certGroups
			// keeps whatever it held before.
			doCancel();
			return;
		}
		// Reset selections since the list has been reloaded.
		m_certsInList = certGroups.size();
		// A reloaded list can have different rows, so the old index no longer applies.
		m_selection = -1;
		if (m_rowSM != null)
			m_rowSM.clearSelection();
		// The guard is false only during the first call from init; later calls update the existing
		// model in place.
		if (m_table != null)
			m_tableModel.setRows(certGroups);
	}

	/**
	 * Summary: show non-repudiation/authentication certificates
	 * 
	 * Creates and display a modal dialog requiring the user to select a new
	 * certificate.
	 * 
	 * @return the selected certificate group, or null if cancelled
	 */
	CertificateSet2 showDialog() {
		// Minimum size is set before pack and center lay out the window.
		minWidth = 500;
		minHeight = 200;
		String text = new StringBuffer().append("Please select a new ")
				.append(m_isNonRepudiation ? "non-repudiation" : "authentication").append(" signing certificate.")
				.toString();
		m_messageLabel.setText(text);
		m_messageLabel.setBorder(new EmptyBorder(10, 10, 10, 0));
		pack();
		center();
		setVisible(true);
		// Reads m_selection after the window has been shown; -1 from a cancel gives null.
		return m_selection == -1 ? null : (CertificateSet2) certGroups.get(m_selection);
	}

	/**
	 * @inheritDoc
	 */
	public void componentShown(ComponentEvent event) {
		super.componentShown(event);
		// Gives the table focus when the window appears, so Enter and the arrow keys act on it at
		// once.
		m_table.requestFocus();
	}

}
