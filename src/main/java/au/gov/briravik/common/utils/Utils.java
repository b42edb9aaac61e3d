package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.asn1.ASN1Element;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.certs.extensions.AuthorityKeyIdentifier;
import au.gov.briravik.clapi.certs.extensions.AbnExtension;
import au.gov.briravik.clapi.certs.extensions.SubjectKeyIdentifier;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.ByteArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * The <code>Utils</code> class is a tool kit of fairly generic utilities
 * used internally by the CSI.
 * 
 */
public final class Utils {

    /**
     * A buffer for reading large pieces of bytes.
     */
    private static byte[] readBuffer = new byte[1024];

	/**
	 * Hex digits used for encoding bytes in ascii chars.
	 */
    private static final char[] HEX_DIGITS =
	    "0123456789ABCDEF".toCharArray();

    /**
     * Initialise the random number generator.
     */
    private static final Random random = new Random();

    /**
	 * Retrieve the end of line string for the operating system that the
	 * application is running on so that new line characters can be inserted
	 * into text that is to be written to disk.
	 */
	public static final String LINE_SEPARATOR =
		System.getProperty("line.separator");

    /**
     * Simple test to do comparison between two byte[].
     * @param a The first operand.
     * @param b The second operand.
     * @return Whether or not the two <code>byte[]</code> are equal.
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        // A small number of null checks involving a and b.
        // Two nulls equal.
        if (a == null && b == null) {
            return true;
        }
        // Exclusive or of null checks on a and b implies one is null and the
        // other is not.
        if ((a == null) ^ (b == null)) {
            return false;
        }
        // Check if the same length.
        if (a.length != b.length) {
            return false;
        }
        // Both arrays are non-null and the same length here, so two empty arrays compare equal.
        return bytesEqualRange(a, 0, b, 0, a.length);
    }

    /**
     * Test that the first <code>length</code> byte values of <code>a</code>
     * and <code>b</code> are equal.
     * @param a The first <code>byte[]</code>.
     * @param b The second <code>byte[]</code>.
     * @param length The number of bytes at the beginning of the arrays that
     *      should be checked.
     * @return <code>true</code> if the first <code>length</code> bytes of
     *      <code>a</code> and <code>b</code> are equal, <code>false</code>
     *      otherwise.
     */
    public static boolean bytesEqual(byte[] a, byte[] b, int length) {
        // A small number of null checks involving a and b.
        // Two nulls equal if no bytes are checked.
        if (((a == null && b == null)) || (length == 0)) {
            // A length of 0 is always equal, even when one or both arrays are null. Two nulls with
            // a non-zero length are not equal.
            if (length == 0) {
                return true;
            } else {
                return false;
            }
        }
        // Exclusive or of null checks on a and b implies one is null and the
        // other is not.
        if ((a == null) ^ (b == null)) {
            return false;
        }
        // Check if big enough to compare.
        if (a.length < length || b.length < length) {
            // An array shorter than the requested length gives false rather than an index error.
            return false;
        }
        return bytesEqualRange(a, 0, b, 0, length);
    }

