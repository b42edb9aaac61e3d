package au.gov.briravik.clapi.packaging.smime;

import au.gov.briravik.clapi.packaging.CancellableStream;
import au.gov.briravik.clapi.packaging.SignedOutputStream;
import au.gov.briravik.clapi.packaging.cms.full.SigningParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class takes a main OutputStream and writes data to this stream, while at
 * the same time feeding the same data to a signing stream whose output can later
 * be written to the main stream as a separate part.
 */

class SignedMimeWriter extends OutputStream implements CancellableStream
{
  /**
   * The main OutputStream.
   */

  private OutputStream out = null;

  /**
   * Contains a reference to the OutputStream that performs the signing
   */

  private SignedOutputStream signedOutput = null;

  /**
   * Contains a reference to the buffer that the SignedOutputStream writes to
   */

  private ByteArrayOutputStream signedBuffer = null;

  /**
   * Constructor
   *
   * @param servant   The OutputStream to write the signed data to
   * @param parms     The signing parameters
   */

  public SignedMimeWriter(OutputStream servant, SigningParameters parms) throws IOException
  {
    out = servant;
    signedBuffer = new ByteArrayOutputStream();
    // The signing output is collected in memory so the signature can be written as a later part,
    // after the content.
    signedOutput = new SignedSMimeOutputStream(signedBuffer, parms);
  }

  /**
   * Write one byte.
   *
   * @param arg the Byte to write
   */

  public void write(int arg) throws IOException
  {
    // Write to the output
    out.write(arg);

    // Write to the SignedOutputStream
    signedOutput.write(arg);
  }

  /**
   * Write an array of bytes.
   *
   * @param buf the array to write
   * @param off the starting offset when writing bytes
   * @param len the number of bytes to write
   */

  public void write(byte[] buf, int off, int len) throws IOException
  {
    // Write to the output
    out.write(buf, off, len);

    // Write to the SignedOutputStream
    signedOutput.write(buf, off, len);
  }

  /**
   * Close this OutputStream
   */

  public void close() throws IOException
  {
    // Only the main stream is closed here. finishSignedPart must run first, or the signature part
    // is never written.
    out.flush();
    out.close();
  }

  /**
   * Writes a MIME boundary to the output
   *
   * @param boundary - The boundary to write, without the leading "--"
   */

  public void writeBoundary(String boundary) throws IOException
  {
    // The delimiter has to begin on its own line, hence the leading CRLF. The trailing CRLF ends
    // the delimiter line.
    out.write("\r\n--".getBytes());
    out.write(boundary.getBytes());
    out.write("\r\n".getBytes());
  }

  /**
   * Finish off the signed part
   */

  public void finishSignedPart() throws IOException
  {
    // Close the signed OutputStream
    signedOutput.flush();
    // The signature is complete only once the signing stream is closed. The buffer is read only
    // after that.
    signedOutput.close();

    // Write the data to the signed part
    out.write(signedBuffer.toByteArray());
    // The signature bytes are flushed so they reach the output before any closing boundary.
    out.flush();
  }

  /**
   * "Cancels" the signing operation.
   */

  public void setCancelled()
  {
    // Only the signing side is told; bytes already written to the main stream stay there.
    signedOutput.setCancelled();
  }
}
