/*
 * Builds a Swing table over a given model that allows only single-row selection, uses 25-pixel
 * rows and a 650 by 100 preferred viewport, and draws cells of JLabel-class columns with a
 * component renderer.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.common.utils.ComponentCellRenderer;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public final class CertificateTable extends JTable {

    public CertificateTable(AbstractTableModel tm) {
        super(tm);

        this.setRowHeight(25);
        this.setColumnSelectionAllowed(false);
        this.setPreferredScrollableViewportSize(new Dimension(650, 100));
        this.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // This renderer applies only to columns whose model reports JLabel as the column class.
        this.setDefaultRenderer(JLabel.class, new ComponentCellRenderer());
    }  //public CertificateTable(AbstractTableModel tm) {


}  //public final class CertificateTable extends JTable {
