package au.gov.briravik.common;

import au.gov.briravik.common.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * This class implements a dynamically resizable byte array.
 */
public final class ByteArray implements Comparable, Serializable {
	public static final ByteArray emptyArray = new ByteArray();
	private byte[] bytes;
	/**
	 * Only the first usedLength bytes of the bytes array are content, and usedLength never exceeds
	 * bytes.length. Anything beyond is spare capacity left by reset, replace or the int
	 * constructor.
	 */
	private int usedLength;

	public ByteArray() {
		bytes = new byte[0];
		usedLength = 0;
	}

	/**
	 * The bytes are copied, so later changes to initialBytes do not affect this instance. A null
	 * array gives an empty instance.
	 */
	public ByteArray(byte[] initialBytes) {
		if (initialBytes != null) {
			bytes = new byte[initialBytes.length];
			usedLength = 0;
			append(initialBytes);
		} else {
			bytes = new byte[0];
			usedLength = 0;
		}
	}

	/**
	 * Full control over construction of ByteArrays - note direct access to the supplied array can be allowed, this
	 * should be done with care
	 * 
	 * @param byteArray
	 *            pointers to the byte array to encapsulate
	 * @param pCopyArray
	 *            true = array not encapsulated, a copy of the values is made, false if allowed to retain a reference to
	 *            the supplied array and provide direct access to it
	 */
	public ByteArray(byte[] byteArray, boolean pCopyArray) {
		if (pCopyArray) {
			bytes = new byte[0];
			usedLength = 0;
			append(byteArray);
		} else {
			if (byteArray != null) {
				// The caller's array is shared rather than copied, so writes through either
				// reference are seen by both. An append that outgrows the array switches this
				// instance to a new array.
				bytes = byteArray;
				usedLength = byteArray.length;
			} else {
				bytes = new byte[0];
				usedLength = 0;
			}
		}
	}

	/**
	 * Here i is the start offset and initialLen is the count. A range outside initialBytes throws
	 * IndexOutOfBoundsException before anything is allocated.
	 */
	public ByteArray(byte[] initialBytes, int i, int initialLen) {
		if (initialBytes != null) {
			checkBounds(initialBytes, i, initialLen);
			bytes = new byte[initialLen];
			usedLength = 0;

			append(initialBytes, i, initialLen);
		} else {
			bytes = new byte[0];
			usedLength = 0;
		}
	}

	public ByteArray(byte b) {
		bytes = new byte[1];

		bytes[0] = b;
		usedLength = 1;
	}

	/**
	 * This gives a capacity of len with a length of 0, so appending up to len bytes needs no
	 * reallocation.
	 */
	public ByteArray(int len) {
		if (len < 0)
			throw new IllegalArgumentException("ByteArray(int) - The length parameter must be >= 0");
		bytes = new byte[len];
		usedLength = 0;
	}

	/**
	 * The stream is read to its end but not closed. Each chunk read grows the array to exactly the
	 * new size.
	 */
	public ByteArray(InputStream is) throws IOException {
		if (is == null)
			throw new IllegalArgumentException("ByteArray(InputStream) - The supplied InputStream is null.");
		bytes = new byte[0];
		usedLength = 0;

		byte[] buff = new byte[1024];
		int read = 0;
		while ((read = is.read(buff)) != -1)
			append(buff, 0, read);
	}

	public void append(byte b) {
		int newLen = usedLength + 1;

		if (newLen <= bytes.length) {
			bytes[usedLength] = b;
			usedLength = newLen;
		} else {
			// The new array is exactly one byte larger, with no headroom, so each single-byte
			// append past capacity copies the whole array.
			byte[] newValue = new byte[newLen];
			System.arraycopy(bytes, 0, newValue, 0, bytes.length);

			newValue[usedLength] = b;

			bytes = newValue;
			usedLength = newLen;
		}
	}

	public void append(ByteArray byteArray) {
		if (byteArray == null)
			return;
		append(byteArray.getBytes(), 0, byteArray.length());
	}

	public void append(byte[] newBytes) {
		if (newBytes == null)
			return;
		append(newBytes, 0, newBytes.length);
	}