    /**
     * @param a The first byte[] to be tested.
     * @param a0 The offset into a where the byte range begins.
     * @param b The second byte[] to be tested.
     * @param b0 The offset into b where the byte range begins.
     * @param length The number of bytes in each range.
     * @return Whether or not the byte range specified in <code>a</code> is
     *      equal to the byte range of <code>b</code>.
     */
    public static boolean bytesEqualRange(byte[] a, int a0, byte[] b, int b0,
            int length) {
        // A small number of null checks involving a and b.
        // Two nulls equal if there are no bytes to compare.
        if (((a == null && b == null)) || (length == 0)) {
            // A length of 0 is equal only when both offsets are 0. For example, (x, 1, y, 1, 0)
            // gives false.
            if (a0 == 0 && b0 == 0 && length == 0) {
                return true;
            } else {
                return false;
            }
        }
        // Exclusive or of null checks on a and b implies one is null and the
        // other is not.
        if ((a == null) ^ (b == null)) {
            return false;
        }
        final int aLength = a.length;
        final int bLength = b.length;
        // From here on, length is non-zero, so an offset at or past the end cannot hold any bytes
        // of the range.
        if (a0 >= aLength || b0 >= bLength) {
            return false;
        }
        // For example, an array of 10 bytes with offset 8 and length 3 needs 11 bytes, so the
        // result is false.
        if ((a0 + length > aLength) || (b0 + length > bLength)) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a[a0 + i] != b[b0 + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Generate a random array of bytes.
     * 
     * @param length The number of bytes to be generated.
     * @return A randomly generated array of bytes.
     */
    public static ByteArray randomBytes(int length) {
        byte[] rndBytes = new byte[length];
        // The bytes come from the shared java.util.Random, not from Providers.getSecureRandom().
        random.nextBytes(rndBytes);
        return new ByteArray(rndBytes);
    }

    /**
     * Get a random <code>int</code> within the given range.
     * @param min The smaller of the two limits.
     * @param max The larger of the two limits.
     * @return An <code>int</code> in the range specified (modulo rounding
     *      error due to the size of the range).
     */
    public static int randomInt(int min, int max) {

        // Check the bounds.
        if (min > max) {
            // The bounds are swapped, so the order of the arguments does not matter.
            int temp = min;
            min = max;
            max = temp;
        } else if (min == max) {
            // The result is min plus a remainder of the width, so max itself is never returned.
            // For example, randomInt(3, 7) gives 3 to 6. The width is computed as a long so that
            // max - min cannot overflow.
            return min;
        }

        // This cast *should* be ok.
        return (int) (min + (Math.abs(random.nextLong())) % ((long) max - min));
    }

    /**
     * Encode this <code>ByteArray</code> in human readable hex digits (ascii).
     * @param bytes The value to encode.
     * @return In human readable hex digits.
     */
    public static String toHex(ByteArray bytes) {
        String ret = "";
        if (bytes != null) {
            // Only the ByteArray's own length is encoded.
            ret = toHex(bytes.getBytes(), 0, bytes.length());
        }
        return ret;
    }

    /**
     * Encode a <code>byte[]</code> in human readable hex digits (ascii).
     * @param bytes The bytes to be encoded.
     * @return In human readable hex digits.
     */
    public static String toHex(final byte[] bytes) {

    	String ret = "";

        if (bytes != null) {
        	ret = toHex(bytes, 0, bytes.length);
        }

        return ret;
    }

    /**
     * Encode a <code>byte[]</code> in human readable hex digits (ascii).
     * @param bytes The bytes to be encoded.
     * @param offset The offset into the <code>bytes</code> where the encoding
     *      should begin.
     * @param length The number of bytes from <code>bytes</code> to encode.
     * @return In human readable hex digits.
     */
    public static String toHex(final byte[] bytes, int offset, int length) {
        String ret = "";

        if (bytes != null) {
	    	// The output has two upper-case characters per byte and no separators. For example,
	    	// {0x0A, 0xFF} gives "0AFF".
	    	char[] hex = new char[length * 2];
	    	int j = 0;
	    	for (int i = 0; i < length;) {
	    	    // Bytes are signed. Masking after the shift removes the sign-extended bits, so
	    	    // 0xFF indexes "F" twice instead of a negative slot.
	    	    final byte b = bytes[offset + i++];
	    	    hex[j++] = HEX_DIGITS[(b >> 4) & 0x0F];
	    	    hex[j++] = HEX_DIGITS[b & 0x0F];
	    	}

	    	ret = new String(hex);
        }

    	return ret;
    }

    /**
     * Parse the human readable ascii encoded in the <code>String</code>.
     * @param string Ascii encoded with 2 chars per byte.
     * @return String as bytes.
     */
    public static ByteArray fromHex(final String string) {

    	// Protect against null.
    	if (string == null) {
    	    // A null string gives an empty ByteArray, never null.
    	    return new ByteArray();
    	}

    	String hexString = null;

        int stringLength = string.length();
        if (stringLength % 2 != 0) {

            // Pad with zero hex values.
            hexString = new StringBuffer().append('0').append(
                    string.toUpperCase()).toString();
            // An odd length gets a leading '0'. For example, "ABC" is read as "0ABC" and gives
            // {0x0A, 0xBC}.
            stringLength++;
        }
        else {
            // The string is upper-cased so that lower-case digits are found in HEX_DIGITS_STRING.
            hexString = string.toUpperCase();
        }

        final byte[] b = new byte[stringLength / 2];

        // Take 2 chars and convert them to 1 byte.
        for (int i = 0, c = 0; i < stringLength; c++) {
            // indexOf gives -1 for a character that is not a hex digit. The masks below turn that
            // into a nibble of F, so "ZZ" gives 0xFF.
            final int first =
                    HEX_DIGITS_STRING.indexOf(hexString.charAt(i++));
            final int second =
    		        HEX_DIGITS_STRING.indexOf(hexString.charAt(i++));
            final byte retVal = (byte) (((first << 4) & 0xF0) |
            	(second & 0x0F));
            b[c] = retVal;
        }

    	return new ByteArray(b);
    }
    private final static String HEX_DIGITS_STRING = "0123456789ABCDEF";

    /**
     * Simple file loader.
     * @param filename The file to be loaded.
     * @return What was read from the file.
     * @throws IOException If there is an I/O error.
     */
    public static ByteArray loadFile(String filename) throws IOException {

        File file = new File(filename);
        // Existence is checked first so the error message names the missing file.
        if (!file.exists()) {
            throw new IOException(new StringBuffer().append(
                    "Utils.loadFile(String) - \"").append(filename).append(
                    "\" does not exist.").toString());
        }

        return readAll(new FileInputStream(filename));
    }

    /**
     * Read all bytes from this stream.
     * @param in The <code>InputStream</code> where the bytes are coming from.
     * @return The <code>ByteArray</code> of bytes that have been read.
     * @throws IOException If there is an I/O error.
     */
    public static ByteArray readAll(InputStream in) throws IOException {
        ByteArray ret = new ByteArray();
        int amountRead = 0;
        // The shared static buffer is locked for the whole read. Concurrent calls run one after
        // another, and a slow stream holds up the others.
        synchronized (readBuffer) {
            // Reading continues to the end of the stream. The stream is left open.
            while ((amountRead = in.read(readBuffer)) != -1) {
                ret.append(readBuffer, 0, amountRead);
            }
        }
        return ret;
    }

    /**
     * @return The current stack trace. This can be useful for debugging
     *      purposes as the calling code can geta handle on where its calling
     *      code was called from. This in turn can identify the location of
     *      buggy code much more easily, especially in some of the
     *      <i>interface</i> type classes.
     */
    public static String currentStackTrace() {

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// A new Throwable records the stack at this point. Its first two lines are skipped below.
		new Throwable().printStackTrace(pw);
		BufferedReader reader =
		        new BufferedReader(new StringReader(sw.toString()));

		StringBuffer stackTrace =
		        new StringBuffer(new StringBuffer().append(
		            "Current Stack Trace").append(LINE_SEPARATOR).toString());

		try {

    		// Read in the stack trace.
    		String line;
    		// Do a single read to remove the name of the exception called.
    		reader.readLine();
    		// Do another read to remove the first call of this method.
    		reader.readLine();
    		while ((line = reader.readLine()) != null) {
    		    stackTrace.append(line);
    		    stackTrace.append(LINE_SEPARATOR);
    		}
		} catch (IOException ioe) {

		    // Ignore this exception since the stack trace is non-essential.
		    System.out.println("IOException in Utils");
		    ioe.printStackTrace();
		}

		return stackTrace.toString();
	}

    /**
     * @param outOfRange The value that is out of the specified range.
     * @param min The lower bound for the range.
     * @param max The upper bound for the range.
     * @return A formatted message to be used for out of range exceptions.
     *      The format of the message is:<br>
     *      <br>
     *      <code>'<i>outOfRange</i>' is out of range (<i>min</i>,
     *      <i>max</i>)</code><br>
     */
    public static String outOfRangeMessage(int outOfRange, int min, int max) {

        // For example, (12, 0, 10) gives "'12' is out of range (0, 10)".
        StringBuffer message = new StringBuffer("'");
        message.append(outOfRange);
        message.append("' is out of range (");
        message.append(min);
        message.append(", ");
        message.append(max);
        message.append(")");

        return message.toString();
    }

    /**
     * Convert a <code>ByteArray</code> to an array of <code>boolean</code>.
     * 
     * @param byteA The <code>ByteArray</code> to be converted.
     * @param numInvalidBits The number of insignificant bits at the end of
     * <code>byteA</code>.
     * @return An array of <code>boolean</code> values where each
     * <code>boolean</code> value represents the bit values of
     * <code>byteA</code>.
     * @throws UtilException if there is a problem converting the
     * <code>ByteArray</code> to an array of <code>boolean</code>.  
     */
    public static boolean[] toBooleanArray(ByteArray byteA, 
            int numInvalidBits) throws UtilException {
        if (byteA == null) {
            return (new boolean[0]);
        }
        // Only fewer than one byte's worth of trailing bits may be dropped.
        if (numInvalidBits < 0 || numInvalidBits > 7) {
            throw new UtilException(CsiLogCategory.ENCODING,
                    "The numberOfInsignificantBits must be in the range 0-7.");
        }

        // For example, 2 bytes with 3 invalid bits give 13 booleans. The bits are taken from the
        // most significant end first.
        boolean[] bitArray = new boolean[(byteA.length() << 3) 
                                         - numInvalidBits];
        int bitIndex = 0;
        int numBits = bitArray.length;
        byte[] byteValues = byteA.getBytes();
        for (int index = 0; index < numBits; index++) {
            // Index 0 is bit 7 of the first byte. Every 8 booleans, the byte index moves on.
            bitArray[index] =  
               ((byteValues[bitIndex]
        		& (1 << (7 - (index % 8)))) != 0);
            if ((index % 8) == 7) {
                bitIndex++;
            }
        }
        return bitArray;
    }

    /**
     * Convert am array of <code>boolean</code> to a <code>ByteArray</code>.
     * 
     * @param ba The array of <code>boolean</code> to be converted.
     * @return The array of <code>boolean</code> as a <code>ByteArray</code>.
     */
    public static ByteArray fromBooleanArray(boolean[] ba) {
        if ((ba == null) || (ba.length == 0)) {
            return (new ByteArray());
        }
        // The size is rounded up to whole bytes. For example, 10 booleans need 2 bytes, and the 6
        // unused low bits stay 0. toBooleanArray with 6 invalid bits gives the 10 back.
        byte[] bitArray = new byte[((ba.length) / 8) 
                + (((ba.length) % 8) == 0 ? 0 : 1)];
        int bitIndex = 0;
        int bitMask = 0x80;
        for (int index = 0; index < ba.length; index++) {
            if (ba[index]) {
                bitArray[bitIndex / 8] |= bitMask;
            }
            bitIndex++;
            // The mask restarts at 0x80 at each byte boundary.
            bitMask = ((bitIndex % 8) == 0 ? 0x80 : bitMask >> 1);
        }
        return (new ByteArray(bitArray));
    }

    /**
     * <p>Converts the array of source objects to an array of 
     * <code>Class</code>.</p> 
     * 
     * @param src The array of source objects to be converted.
     * @return The array of <code>Class</code> for each of the objects
     * in the source array.
     */
    public static Class[] toClasses(Object[] src) {
        if (src == null) {
            return (new Class[0]);
        }
        
        Class[] srcClasses = new Class[src.length];
       
        for (int index = 0; index < src.length; index++) {
            Object aSrc = src[index];
            // A ClassHolder contributes its type field rather than its own runtime class.
            if (aSrc instanceof ClassHolder) {
                srcClasses[index] = ((ClassHolder) aSrc).type;
            } else {
                srcClasses[index] = src[index].getClass();
            }
        }

        return srcClasses;
    }

    /**
     * Adjust the base method name for the JCA mapping if it exists.
     * @param baseName The base name for the method.
     * @param args The parameters for the method.
     * @param officialNames Mapping between the actual name and the JCA mapping
     *      of the name.
     * @return An adjusted name for the method if it exists, otherwise the base
     *      adjusted name passed in.
     */
    public static String mangledName(String baseName, Class[] args,
            HashMap officialNames) {
        // Each argument adds "_" and then its mapped or plain class name. For example, "init" with
        // {String.class} and no mapping gives "init_java.lang.String".
        StringBuffer methodName = new StringBuffer(baseName);
        for (int i = 0; i < args.length; i++) {
            methodName.append("_");
            String argName = args[i].getName();
            String mapped = (String) officialNames.get(argName);

            if (mapped != null) {
                methodName.append(mapped);
            } else {
                methodName.append(argName);
            }
        }
        return methodName.toString();
    }

    /**
     * Format a signature for an exception.
     * @param baseName The base name for the method.
     * @param args The arguments for the method.
     * @return The signature formatted accordingly.
     */
    public static String signature(String baseName, Class[] args) {
        // For example, "init" with {String.class, int.class} gives "init(java.lang.String, int)".
        StringBuffer signature = new StringBuffer(new StringBuffer().append(
            baseName).append("(").toString());
        for (int i = 0; i < args.length; i++) {
            signature.append(args[i].getName());
            if (i + 1 != args.length) {
                signature.append(", ");
            }
        }
        signature.append(")");
        return signature.toString();
    }
    
    /**
     * Copy an input stream to an output stream.  No buffering of the streams is
     * performed here.
     *
     * @param in where to copy from
     * @param out where to copy to
     * @throws IOException on I/O error 
     */
    public static void copy(InputStream in, OutputStream out)
            throws IOException {
        // This copies in 128-byte blocks. Neither stream is closed, and out is flushed at the end.
        byte buf[] = new byte[128];
        int size;

        while ((size = in.read(buf)) != -1) {
            out.write(buf, 0, size);
        }
        out.flush();
    }

    /**
     * Split a string on commas.
     *
     * @param value The string to split.
     * @return A non-null array.
     */
    public static String[] splitComma(String value) {
        return split(value, ',');
    }

    /**
     * Split a string on semicolons.
     *
     * @param value The string to split.
     * @return A non-null array.
     */
    public static String[] splitSemicolon(String value) {
        return split(value, ';');
    }

    /**
     * Split a string on separator.
     *
     * @param value The string to split.
     * @param separator The separator on which to split.
     * @return an array of substrings that made up the the original string
     * (separators removed). This value is never null.
     */
    public static String[] split(String value, char separator) {
        int start = 0;
        int index = 0;
        String currentSubString = null;
        Vector vect = new Vector();

        // Null or empty input gives an empty array, never null.
        if (value == null || value.length() < 1) {
            return new String[0];
        }
        
        while (start < value.length()) {
            index = value.indexOf(separator, start);
            if (index != -1) {
                // This test always holds, because indexOf from start returns start or later.
                // Pieces are trimmed and empty ones dropped, so "a,,b ," gives {"a", "b"}.
                if (index >= start) {
                    currentSubString = value.substring(start, index).trim();
                    if (currentSubString.length() > 0) {
                        vect.add(currentSubString);
                    }
                    currentSubString = null;
                    start = index + 1;
                }
            } else {
                // The text after the last separator is the final piece.
                currentSubString = value.substring(start).trim();
                if (currentSubString.length() > 0) {
                    vect.add(currentSubString);
                }
                currentSubString = null;
                break;
            }
        }

        return (String[]) vect.toArray(new String[0]);
    }

    /**
     * Join a string array on comma.
     *
     * @param strings The strings to join.
     * @return The combined string.
     */
    public static String joinComma(String[] strings) {
        return join(strings, ',');
    }

    /**
     * Join a string array on semicolon.
     *
     * @param strings The strings to join.
     * @return The combined string.
     */
    public static String joinSemicolon(String[] strings) {
        return join(strings, ';');
    }

    /**
     * Join a string array on separator.
     *
     * @param strings The strings to join.
     * @param separator The seperator on which to join.
     * @return The combined string.
     */
    public static String join(String[] strings, char separator) {
        // A null or empty array gives the literal string "null", not "". Elements are not trimmed,
        // so split does not reverse every join.
        String finalString = "null";

        if (strings != null && strings.length >= 1) {
            finalString = strings[0];
            if (strings.length > 1) {
                for (int inx = 1; inx < strings.length; inx++) {
                    finalString = new StringBuffer().append(finalString).
                            append(String.valueOf(separator)).append(
                            strings[inx]).toString();
                }
            }
        }

        return finalString;
    }
       
    /**
     * Method to determine if a library is available in the system.
     * 
     * @param lname the name of the library being sought including the file extension.
     * @return true if the library is available, false otherwise.
     */
    public static boolean isLibraryAvailable(String lname) {
    	boolean available = false;

		String libPath = System.getProperty("java.library.path");
		String fileSeparator = System.getProperty("file.separator");
		String pathSeparator = System.getProperty("path.separator");
		// The first character of path.separator is the split character. Empty path entries are
		// dropped by split.
		String[] paths = Utils.split(libPath, pathSeparator.charAt(0));
		if (paths.length > 0) {
			for (int i = 0; i < paths.length; i++) {
				String filename = new StringBuffer().append(paths[i])
						.append(fileSeparator).append(lname).toString();
				// Only readable regular files count. The loop keeps going after a match, and any
				// match gives true.
				if ((new File(filename)).isFile()
						&& ((new File(filename)).canRead())) { 
					available = true;
				}
			}
		}
    	return available;
    }
    
    
    /*
     * Fills the stack trace of the given Throwable in a separate thread and
     * waits for that thread to finish.
     */
    public static void fillStackTrace(final Throwable carrier) {
        // fillInStackTrace records the stack of the thread that calls it. The carrier therefore
        // holds this new thread's frames, not the caller's.
        Thread t = new Thread() {
           public void run() {
                carrier.fillInStackTrace();
           }
        };
        t.start();
        // Wait for the thread to die.
        try {
            t.join();
        } catch (InterruptedException ie) {
            // If the wait is interrupted, this is logged and the method returns, possibly before
            // the trace is filled.
            Logs.log(CsiLogCategory.INTERNAL, "Could not fill the stack trace.", ie);
        }
    }

	/**
	 * Internal method to get a key identifier for either the <i>authority</i>
	 * or <i>subject</i> key identifiers.
	 * @param cert The certificate with the desired key identifier.
	 * @param subjectKeyId Whether or not to retrieve the
	 *     <i>subjectKeyIdentifier</i> (otherwise the
     *     <i>authorityKeyIdentifier</i> is returned).
	 * @return The key identifier of <code>cert</code> if it exists.
	 */
	private static Object keyIdentifier(X509Extension cert,
	        boolean subjectKeyId) {

	    String oid = null;
		ASN1Element result = null;

		if (subjectKeyId) {
			oid = Oids.subjectKeyIdentifier.getValue();
		} else {
			oid = Oids.authorityKeyIdentifier.getValue();
		}

        // getExtensionValue returns the DER-encoded OCTET STRING that wraps the extension, or null
        // when the extension is absent.
        byte[] keyIdData = cert.getExtensionValue(oid);
		if (keyIdData == null) {
			return null;
		}

    	try {
    	    if (subjectKeyId) {
        		result = new SubjectKeyIdentifier(new ByteArray(keyIdData));
    	    } else {
        		result = new AuthorityKeyIdentifier(new ByteArray(keyIdData));
    	    }
    	} catch (CertificateException ce) {
    		// A decode failure is logged and gives null, the same as a missing extension.
    		Logs.log(CsiLogCategory.ENCODING,
    		        "Could not decode the key identifier.", ce);
    	}
    	return result;
	}
	
	/**
	 * Method to return the AuthorityKeyIdentifier (if any) contained in the 
	 * the Extension.
	 * @param cert X509Extension the certificate containing the AuthorityKey
	 *   identifier.
	 * @return AuthorityKeyIdentifier the contained AuthorityKeyIdentifier or
	 *   null if no key authority identifier is contained in the extension.
	 */
	public static AuthorityKeyIdentifier authorityKeyId(X509Extension cert) {
		// The cast holds because false always yields an AuthorityKeyIdentifier or null.
		return (AuthorityKeyIdentifier) keyIdentifier(cert, false);
	}
	
	/**
     * Method to return the SubjectKeyIdentifier (if any) contained in the 
	 * the X509Certificate.
     * @param cert X509Certificate the certificate containing the SubjectKey
     *   identifier.
     * @return SubjectKeyIdentifier the contained SubjectKeyIdentifier or
     *   null if no key subject identifier is contained in the extension.
     */
	public static SubjectKeyIdentifier subjectKeyId(X509Certificate cert) {
		// The cast holds because true always yields a SubjectKeyIdentifier or null.
		return (SubjectKeyIdentifier) keyIdentifier(cert, true);
	}

	public static String getCacString(X509Certificate cert) {
		byte[] data = cert.getExtensionValue(Oids.CAC.toString());
		String cac = "";
		try {
			cac = AbnExtension.getABN(new ByteArray(data));
		} catch (CertificateException ce) {
			// An undecodable value yields an empty string.
		}
		return cac;
	}
		
	/**
	 * Copy data from the input stream to the output stream and close them when
	 * finished.
	 * @param in the <code>InputStream</code> to be copied from.
	 * @param out the <code>OutputStream</code> to be copied to.
	 * @throws IOException 
	 */
	public static void copyAndClose(InputStream in, OutputStream out)
	            throws IOException {
	    copy(in, out, true);
	}
	
	/**
	 * Copy data from the <code>InputStream</code> passed in as a parameter to
	 * the <code>OutputStream</code> also passed in as a parameter and decide by
	 * passing in the closeInput parameter whether to close both streams when
	 * finished.
	 * @param in the input stream where data is to be copied from.
	 * @param out the output stream where the data is to be copied to; may pass
	 *     in null if all you want to do is to read the <code>InputStream</code>
	 * @param closeInput <code>boolean</code> that governs whether the input 
	 *     and output streams should be closed.
	 * @throws IOException 
	 */
	public static void copy (InputStream in, OutputStream out,
            boolean closeInput) throws IOException {
	    // This copies in 10240-byte blocks.
	    byte[] buffer = new byte[10240];
	    int bytesRead = 0;

	    try {
	        while ((bytesRead = in.read(buffer)) != -1) {
	            // A null output only drains the input.
	            if (out != null) {
	                out.write(buffer, 0, bytesRead);
	            }
	        }
	    } finally {
	        // Both streams are closed only when closeInput is true. The nested finally closes out
	        // even if in.close() throws.
	        if (closeInput) {
	            try {
	                in.close();
	            } finally {
	                if (out != null) { 
	                    out.close();
	                }
	            }
	        }
	    }
	}
    
	/**
	 * Method that returns an abn as a formatted string (if it was not null and
	 * was of the correct length).
	 * @param abn String the abn to be formatted.
	 * @return String formatted abn or the string handed in.
	 */
	public static String formatAbn(String abn) {
        if (abn == null) {
            return null;
        }
        
        // Only 11-character strings are formatted, and their digits are not checked.
        if (abn.length() != 11) {
            return abn;
        }
        
        StringBuffer fmtAbn = new StringBuffer(abn);

        // Inserting from the right keeps the earlier positions fixed. For example, "12345678901"
        // becomes "12 345 678 901".
        fmtAbn.insert(8, ' ');
        fmtAbn.insert(5, ' ');
        fmtAbn.insert(2, ' ');
        return new String(fmtAbn);
	}
}
