package au.gov.briravik.common.utils;

import java.lang.reflect.Array;

/**
 * Null-safe element comparison, an in-place quicksort and array-to-text formatting for logs.
 */
public class ArrayUtils {
	public static boolean arrayEquals(int[] a, int[] b) {
		boolean equals = true;

		// If both arrays are null, they are equal
		if (a == null && b == null) {
			return true;
		} else if (a == null || b == null) {
			return false;
		}

		// Carry out a comparison of the elements
		if (a.length != b.length) {
			return false;
		} else {
			// The loop stops at the first mismatch. Two null arrays are equal, null against
			// non-null is not, and two empty arrays are equal.
			for (int i = 0; equals && i < a.length; i++) {
				equals = a[i] == b[i];
			}
		}

		return equals;
	}

	public static boolean arrayEquals(char[] a, char[] b) {
		boolean equals = true;

		// If both arrays are null, they are equal
		if (a == null && b == null) {
			return true;
		} else if (a == null || b == null) {
			return false;
		}

		// Carry out a comparison of the elements
		if (a.length != b.length) {
			return false;
		} else {
			for (int i = 0; equals && i < a.length; i++) {
				equals = a[i] == b[i];
			}
		}

		return equals;
	}

	public static boolean arrayEquals(byte[] a, byte[] b) {
		boolean equals = true;

		// If both arrays are null, they are equal
		if (a == null && b == null) {
			return true;
		} else if (a == null || b == null) {
			return false;
		}

		// Carry out a comparison of the byte elements
		if (a.length != b.length) {
			return false;
		} else {
			for (int i = 0; equals && i < a.length; i++) {
				equals = a[i] == b[i];
			}
		}

		return equals;
	}

	/**
	 * Quicksorts the range from <code>lo0</code> to <code>hi0</code>
	 * (inclusive); the elements must be <code>Comparable</code>.
	 */
	public static void sort(Object a[], int lo0, int hi0) throws ClassCastException {
		// The split point mid stays in the left half, because the partition returns a boundary
		// rather than a settled pivot. Ranges with lo0 >= hi0 are left as they are. A null element
		// throws NullPointerException.
		if (lo0 < hi0) {
			int mid = partition(a, lo0, hi0);
			ArrayUtils.sort(a, lo0, mid);
			ArrayUtils.sort(a, mid + 1, hi0);
		}
	}

	private static int partition(Object a[], int lo0, int hi0) {
		// The first element is the pivot. Both scans stop at values equal to it, so neither runs
		// outside lo0..hi0. Example: [3,1,2] swaps to [2,1,3], returns 1, then sorts 0..1 and
		// 2..2.
		Comparable x = (Comparable) a[lo0];
		int i = lo0 - 1;
		int j = hi0 + 1;
		while (true) {
			do
				--j;
			while (((Comparable) a[j]).compareTo(x) > 0);
			do
				++i;
			while (((Comparable) a[i]).compareTo(x) < 0);
			if (i < j)
				swap(a, i, j);
			else
				return j;
		}
	}

	private static void swap(Object a[], int i, int j) {
		Object T = a[i];
		a[i] = a[j];
		a[j] = T;
	}

	/**
	 * Constructs a string describing the array provided; this is useful when
	 * logging the existence of arrays.
	 * 
	 * @param array
	 *            The array to be described.
	 * @param isString
	 *            Whether a string reflecting the contents of the array is
	 *            required.
	 * @return A well formed string containing the contents of the array.
	 */
	public static String arrayToString(Object[] array, boolean isString) {
		// A null array gives "[  ]", with two spaces.
		return "[ " + joinElements(array, isString) + " ]";
	}

	/**
	 * Constructs a string describing the array provided; this is useful when
	 * logging the existence of arrays.
	 * 
	 * @param array
	 *            The array to be described.
	 * @return A well formed string containing the contents of the array.
	 */
	public static String arrayToString(byte[] array) {
		return "[ " + joinElements(array, false) + " ]";
	}

	/**
	 * A utility method for formatting string formed representations of values.
	 * 
	 * @param value
	 *            The value to be transformed to a string.
	 * @param isString
	 *            Whether the value is a string.
	 * @return The value as a string.
	 */
	private static String valueToString(Object value, boolean isString) {
		String string = "";
		// Nested arrays, primitive ones included, are expanded recursively. Any CharSequence is
		// quoted, and a null element becomes "null".
		if (value != null && value.getClass().isArray()) {
			string = "[ " + joinElements(value, isString) + " ]";
		} else if (value instanceof CharSequence) {
			string = "\"" + value + "\"";
		} else {
			string = String.valueOf(value);
		}
		return string;
	}

	/**
	 * The method that does all the hard work; this can handle array instances
	 * with different primitive, Object and string classes.
	 * 
	 * @param collection
	 *            The array that is to have its elements transformed to string
	 *            form.
	 * @param isString
	 *            Whether the contents are required to be strings.
	 * @return The elements of the array as string values, each separated by a
	 *         comma.
	 */
	private static String joinElements(Object collection, boolean isString) {
		if (collection == null) {
			return "";
		}

		assert collection.getClass().isArray();

		StringBuffer sb = new StringBuffer(10);
		// Reflection is used because primitive arrays such as byte[] cannot be read as Object[].
		int len = java.lang.reflect.Array.getLength(collection);
		for (int i = 0; i < len; i++) {
			sb.append(valueToString(java.lang.reflect.Array.get(collection, i), isString));
			sb.append(',');
		}

		// Remove the trailing comma, if any
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		// Example: {"a", null} gives "a" in quotes followed by ,null. An empty array gives "".
		return sb.toString().trim().intern();
	}
}
