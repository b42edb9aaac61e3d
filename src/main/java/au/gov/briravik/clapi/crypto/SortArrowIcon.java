package au.gov.briravik.clapi.crypto;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** A sort arrow for a table header */
class SortArrowIcon implements Icon
{
	private boolean m_ascending;
	private int m_size;
	private int m_depth;

	public SortArrowIcon(boolean ascending, int size, int depth)
	{
		m_ascending = ascending;
		m_size = size;
		m_depth = depth;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Color bg = c == null ? Color.GRAY : c.getBackground();

		// In a compound sort, make each succesive triangle 20%
		// smaller than the previous one.
		int dx = (int) (m_size / 2 * Math.pow(0.8, m_depth));
		int dy = m_ascending ? dx : -dx;
		// Align icon (roughly) with font baseline.
		y = y + 5 * m_size / 6 + (m_ascending ? -dy : 0);
		int shift = m_ascending ? 1 : -1;
		g.translate(x, y);

		// Left diagonal.
		g.setColor(bg.darker());
		g.drawLine(dx / 2, dy, 0, 0);
		g.drawLine(dx / 2, dy + shift, 0, shift);

		// Right diagonal.
		g.setColor(bg.brighter());
		g.drawLine(dx / 2, dy, dx, 0);
		g.drawLine(dx / 2, dy + shift, dx, shift);

		// Horizontal line.
		if (m_ascending) {
			g.setColor(bg.darker().darker());
		} else {
			g.setColor(bg.brighter().brighter());
		}
		g.drawLine(dx, 0, 0, 0);

		g.setColor(bg);
		// Undoing the translate leaves the caller's Graphics origin as it was.
		g.translate(-x, -y);
	}

	/**
	 * A full m_size square is reserved, though the arrow spans at most m_size / 2.
	 */
	public int getIconWidth()
	{
		return m_size;
	}

	public int getIconHeight()
	{
		return m_size;
	}
}
