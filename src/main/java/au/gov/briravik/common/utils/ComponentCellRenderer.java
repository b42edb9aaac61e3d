/*
 * Renders table cells whose values are themselves Swing components, returning the value as its own
 * renderer after styling it with the table's selection or normal colours and font. A null value
 * yields null, and a non-null value that is not a JComponent fails the cast with a
 * ClassCastException.
 */
package au.gov.briravik.common.utils;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class ComponentCellRenderer implements TableCellRenderer {
	private static final Border emptyBorder = new EmptyBorder(1, 1, 1, 1);

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		if (value == null) {
			return null;
		}

		if (value instanceof JCheckBox) {
			((JCheckBox) value).setHorizontalAlignment(JCheckBox.CENTER);
		}

		JComponent c = (JComponent) value;

		if (isSelected) {
			c.setForeground(table.getSelectionForeground());
			c.setBackground(table.getSelectionBackground());
		} else {
			c.setForeground(table.getForeground());
			c.setBackground(table.getBackground());
		}

		c.setFont(table.getFont());

		if (c.getBorder() == null) {
			c.setBorder(emptyBorder);
		}

		Color b = c.getBackground();

		// The component is made opaque unless its background equals the table's and the table is
		// opaque, so it paints its own background only when that differs from an opaque table's.
		boolean translucent = !(b != null && b.equals(table.getBackground()) && table.isOpaque());
		c.setOpaque(translucent);

		return c;
	}
}
