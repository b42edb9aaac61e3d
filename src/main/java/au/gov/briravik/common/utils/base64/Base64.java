package au.gov.briravik.common.utils.base64;

import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.util.Arrays;

/**
 * Base64 encoding and decoding (RFC 2045). Encoded data is broken into lines
 * of 76 characters separated by CR LF, as MIME requires; decoding ignores
 * line breaks and any other character outside the Base64 alphabet. The
 * package-level tables and methods serve <code>Base64InputStream</code> and
 * <code>Base64OutputStream</code>, which work in groups of four characters.
 */
public final class Base64
{
    /*
     * The line break written between encoded lines.
     */
    static final byte[] NEW_LINE = { '\r', '\n' };

    /*
     * Decode table indexed by (character & 0x7f): the 6-bit value of each
     * Base64 character, -1 for the pad character '=', -3 for CR and LF and
     * -2 for any other character, which is skipped.
     */
    static final byte[] base64Decode = new byte[128];

    /**
     * A character's index here is its 6-bit value, for example 'A' is 0, 'a' is 26 and '/' is 63.
     */
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static
    {
        // Filled with -2 first, so every character not set below is skipped.
        Arrays.fill(base64Decode, (byte)-2);
        for (int i = 0; i < ALPHABET.length(); i++)
        {
            // Every alphabet character is below 128, so it indexes the table directly.
            base64Decode[ALPHABET.charAt(i)] = (byte)i;
        }
        base64Decode['='] = -1;
        base64Decode['\r'] = -3;
        base64Decode['\n'] = -3;
    }

    private Base64()
    {
    }

    /**
     * Encodes the data in lines of 76 characters separated by CR LF.
     *
     * @param data the bytes to encode.
     * @return the encoded characters.
     * @throws IOException if the data cannot be encoded.
     */
    public static ByteArray encode(ByteArray data) throws IOException
    {
        byte[] bytes = Arrays.copyOf(data.getBytes(), data.length());
        // The MIME encoder writes 76-character lines joined by CR LF, with no break after the
        // last; 57 input bytes make exactly one full line.
        return new ByteArray(java.util.Base64.getMimeEncoder().encode(bytes), false);
    }

    /**
     * Decodes Base64 characters, ignoring line breaks and other characters
     * outside the Base64 alphabet.
     *
     * @param data the encoded characters.
     * @return the decoded bytes.
     * @throws IllegalArgumentException if the padding is wrong.
     */
    public static ByteArray decode(ByteArray data)
    {
        byte[] bytes = Arrays.copyOf(data.getBytes(), data.length());
        // The MIME decoder skips characters outside the alphabet but throws
        // IllegalArgumentException on wrong padding.
        return new ByteArray(java.util.Base64.getMimeDecoder().decode(bytes), false);
    }

    /**
     * Decodes a Base64 string, ignoring line breaks and other characters
     * outside the Base64 alphabet.
     *
     * @param data the encoded string.
     * @return the decoded bytes.
     * @throws IllegalArgumentException if the padding is wrong.
     */
    public static ByteArray decode(String data)
    {
        return new ByteArray(java.util.Base64.getMimeDecoder().decode(data), false);
    }

    /**
     * Encodes one group of 1 to 3 bytes as four characters, padded with '='.
     *
     * @param src the source bytes.
     * @param off the offset of the group in <code>src</code>.
     * @param len the number of bytes in the group (1 to 3).
     * @param dst the array to write the four characters into.
     * @param dOff the offset in <code>dst</code>.
     * @return <code>dst</code>.
     */
    static byte[] base64Encode(byte[] src, int off, int len, byte[] dst, int dOff)
    {
        // One to three bytes always encode to four characters: 1 byte gives "xx==", 2 give "xxx=".
        // len must stay in that range.
        byte[] group = java.util.Base64.getEncoder().encode(Arrays.copyOfRange(src, off, off + len));
        System.arraycopy(group, 0, dst, dOff, 4);
        return dst;
    }

    /**
     * Decodes one group of four characters (the last group may be padded).
     *
     * @param src the characters.
     * @param off the offset of the group in <code>src</code>.
     * @param dst the array to write the decoded bytes into.
     * @param dOff the offset in <code>dst</code>.
     * @return the number of bytes decoded (1 to 3).
     * @throws IllegalArgumentException if the group is not valid Base64.
     */
    static int base64Decode(byte[] src, int off, byte[] dst, int dOff)
    {
        // The basic decoder is used, so the four characters must hold no line breaks or other
        // characters outside the alphabet.
        byte[] group = java.util.Base64.getDecoder().decode(Arrays.copyOfRange(src, off, off + 4));
        System.arraycopy(group, 0, dst, dOff, group.length);
        return group.length;
    }

    /**
     * Decodes one group of four characters (the last group may be padded).
     *
     * @param src the four characters.
     * @return the decoded bytes (1 to 3).
     * @throws IllegalArgumentException if the group is not valid Base64.
     */
    static byte[] base64Decode(byte[] src)
    {
        // copyOf pads a shorter array with zero bytes, which are not Base64, so fewer than four
        // characters throw.
        return java.util.Base64.getDecoder().decode(Arrays.copyOf(src, 4));
    }
}
