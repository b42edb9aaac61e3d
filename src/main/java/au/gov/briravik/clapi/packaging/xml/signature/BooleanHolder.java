package au.gov.briravik.clapi.packaging.xml.signature;

/**
 * Holds a boolean value.
 */
public class BooleanHolder
{
	/**
	 * Value of the held boolean.
	 */
	public final boolean value;

 	/**
	 * Create a holder.
	 *
	 * @param val   value of boolean to hold.
	 */
	public BooleanHolder(boolean val)
	{
		// The value is final, so a holder never changes after it is built.
		this.value = val;
	}
}