	public void append(byte[] newBytes, int i, int nbytes) {
		if (newBytes == null)
			return;
		checkBounds(newBytes, i, nbytes);
		int newLen = usedLength + nbytes;

		// Spare capacity is reused when the new bytes fit. Otherwise the new array is exactly
		// newLen long.
		if (bytes.length >= newLen) {
			System.arraycopy(newBytes, i, bytes, usedLength, nbytes);

			usedLength = newLen;
		} else {
			byte[] newValue = new byte[newLen];
			System.arraycopy(bytes, 0, newValue, 0, usedLength);
			System.arraycopy(newBytes, i, newValue, usedLength, nbytes);

			bytes = newValue;
			usedLength = newLen;
		}
	}

	/**
	 * The append grows the length first so bytes[oldLen] exists. Bytes are then shifted from the
	 * top down so none is overwritten before it is moved. Example: [1,2] becomes [1,2,0], then
	 * [1,1,2], then [9,1,2].
	 */
	public void prepend(byte b) {
		int oldLen = usedLength;
		// Extend array
		append((byte) 0);
		// Move existing elements up
		for (int i = oldLen; i >= 1; i--)
			bytes[i] = bytes[i - 1];
		bytes[0] = b;
	}

	public void replace(ByteArray byteArray) {
		if (byteArray == null)
			usedLength = 0;
		else
			replace(byteArray.getBytes(), 0, byteArray.length());
	}

	public void replace(byte[] newBytes) {
		if (newBytes == null)
			usedLength = 0;
		else
			replace(newBytes, 0, newBytes.length);
	}

	public void replace(byte[] newBytes, int i, int nbytes) {
		if (newBytes == null)
			usedLength = 0;
		else {
			checkBounds(newBytes, i, nbytes);

			// The length is cleared first so the new content starts at index 0 and reuses the
			// existing capacity where it fits.
			usedLength = 0;
			append(newBytes, i, nbytes);
		}
	}

	public ByteArray subbytes(int offset) {
		return subbytes(offset, this.length());
	}

	/**
	 * The end index is exclusive. Asking for the full range returns this same instance rather than
	 * a copy, so changes to the result also change this. Any other range is copied.
	 */
	public ByteArray subbytes(int start, int end) {
		if (start < 0)
			throw new IndexOutOfBoundsException(new StringBuffer().append("ByteArray.subbytes(int, int) - beginIndex ")
					.append(Utils.outOfRangeMessage(start, 0, bytes.length - 1)).toString());
		if (end > usedLength)
			throw new IndexOutOfBoundsException(new StringBuffer().append("ByteArray.subbytes(int, int) - endIndex ")
					.append(Utils.outOfRangeMessage(end, 0, bytes.length - 1)).toString());
		if (start > end)
			throw new IndexOutOfBoundsException("ByteArray.subbytes(int, int) - beginIndex > endIndex.");
		// Optimization for this case
		if (start == 0 && end == usedLength)
			return this;
		else
			return new ByteArray(bytes, start, end - start);

	}

	/**
	 * Only the used range is reversed. Example: with length 5, halfway is 2, so bytes 0 and 4 and
	 * bytes 1 and 3 are swapped, and the middle byte stays put.
	 */
	public void reverse() {
		// Use a bitshift for half the length to ensure round-down
		int halfway = usedLength >> 1;
		for (int i = 0; i < halfway; i++) {
			byte b = bytes[usedLength - i - 1];
			bytes[usedLength - i - 1] = bytes[i];
			bytes[i] = b;
		}
	}

	/**
	 * This returns the internal array, which may be longer than length(). Only the first length()
	 * bytes are content.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	public byte[] toBytes() {
		return getBytes();
	}

	public int getLength() {
		return length();
	}

	/**
	 * This returns a copy of exactly length() bytes that shares nothing with this instance.
	 */
	public byte[] getDefensiveBytes() {
		byte[] result = new byte[usedLength];
		System.arraycopy(bytes, 0, result, 0, usedLength);
		return result;
	}

	/**
	 * A method to discover the total allocated length of this ByteArray.
	 * 
	 * @return int the length this byte array has been allocated, the used length may be smaller
	 */
	public int allocatedLength() {
		return bytes.length;
	}

	/**
	 * This method provides access to the used length public length
	 * 
	 * @return int the length of this byte array that is populated.
	 */
	public int length() {
		return usedLength;
	}

	/**
	 * This method performs a soft reset to the used length of the ByteArray and does not reallocate or garbage collect
	 * the allocated byte array.
	 */
	public void reset() {
		usedLength = 0;
	}

