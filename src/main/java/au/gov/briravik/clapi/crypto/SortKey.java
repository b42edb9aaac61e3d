package au.gov.briravik.clapi.crypto;

import javax.swing.JLabel;

/** A table label that is sorted by a key rather than by the text it shows */
public class SortKey extends JLabel
{
	/** The value the label is sorted by */
	public final Comparable key;

	public SortKey(String text, Comparable key)
	{
		super(text);
		if (key == null) {
			// A null key is rejected so that sorting never has to compare a null.
			throw new IllegalArgumentException("SortKey(String,Comparable): key is null.");
		}
		this.key = key;
	}
}
