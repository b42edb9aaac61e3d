package au.gov.briravik.common.utils.base64;

import au.gov.briravik.common.ByteArray;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes or decodes bytes to and from Base64 format as they are written to an
 * underlying OutputStream. The decode ignores carriage returns and newlines.
 * Newline characters are inserted when it encodes.
 *
 */
public final class Base64OutputStream extends FilterOutputStream
{

    /*
     * Maximum characters for a line.
     */
    private static final int MAX_LINE_LENGTH = 76;
    /*
     * Whether or not to encode, as opposed to decode.
     */
    private boolean encode;
    /*
     * Index of buffer.
     */
    private int srcIndex;
    /*
     * Buffer containing the bytes to read.
     */
    private byte srcBuffer[];
    /*
     * Destination buffer.
     */
    private byte destBuffer[];
    /*
     * Characters written on the current line.
     */
    private int lineLength;

    /**
     * Create a <code>Base64OutputStream<code> that encodes.
     *
     * @param out
     *          The OutputStream to write to.
     */
    public Base64OutputStream(OutputStream out)
    {
        this(out, true);
    }

    /**
     * Create a <code>Base64OutputStream<code> that specifies whether to encode
     * or decode.
     *
     * @param out
     *          The OutputStream to write to.
     * @param encode
     *          Whether to encode, as opposed to decode.
     */
    public Base64OutputStream(OutputStream out, boolean encode)
    {
        super(out);
        this.encode = encode;
        // Encoding buffers 3 bytes for each 4 characters; decoding buffers 4 characters for each 3
        // bytes.
        this.srcBuffer = new byte[encode ? 3 : 4];
        this.destBuffer = new byte[encode ? 4 : 3];
        this.srcIndex = 0;
        this.lineLength = 0;
    }

    /**
     * Writes the specified byte converted to or from Base64 to this output stream.
     *
     * @param b
     *          The byte to be written.
     * @exception IOException
     *          Thrown if there is an error in the underlying stream.
     */
    public void write(int b) throws IOException
    {
        // Encoding takes every byte. Decoding drops CR and LF, so line breaks in the text never
        // take a slot in a 4-character group.
        if (this.encode)
        {
            this.srcBuffer[this.srcIndex++] = (byte)b;
        }
        else if (b != '\r' && b != '\n') // don't add line break characters
        {
            this.srcBuffer[this.srcIndex++] = (byte)b;
        }

        // Once the source buffer is full, convert and write it.
        if (this.srcIndex >= (this.encode ? 3 : 4))
        {
            if (this.encode)
            {
                // After each 4 characters the line count is checked, so a break follows every 19
                // groups, which is 76 characters.
                this.out.write(Base64.base64Encode(
                        this.srcBuffer, 0, 3, this.destBuffer, 0));
                this.lineLength += 4;
                if (this.lineLength >= MAX_LINE_LENGTH) // insert an extra new line.
                {
                    this.out.write(Base64.NEW_LINE);
                    this.lineLength = 0;
                }
            }
            else
            {
                // Each full group of 4 characters is decoded and written at once.
                this.out.write(Base64.base64Decode(this.srcBuffer));
            }
            this.srcIndex = 0;
        }
    }

    public void write(byte[] barray, int offset, int length) throws IOException
    {
        for (int i = 0; i < length; i++)
        {
            this.write(barray[offset + i]);
        }
    }

    public void write(ByteArray b) throws IOException
    {
        this.write(b.getBytes(), 0, b.length());
    }

    public void flush() throws IOException
    {
        // Only a partial group is handled here. Encoding pads and writes it, so this belongs at
        // the end of the data; FilterOutputStream.close() also calls flush. Decoding fails,
        // because Base64 text comes in groups of four.
        if (this.srcIndex > 0)
        {
            if (this.encode)
            {
                this.out.write(Base64.base64Encode(this.srcBuffer, 0, this.srcIndex, this.destBuffer, 0));
                this.srcIndex = -1;
            }
            else
            {
                throw new IOException("Base64OutputStream.flush() - Base64 encoded input not properly padded !");
            }
        }
        super.flush();
    }
}
