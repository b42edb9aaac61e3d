/*
 * Single-selection JTable over a CertificateTableSorter with fixed row height, no column
 * selection, and JLabel and JCheckBox cells drawn through ComponentCellRenderer.
 */
package au.gov.briravik.common;

import au.gov.briravik.clapi.crypto.CertificateTableSorter;
import au.gov.briravik.common.utils.ComponentCellRenderer;

import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * CertSelectTable is used to show a table of CommonSignatureInterface certificates that allows the user to select a
 * certificate.
 */
public final class CertSelectTable extends JTable {

	public CertSelectTable(CertificateTableSorter certificateTableSorter) {
		super(certificateTableSorter);
		setRowHeight(25);
		setColumnSelectionAllowed(false);
		setPreferredScrollableViewportSize(new Dimension(730, 100));
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setDefaultRenderer(JLabel.class, new ComponentCellRenderer());
		setDefaultRenderer(JCheckBox.class, new ComponentCellRenderer());
		getTableHeader().setToolTipText("Click to specify sorting");
		InputMap iMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Replaces the look-and-feel Enter binding with an action name that has nothing bound to
		// it, so Enter no longer moves the selection to the next row. This leaves Enter free for
		// an action registered on the focused table.
		iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
	}
}
