package au.gov.briravik.clapi.crypto;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/** Data model for displaying a list of certificates in a column-based list */
public class CertificateTableModel extends AbstractTableModel
{
	/**
	 * Column order here is the table's model column order. applyColumnWidths relies on it.
	 */
	private final List columns;
	/**
	 * This is the list passed in, not a copy. filterRows, addRow and removeRow change the caller's
	 * list too.
	 */
	protected List rows;
	/**
	 * Holds rows removed by the last filter. Together with rows, it makes up the full set until
	 * setRows replaces both.
	 */
	private List hiddenRows = new LinkedList();

	/** Compares two labels according to the text they contain */
	public static final Comparator textComparator = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			String sortKeyA = ((JLabel) a).getText();
			if (sortKeyA == null) {
				sortKeyA = "";
			}
			String sortKeyB = ((JLabel) b).getText();
			if (sortKeyB == null) {
				sortKeyB = "";
			}

			return sortKeyA.compareTo(sortKeyB);
		}
	};

	/** Compares two labels according to the icon they contain */
	public static final Comparator iconComparator = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			Icon iconA = ((JLabel) a).getIcon();
			Icon iconB = ((JLabel) b).getIcon();
			// An icon-less label sorts as an empty ImageIcon's string form.
			if (iconA == null) {
				iconA = new ImageIcon();
			}
			if (iconB == null) {
				iconB = new ImageIcon();
			}
			String sortKeyA = iconA.toString();
			String sortKeyB = iconB.toString();
			return sortKeyA.compareTo(sortKeyB);
		}
	};

	/** Compares two check boxes according to whether they're checked */
	public static final Comparator checkBoxComparator = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			boolean sortKeyA = ((JCheckBox) a).isSelected();
			boolean sortKeyB = ((JCheckBox) b).isSelected();

			if (sortKeyA == sortKeyB) {
				return 0;
			} else {
				// Checked boxes sort before unchecked ones.
				return sortKeyA ? -1 : 1;
			}
		}
	};


	/** Compares two sort key objects according to the keys they contain */
	public static final Comparator sortKeyComparator = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			return ((SortKey) a).key.compareTo(((SortKey) b).key);
		}
	};
	
	/** Compares two objects according to their string representations */
	public static final Comparator stringComparator = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			return a.toString().compareTo(b.toString());
		}
	};
	
	/**
	 * certs may be empty, but columns must hold at least one column.
	 */
	public CertificateTableModel(List certs, List columns)
	{
		if (certs == null) {
			throw new IllegalArgumentException(
					"CertificateTableModel.CertificateTableModel(List,List): certs List is null.");
		}
		if (columns == null) {
			throw new IllegalArgumentException(
					"CertificateTableModel.CertificateTableModel(List,List): columns List is null.");
		}
		if (columns.isEmpty()) {
			throw new IllegalArgumentException(
					"CertificateTableModel.CertificateTableModel(List,List): columns List is empty.");
		}

		rows = certs;
		this.columns = columns;
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public String getColumnName(int c)
	{
		return ((CertificateColumn) columns.get(c)).title;
	}

	public Object getValueAt(int r, int c)
	{
		// Cells are looked up by the column's key, not by its position in the table.
		return ((CertificateSet2) rows.get(r)).getStoreView().getLabel(((CertificateColumn) columns.get(c)).key);
	}

	public void setCellValue(int row, int col, Object value)
	{
		((CertificateSet2) rows.get(row)).getStoreView().setLabel(value, ((CertificateColumn) columns.get(col)).key);
	}

	public Class getColumnClass(int c)
	{
		// With no rows there is no cell to inspect, so String is assumed.
		if (rows.isEmpty()) {
			return String.class;
		}
		return getValueAt(0, c).getClass();
	}

	/** Sets the preferred width according to the widths specified in the CertificateColumn
	 *  instances used to configure the list */
	public void applyColumnWidths(javax.swing.table.TableColumnModel colmodel)
	{
		int i = 0;
		Iterator iter = columns.iterator();
		while (iter.hasNext()) {
			CertificateColumn colspec = (CertificateColumn) iter.next();
			// This assumes colmodel has at least as many columns as the list, in the same order.
			colmodel.getColumn(i++).setPreferredWidth(colspec.width);
		}
	}

	/** Replace the current row list with a new one */
	public void setRows(List rows)
	{
		this.rows = rows;
		hiddenRows.clear();
		fireTableDataChanged();
	}

	/** Return a comparator for this column, depending on the object type that it holds */
	public Comparator getColumnComparator(int column)
	{
		// This inspects row 0, so at least one row must be present.
		Object obj = getValueAt(0, column);

		if (obj instanceof JCheckBox) {
			return checkBoxComparator;
		} else if (obj instanceof SortKey) {
			return sortKeyComparator;
		} else if (obj instanceof JLabel) {
			if (((JLabel) obj).getIcon() == null) {
				return textComparator;
			} else {
				return iconComparator;
			}
		} else {
			return stringComparator;
		}
	}

	/** Splits filterText into tokens and hides all elements of the content
	 *  list that don't match every token. Returns the number of rows left
	 *  visible, or 0 if the filter text is empty or nothing matched */
	public int filterRows(String filterText)
	{
		// A null filter returns 0 without restoring hidden rows or firing a change.
		if (filterText == null) {
			return 0;
		}

		// Split the search string into an array of strings
		int visibleRows = 0;
		String normalizedText = filterText.trim().toLowerCase();
		StringTokenizer tokenizer = new StringTokenizer(normalizedText);
		int count = tokenizer.countTokens();
		String[] terms = new String[count];
		for (int f = 0; f < count; f++) {
			terms[f] = tokenizer.nextToken();
		}

		// Restore all rows that were hidden by the last filter
		rows.addAll(hiddenRows);
		hiddenRows.clear();

		// The check is on the untrimmed text. Whitespace-only text gives zero terms, hides
		// nothing, and returns the full row count.
		if (!filterText.equals("")) {
			for (Iterator i = rows.iterator(); i.hasNext();) {
				CertificateSet2 cert = (CertificateSet2) i.next();
				// A row stays visible only if every term matches.
				for (int t = 0; t < terms.length; t++) {
					if (!cert.getStoreView().matchesText(terms[t])) {
						hiddenRows.add(cert);
						i.remove();
						break;
					}
				}
			}
			visibleRows = rows.size();
			// If we have filtered every certificate out of the list, restore
			// the hidden rows
			if (visibleRows == 0) {
				rows.addAll(hiddenRows);
				hiddenRows.clear();
			}
		}
		fireTableDataChanged();
		return visibleRows;
	}

	public void removeRow(CertificateSet2 row)
	{
		rows.remove(row);
		fireTableDataChanged();
	}

	public void removeRows(Collection removedRows)
	{
		rows.removeAll(removedRows);
		fireTableDataChanged();
	}

	public void addRow(CertificateSet2 row)
	{
		rows.add(row);
		fireTableDataChanged();
	}

	public void addRows(Collection addedRows)
	{
		rows.addAll(addedRows);
		fireTableDataChanged();
	}

	public CertificateSet2 getRow(int row)
	{
		// An out-of-range index gives null rather than an exception.
		if (row < 0 || row >= rows.size()) {
			return null;
		}
		return (CertificateSet2) rows.get(row);
	}
}
