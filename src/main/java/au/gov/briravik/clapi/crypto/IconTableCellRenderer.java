/*
 * Passes each cell to the wrapped renderer, then, when the result is a JLabel, puts its text left
 * of the icon and sets the icon from CertificateTableSorter for that column, sized to the label's
 * font. The static getDelegate hands back the wrapped renderer.
 */
package au.gov.briravik.clapi.crypto;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
	 * Wraps a delegate renderer and adds the column's sort icon to
	 * any label the delegate returns.
	 **/
	class IconTableCellRenderer implements TableCellRenderer
	{
		private TableCellRenderer delegate;
		private final CertificateTableSorter sorter;

		public IconTableCellRenderer(CertificateTableSorter sorter, TableCellRenderer delegate)
		{
			this.sorter = sorter;
			this.delegate = delegate;
		}

		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			Component comp = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

			if (comp instanceof JLabel) {
				JLabel lbl = (JLabel) comp;
				lbl.setHorizontalTextPosition(SwingConstants.LEFT); // means the icon is on
				// the right
				col = table.convertColumnIndexToModel(col);
				// The column index was converted from view to model just above, so a column
				// dragged to a new place still gets its own icon.
				lbl.setIcon(CertificateTableSorter.getHeaderRendererIcon(sorter, col, lbl.getFont().getSize()));
			}

			return comp;
		}

		static TableCellRenderer getDelegate(IconTableCellRenderer renderer)
		{
			return renderer.delegate;
		}
	}
