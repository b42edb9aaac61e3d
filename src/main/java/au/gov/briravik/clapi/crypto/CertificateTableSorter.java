package au.gov.briravik.clapi.crypto;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/** A table model that shows the rows of a {@link CertificateTableModel}
 *  sorted by the column whose header was last clicked. Clicking the same
 *  header again reverses the order. */
public class CertificateTableSorter extends AbstractTableModel implements TableModelListener
{
	/** The model whose rows are shown */
	public final CertificateTableModel store;

	/** Model row of each view row, or null while unsorted */
	private Integer[] viewToModel;
	/**
	 * -1 means unsorted; it is reset on every structure change.
	 */
	private int sortColumn = -1;
	private boolean ascending = true;
	private JTableHeader tableHeader;

	private final MouseAdapter headerListener = new MouseAdapter()
	{
		public void mouseClicked(MouseEvent e)
		{
			// Clicks outside any column are ignored. The view column is mapped to the model column
			// because columns may have been moved.
			int viewColumn = tableHeader.columnAtPoint(e.getPoint());
			if (viewColumn < 0) {
				return;
			}
			int column = tableHeader.getTable().convertColumnIndexToModel(viewColumn);
			if (column == sortColumn) {
				ascending = !ascending;
			} else {
				sortColumn = column;
				ascending = true;
			}
			// Dropping the mapping makes the next read sort again by the new column and direction.
			viewToModel = null;
			fireTableDataChanged();
			tableHeader.repaint();
		}
	};

	public CertificateTableSorter(CertificateTableModel store)
	{
		if (store == null) {
			throw new IllegalArgumentException("CertificateTableSorter(CertificateTableModel): model is null.");
		}
		this.store = store;
		store.addTableModelListener(this);
	}

	/** Makes clicks on the header sort the table and shows the sort arrow in it */
	public void setTableHeader(JTableHeader header)
	{
		// The old header loses the listener and gets its original renderer back, so switching
		// headers never stacks renderers.
		if (tableHeader != null) {
			tableHeader.removeMouseListener(headerListener);
			TableCellRenderer renderer = tableHeader.getDefaultRenderer();
			if (renderer instanceof IconTableCellRenderer) {
				tableHeader.setDefaultRenderer(IconTableCellRenderer.getDelegate((IconTableCellRenderer) renderer));
			}
		}
		tableHeader = header;
		if (header != null) {
			header.addMouseListener(headerListener);
			header.setDefaultRenderer(new IconTableCellRenderer(this, header.getDefaultRenderer()));
		}
	}

	/** Returns the sort arrow for a header column, or null if the table is not sorted by it */
	static Icon getHeaderRendererIcon(CertificateTableSorter sorter, int column, int size)
	{
		if (column != sorter.sortColumn) {
			return null;
		}
		return new SortArrowIcon(sorter.ascending, size, 0);
	}

	/** Converts a row index of the table to the row index of the underlying model */
	public int toModelRow(int viewRow)
	{
		Integer[] rows = getViewToModel();
		// Rows map to themselves while unsorted or when out of range.
		if (rows == null || viewRow < 0 || viewRow >= rows.length) {
			return viewRow;
		}
		return rows[viewRow].intValue();
	}

	private Integer[] getViewToModel()
	{
		int count = store.getRowCount();
		// The table is also unsorted when the column no longer exists or the model has no rows.
		if (sortColumn < 0 || sortColumn >= store.getColumnCount() || count == 0) {
			return null;
		}
		// The mapping is rebuilt when it was dropped or the row count changed. A change that keeps
		// the same count is caught only through tableChanged.
		if (viewToModel == null || viewToModel.length != count) {
			Integer[] rows = new Integer[count];
			for (int i = 0; i < count; i++) {
				rows[i] = Integer.valueOf(i);
			}
			final Comparator cells = store.getColumnComparator(sortColumn);
			final int column = sortColumn;
			Comparator byRow = new Comparator()
			{
				public int compare(Object a, Object b)
				{
					return cells.compare(store.getValueAt(((Integer) a).intValue(), column),
							store.getValueAt(((Integer) b).intValue(), column));
				}
			};
			// Arrays.sort on objects is stable, so rows with equal cells keep model order in both
			// directions.
			Arrays.sort(rows, ascending ? byRow : Collections.reverseOrder(byRow));
			viewToModel = rows;
		}
		return viewToModel;
	}

	public void tableChanged(TableModelEvent e)
	{
		viewToModel = null;
		// HEADER_ROW signals a structure change, so the sort column may no longer exist.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			sortColumn = -1;
			fireTableStructureChanged();
		} else {
			fireTableDataChanged();
		}
	}

	public int getRowCount()
	{
		return store.getRowCount();
	}

	public int getColumnCount()
	{
		return store.getColumnCount();
	}

	public String getColumnName(int column)
	{
		return store.getColumnName(column);
	}

	public Class getColumnClass(int column)
	{
		return store.getColumnClass(column);
	}

	public Object getValueAt(int row, int column)
	{
		return store.getValueAt(toModelRow(row), column);
	}
}
