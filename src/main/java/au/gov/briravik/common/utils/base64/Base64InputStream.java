package au.gov.briravik.common.utils.base64;

import au.gov.briravik.common.ByteArray;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A Base64 input stream.  By default the bytes read are the result of a
 * Base64 'decode'; it can also be created to encode.
 *
 */
public final class Base64InputStream extends FilterInputStream
{

    /**
     * Both markers are -1. END_OF_STREAM is the value callers see; NO_DATA marks srcIndex as
     * having no pending output group.
     */
    private static final int END_OF_STREAM = -1;
    /*
     * Internal no data value.
     */
    private static final int NO_DATA = -1;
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
     * Characters returned on the current line.
     */
    private int lineLength;
    /*
     * Buffer containing the bytes to read.
     */
    private byte srcBuffer[];
    /*
     * Destination buffer.
     */
    private byte destBuffer[];
    /*
     * Number of bytes in <code>destBuffer</code>.
     */
    int numberBytes;
    /*
     * Whether or not this stream is finished.
     */
    boolean finished;
    /*
     * Whether or not the output is empty.
     */
    boolean emptyOutput;

    /**
     * Create a <code>Base64InputStream<code> for decoding Base64.
     *
     * @param in
     *          The <code>InputStream<code> to get the bytes to decode.
     */
    public Base64InputStream(InputStream in)
    {
        this(in, false);
    }

    /**
     * Create a <code>Base64InputStream<code> specifying whether to encode
     * or decode.
     *
     * @param in
     *          The <code>InputStream<code> to get the bytes from.
     * @param encode
     *          Whether to encode, as opposed to decode.
     */
    public Base64InputStream(InputStream in, boolean encode)
    {
        super(in);
        this.encode = encode;
        // Encoding turns 3 input bytes into 4 characters, and decoding turns 4 characters into up
        // to 3 bytes, so the buffer sizes swap with the mode.
        this.srcBuffer = new byte[encode ? 3 : 4];
        this.destBuffer = new byte[encode ? 4 : 3];

        // initialise
        this.srcIndex = NO_DATA;
        this.lineLength = 0;
        this.finished = false;
    }

    /**
     * Read the next byte of data from the Base64 input stream.
     *
     * @return
     *          The next byte of data, or -1 if the end of the stream is
     *          reached.
     * @exception IOException
     *          If the first byte cannot be read for any reason other than end of
     *          file, or if the input stream has been closed.
     */
    public int read() throws IOException
    {
        // Both flags are needed, because finished alone can still leave converted bytes in
        // destBuffer waiting to be handed out.
        if (this.finished && this.emptyOutput)
        {
            return END_OF_STREAM;
        }

        // If the input list is empty..
        if (this.srcIndex == NO_DATA)
        {
            this.numberBytes = 0;

            if (this.encode)
            {
                for (int i = 0; i < 3; i++)
                {
                    try
                    {
                        final int b = this.in.read();

                        if (b == END_OF_STREAM)
                        {
                            this.finished = true;
                            break;
                        }
                        else
                        {
                            // Write enough bytes to convert to four characters.
                            this.srcBuffer[i] = (byte)b;
                            this.numberBytes++;
                        }
                    }
                    catch (IOException e)
                    {
                        // An IOException after the first byte of a group is swallowed and the loop
                        // tries the next byte. Only a failure on the first byte reaches the
                        // caller.
                        if (i == 0) // if nothing read yet throw io error
                        {
                            throw e;
                        }
                    }
                }

                if (this.numberBytes > 0) // encode pad chars required
                {
                    // A short final group of 1 or 2 bytes is still encoded into 4 characters with
                    // Base64 padding. For example, 1 byte gives 2 data characters and 2 pad
                    // characters.
                    Base64.base64Encode(
                            this.srcBuffer, 0, this.numberBytes, this.destBuffer, 0);
                    this.numberBytes = 4;
                    // Set output index option.
                    this.srcIndex = 0;
                    this.emptyOutput = false;
                }
            }
            else // else decode..
            {
                int i = 0;

                // Skip characters that the decode table marks with -3 or -2.
                while (i < 4)
                {
                    int b = 0;

                    // Masking with 0x7f keeps the table index in 0..127, so a byte above 127 looks
                    // up the same entry as its low seven bits.
                    do
                    {
                        b = this.in.read();
                    }
                    while (b >= 0 &&
                           (Base64.base64Decode[b & 0x7f] == -3 ||
                            Base64.base64Decode[b & 0x7f] == -2));

                    // A trailing group of fewer than four significant characters is never decoded;
                    // those characters are dropped and the stream ends.
                    if (b == END_OF_STREAM)
                    {
                        this.finished = true;
                        break;
                    }
                    else // use this byte
                    {
                        this.srcBuffer[i] = (byte)b;
                        i++;
                    }
                }

                if (i == 4) // buffer contained enough bytes to process
                {
                    // numberBytes is what the decoder reports, which can be fewer than 3 for a
                    // padded last group.
                    this.numberBytes = Base64.base64Decode(this.srcBuffer, 0, this.destBuffer, 0);
                    // Set output index option.
                    this.srcIndex = 0;
                    this.emptyOutput = false;
                }
            }
        }

        if (this.srcIndex == NO_DATA) // still no data, so return
        {
            return END_OF_STREAM;
        }

        // Reads past a short decoded group report end of stream.
        if (this.srcIndex >= this.numberBytes) // finished this buffer so return
        {
            return END_OF_STREAM;
        }

        // don't sign extend.
        int ret = ((this.destBuffer[this.srcIndex++] << 24) >>> 24);

        // Set the mark for the next byte to read next at the end of the array.
        if (this.srcIndex >= (this.encode ? 4 : 3))
        {
            // Once the whole group has been handed out, the next read fetches a new group.
            this.srcIndex = NO_DATA;
            this.emptyOutput = true;
        }

        // Keep track of lines when en-coding.
        this.lineLength++;
        // 76 is a multiple of 4, so a line fills exactly at the end of a group. The two newline
        // bytes are then placed in destBuffer[2..3] and read next from index 2. Starting
        // lineLength at -2 brings it back to 0 once both have been read.
        if (this.encode && this.lineLength >= MAX_LINE_LENGTH)
        {
            // Insert chars.
            this.destBuffer[2] = Base64.NEW_LINE[0];
            this.destBuffer[3] = Base64.NEW_LINE[1];
            this.srcIndex = 2;
            this.lineLength = -2;
        }

        return ret;
    }

    /**
     * Returns the number of bytes copied, or -1 only when nothing could be read. A short count
     * means the end was reached.
     */
    public int read(byte[] barray, int offset, int length) throws IOException
    {
        if (this.finished && this.srcIndex == NO_DATA)
        {
            return END_OF_STREAM;
        }

        int i = 0;
        for (; i < length; i++)
        {
            final int b = this.read();
            if (b == END_OF_STREAM)
            {
                this.finished = true;
                return (i == 0) ? END_OF_STREAM : i;
            }
            barray[offset + i] = (byte)b;
        }

        return i;
    }

    /**
     * Appends everything up to end of stream and returns the total length of b, which includes
     * anything it already held.
     */
    public int read(ByteArray b) throws IOException
    {
        if (this.finished && this.srcIndex == NO_DATA)
        {
            return END_OF_STREAM;
        }

        for (;;)
        {
            final int c = this.read();
            if (c == END_OF_STREAM)
            {
                this.finished = true;
                break;
            }
            b.append((byte)c);
        }

        return b.length();
    }
}
