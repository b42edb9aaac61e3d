package au.gov.briravik.common.utils;

/**
 * Stands in for an argument in {@link Utils#toClasses(Object[])} to give its
 * class explicitly, for example a primitive type or a null argument.
 */
public class ClassHolder {
	/**
	 * The class to report for the argument.
	 */
	public Class type;
}
