package au.gov.briravik.clapi.packaging.smime;

import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class acts as an InputStream, reading up until a MIME boundary
 */

class BoundaryInputStream extends InputStream
{
  /**
   * Contains the MIME boundary from the Content-Type header
   */

  private byte[] boundary = null;

  /**
   * Holds the InputStream that is read from
   */

  private InputStream source = null;

  /**
   * If true, then a boundary has been found. Any remaining characters in the
   * buffer are ignored
   */

  private boolean eof = false;

  /**
   * An internal buffer used in reading the bytes from the InputStream
   */

  private byte[] buffer = new byte[128];

  /**
   * Position inside the buffer where the next character is read from.
   */

  private int bufferPos = 0;

  /**
   * The position, within the buffer, where the boundary is found. If
   * no boundary has been found within the current buffer, then the value
   * is -1.
   */

  private int boundaryPos = -1;

  /**
   * Constructor.
   *
   * @param input The InputStream that is the source of the data
   * @param boundary The MIME boundary, optionally enclosed in quotes
   */

  public BoundaryInputStream(InputStream input, String boundary) throws IOException
  {
    // Store the arguments
    source = input;
    if(boundary.startsWith("\""))
      boundary = boundary.substring(1, boundary.length() - 1);

    this.boundary = ("--" + boundary).getBytes();
    int i = 0;


    // Seek for the boundary
    seekBoundary();
    reset();
  }

  /**
   * Read one character.
   *
   * @return The read character
   */

  public int read() throws IOException
  {
    // Have we hit the boundary yet?
    if(eof == true && bufferPos == boundaryPos)
      return -1;

    // No? Well return a character then
    int retVal = buffer[bufferPos++] & 0xFF;

    // Do we need to refill the buffer now? The last two bytes stay for the
    // next buffer, as they may be the CRLF that precedes a boundary
    if(!eof && bufferPos == buffer.length - 2)
    {
      // Yes, refill the buffer from the InputStream
      refillBuffer();
      bufferPos = 0;
    }

    // Return the character
    return retVal;
  }

  /**
   * Positions the stream at the start of the next part
   */

  public void reset() throws IOException
  {
    // Move the buffer position to the end of the currently detected boundary
    eof = false;
    bufferPos = boundaryPos + boundary.length + 4;

    // Check if we still have any useable data in the boundary
    boundaryPos = indexOfBoundary(bufferPos, buffer.length);
    eof = (boundaryPos != -1);

    // If necessary, skip back to the start of the buffer, which begins with the last two bytes of this one
    if(bufferPos >= buffer.length - 2)
    {
      bufferPos -= buffer.length - 2;
      refillBuffer();
    }
  }

  /**
   * Close resources associated with this stream.
   */

  public void close() throws IOException
  {
    // Free up resources
    buffer = null;
    boundary = null;

    // Close the InputStream
    source.close();
  }

  /**
   * Read from source stream until a boundary is encountered.
   */

  private void seekBoundary() throws IOException
  {
    // Continue reading until the boundary is found
    while(boundaryPos == -1)
    {
      // Try it on the current buffer
      int count = source.readNBytes(buffer, 0, buffer.length);
      if(count == 0)
        throw new IOException("MIME boundary not found");
      boundaryPos = indexOfBoundary(0, count);
    }
  }

  /**
   * Refill the buffer and seek for the boundary
   */

  private void refillBuffer() throws IOException
  {
    // Keep the last two bytes, then fill the buffer as far as the source allows
    System.arraycopy(buffer, buffer.length - 2, buffer, 0, 2);
    int count = 2 + source.readNBytes(buffer, 2, buffer.length - 2);

    // Try to detect the boundary; end of stream ends the data as well
    boundaryPos = indexOfBoundary(2, count);
    if(boundaryPos == -1 && count < buffer.length)
      boundaryPos = count;
    eof = (boundaryPos != -1);
  }

  /**
   * Look for the boundary in a portion of the current buffer.
   *
   * @param start The offset into the current buffer from when seeking must start
   * @param end   The index to the end of the portion of the buffer to examine
   * @return the position two bytes before the boundary (the preceding CRLF), or -1 if not found
   */

  private int indexOfBoundary(int start, int end) throws IOException
  {
    // Look for the first byte of the boundary
    int boundaryStart = -1;
    for(int i = start; i < end; i++)
    {
      // Test if this is the start of the boundary
      if(buffer[i] == boundary[0])
      {
        // The first char matches, check if the entire rest of the boundary matches
        if(matchesBoundaryAt(i))
        {
          // Found it!
          boundaryStart = i - 2;
          break;
        }
      }
    }

    // Return the found boundary start
    return boundaryStart;
  }

  /**
   * Check if the boundary matches at a certain index inside the buffer.
   *
   * @param index The index in the buffer to to do the check
   * @return true if the boundary matched
   */

  private boolean matchesBoundaryAt(int index) throws IOException
  {
    // There is a chance that the current buffer will contain all the text
    // between the current index and the end of the buffer. However, if
    // our line start starts too close to the end of the buffer, we need to
    // read past the end.
    boolean match = true;
    ByteArray temp = new ByteArray(buffer);
    for(int i = 0; i < boundary.length; i++)
    {
      int chk = index + i;
      if(chk < buffer.length)
        match &= (buffer[chk] == boundary[i]);
      else
      {
        // So we're past the end of the buffer. Read in the next
        // byte from the input stream and append it to the currenty
        // buffer while we're doing this
        int next = source.read();
        match &= (next == boundary[i]);
        temp.append((byte)next);
      }

      // Did the char match?
      if(match == false) break;
    }

    buffer = temp.getBytes();
    return match;
  }
}
