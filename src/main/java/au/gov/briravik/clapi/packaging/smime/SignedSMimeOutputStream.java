package au.gov.briravik.clapi.packaging.smime;

import au.gov.briravik.clapi.packaging.SignedOutputStream;
import au.gov.briravik.clapi.packaging.cms.SignedCmsOutputStream;
import au.gov.briravik.clapi.packaging.cms.full.SigningParameters;
import au.gov.briravik.common.utils.base64.Base64OutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is an OutputStream that writes a PKCS#7 signed message in S/Mime format
 */

public class SignedSMimeOutputStream extends SignedOutputStream
{
  /**
   * Contains the signing stream
   */

  private SignedCmsOutputStream signingStream = null;

  /**
   * Constructor method.
   *
   * @param servant   The OutputStream that the MIME object should be written to
   * @param parms     The signing parameters.
   */

  public SignedSMimeOutputStream(OutputStream servant, SigningParameters parms) throws IOException
  {
    if(servant == null)
      throw new IllegalArgumentException("SignedSMimeOutputStream(OutputStream, SigningParameters) : OutputStream is null.");
    if(parms == null)
      throw new IllegalArgumentException("SignedSMimeOutputStream(OutputStream, SigningParameters) : SigningParameters is null.");
    // Non-repudiation signing is refused outright by this class.
    if(parms.isNonRepudiationIntended())
      throw new IllegalArgumentException("SignedSMimeOutputStream(OutputStream, SigningParameters) : This class may not be used to do NonRepudiation signing. Please use NonRepudiationSign instead.");

    // The headers go straight to servant, unencoded, before the Base64 chain is built, so they
    // precede the body.
    writeHeaders(servant, parms);

    // An already buffered stream is used as is to avoid a second buffer layer.
    OutputStream temp = (servant instanceof BufferedOutputStream
                         ? servant
                         : new BufferedOutputStream(servant));

    // Data flows from signing to Base64 to the buffered stream to servant. Only Base64 text
    // reaches servant after the headers.
    signingStream = new SignedCmsOutputStream(new Base64OutputStream(temp), parms);
  }

  /**
   * Write one byte.
   *
   * @param in the Byte to write
   */

  public void write(int in) throws IOException
  {
    signingStream.write(in);
  }

  /**
   * Write an array of bytes.
   *
   * @param in the array to write
   * @param offset the starting offset when writing bytes
   * @param length the number of bytes to write
   */

  public void write(byte[] in, int offset, int length) throws IOException
  {
    signingStream.write(in, offset, length);
  }

  /**
   * Close this OutputStream
   */

  public void close() throws IOException
  {
    // The Base64 and buffered streams are reached only through the signing stream, so this close
    // is what ends them.
    signingStream.close();
  }

  /**
   * "Cancels" the signature operation.
   */

  public void setCancelled()
  {
    signingStream.setCancelled();
  }

  /**
   * Write the S/MIME headers to the OutputStream
   *
   * @param servant The OutputStream to which to write this
   * @param parms   The signing parameters to use fro signing
   */

  private void writeHeaders(OutputStream servant, SigningParameters parms) throws IOException
  {
    String smimeType = "signed-data";
    String extension = ".p7s";
    // A detached signature always uses .p7s, even for certs-only output.
    if(parms.shouldSignatureBeDetached())
    {
      extension = ".p7s";
      smimeType = parms.shouldCreateCertificatesOnly() ? "certs-only" : "signed-data";
    }
    else if(parms.shouldCreateCertificatesOnly())
    {
      // An enveloped certs-only message uses .p7c.
      extension = ".p7c";
      smimeType = "certs-only";
    }
    else
    {
      // An enveloped message carrying signed data uses .p7m.
      extension = ".p7m";
      smimeType = "signed-data";
    }

    // Assemble the OutputStream headers
    StringBuffer h = new StringBuffer();
    // a detached signature is the application/pkcs7-signature part of a multipart/signed message
    String type = parms.shouldSignatureBeDetached() ? "application/pkcs7-signature" : "application/pkcs7-mime";
    h.append("Content-Type: "+type+"; smime-type="+smimeType+"; name=smime"+extension+"\r\n");
    h.append("Content-Transfer-Encoding: base64\r\n");
    h.append("Content-Disposition: attachment; filename=smime"+extension+"\r\n");
    // The empty line ends the header block. Everything after it is the Base64 body.
    h.append("\r\n");

    // getBytes uses the platform default charset. The header text is ASCII.
    servant.write(h.toString().getBytes());
  }
}