	/**
	 * Compare two ByteArray instances based on magnitude.
	 * 
	 * @return -1 - if this is larger 0 - if this is equal to ByteArrayObj 1 - if this is smaller than ByteArrayObj
	 */
	public int compareTo(Object o) {
		// The order is the reverse of the natural one: the larger array gives -1. Example: {01}
		// compared with {02} returns 1. Arguments that are not ByteArray throw ClassCastException.
		ByteArray parByteArrayObj = (ByteArray) o;
		// If they are the same then they are equal!
		if (this.equals(parByteArrayObj))
			return 0;
		if (lessThan(parByteArrayObj))
			return 1;
		else
			return -1;
	}

	/**
	 * The bytes are decoded with the platform default charset.
	 */
	public String toString() {
		return new String(bytes, 0, usedLength);
	}

	public String toString(String charsetName) throws UnsupportedEncodingException {
		return new String(bytes, 0, usedLength, charsetName);
	}

	/**
	 * Returns true if two byte arrays are equal within their used range
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (!(obj instanceof ByteArray))
			return false;
		ByteArray other = (ByteArray) obj;
		if (this.length() != other.length())
			return false;
		// Only the used ranges are compared, so spare capacity never affects equality.
		return Utils.bytesEqualRange(this.getBytes(), 0, other.getBytes(), 0, this.length());
	}

	/**
	 * This method checks that the byte array passed is equal to this ByteArray.
	 * 
	 * @param byteArray
	 *            pBytes the byte array to be compared
	 * @return boolean true if the supplied byte array is the same size and content, false otherwise
	 */
	public boolean equals(byte[] byteArray) {
		if (byteArray == null)
			return false;
		if (this.length() != byteArray.length)
			return false;
		return Utils.bytesEqualRange(this.getBytes(), 0, byteArray, 0, this.length());
	}

	/**
	 * The comparison is lexicographic on unsigned byte values, so 0x80 (128) is greater than 0x7F.
	 * When one array is a prefix of the other, the shorter one is less.
	 */
	public boolean lessThan(ByteArray OtherByteArrayObj) {
		int shorterLen = Math.min(this.length(), OtherByteArrayObj.length());
		byte[] otherArray = OtherByteArrayObj.getBytes();
		for (int i = 0; i < shorterLen; i++) {
			// Convert to integers for comparison
			int myByteInt = bytes[i] & 0xFF;
			int otherByteInt = otherArray[i] & 0xFF;
			// Less than
			if (myByteInt < otherByteInt)
				return true;
			// Greater than
			if (myByteInt > otherByteInt)
				return false;
			// If they are equal then continue the search until the end of the
			// shorter array is reached
		}
		// All compared bytes are equal, so the shorter array is the lesser
		if (this.length() < OtherByteArrayObj.length())
			return true;
		// Otherwise we are either equal or greater
		else
			return false;
	}

	public String toHexString() {
		return Utils.toHex(this);
	}

	/**
	 * The hash covers only the used bytes, which keeps it consistent with equals. It uses signed
	 * byte values.
	 */
	public int hashCode() {
		int result = 0;

		for (int i = 0; i < usedLength; i++)
			result = 31 * result + bytes[i];

		return result;
	}

	public byte byteAt(int i) {
		checkBounds(bytes, i, 0);
		return bytes[i];
	}

	public static ByteArray fromHexString(String args) {
		return Utils.fromHex(args);
	}

	/**
	 * The rule is count >= 0, offset >= 0 and offset + count <= bytes.length. The last test is
	 * written as offset > length - count so that offset + count cannot overflow int.
	 */
	private static void checkBounds(byte[] bytes, int offset, int count) {
		if (count < 0)
			throw new IndexOutOfBoundsException(new StringBuffer()
					.append("ByteArray.checkBounds(byte[], int, int) - count ")
					.append(Utils.outOfRangeMessage(count, 0, bytes.length - 1)).toString());
		if (offset < 0)
			throw new IndexOutOfBoundsException(new StringBuffer()
					.append("ByteArray.checkBounds(byte[], int, int) - offset ")
					.append(Utils.outOfRangeMessage(offset, 0, bytes.length - 1)).toString());
		if (offset > bytes.length - count)
			throw new IndexOutOfBoundsException(new StringBuffer()
					.append("ByteArray.checkBounds(byte[], int, int) - offset + count ")
					.append(Utils.outOfRangeMessage(offset + count, 0, bytes.length - 1)).toString());
	}
}
