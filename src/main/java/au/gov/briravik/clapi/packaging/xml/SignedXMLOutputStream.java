package au.gov.briravik.clapi.packaging.xml;

import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.UserCancelledSignatureException;
import au.gov.briravik.clapi.packaging.SignedOutputStream;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignature;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.UserCancelledIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers everything written in memory. At close, an enveloped XML signature over it is built and
 * written to the target.
 */
public class SignedXMLOutputStream extends SignedOutputStream
{
  /**
   * Contains the stream to write to
   */

  private OutputStream out;

  /**
   * Holds the bytes that are being written to the stream that must be signed
   */

  private ByteArrayOutputStream bytes;

  /**
   * Contains the certificate to use for signing
   */

  private CsiCertificate certificate;

  /**
   * Contains the non-repudiation flag
   */

  private boolean nonRepudiation;

  /**
   * Creates a new SignedXMLOutputStream with a predetermined CsiCertificate. This constructor is a convenience
   * constructor for when signing a file using a CsiCertificate which can be determined in advance.
   * @param target The OutputStream that the signed data must be written to.
   * @param certificate The CsiCertificate that must be used to sign the file with.
   * @param nonRepudiation If true the signature will be created with the non-repudiation flag set.
   */

  public SignedXMLOutputStream(OutputStream target, CsiCertificate certificate, boolean nonRepudiation)
  {
    // Check the arguments
    if(target == null)
      throw new IllegalArgumentException("SignedXMLOutputStream(OutputStream, CsiCertificate, boolean) - The supplied OutputStream is null.");
    // The certificate is required and checked up front, so close cannot fail on it later.
    if(certificate == null)
      throw new IllegalArgumentException("SignedXMLOutputStream(OutputStream, CsiCertificate, boolean) - The supplied CsiCertificate is null.");
    // Non-repudiation needs a certificate that supports it. Authentication signing is required in
    // every case, including when non-repudiation is requested.
    if((nonRepudiation == true) && (certificate.canDoNonRepudiationSigning() == false))
      throw new IllegalArgumentException("SignedXMLOutputStream(OutputStream, CsiCertificate, boolean) - The supplied CsiCertificate cannot sign for non repudiation.");
    if(certificate.canDoAuthenticationSigning() == false)
      throw new IllegalArgumentException("SignedXMLOutputStream(OutputStream, CsiCertificate, boolean) - The supplied CsiCertificate cannot sign for authentication.");

    // Set all values
    this.out = target;
    this.certificate = certificate;
    // The whole payload stays in memory until close.
    this.bytes = new ByteArrayOutputStream();
    this.nonRepudiation = nonRepudiation;
  }

  /**
   * Writes an unsigned byte to the OutputStream. The byte is appended to the buffer of bytes that is signed and will be written to the signed
   * XML structure on the underlying OutputStream when close() is called.
   */

  public void write(int b) throws IOException
  {
    // Is this stream still open?
    if(bytes == null)
      throw new IOException("SignedXMLOutputStream.write(int) - The OutputStream has been closed !");

    // Write the byte
    bytes.write(b);
  }

  /**
   * Closes this OutputStream. The buffered data is signed and the signed XML structure is written to the
   * underlying OutputStream, so close() must be called explicitly.
   */

  public void close() throws IOException
  {
    // Is this stream still open?
    if(bytes == null)
      throw new IOException("SignedXMLOutputStream.close() - The OutputStream is already closed !");

    // Create the signature element and write it to the output
    try
    {
      // If anything below throws, bytes stays set and the stream still counts as open.
      XMLElement signature;
      try
      {
        // The signature covers the full buffered payload and is built with the name
        // "CSISignature".
        signature = XMLSignature.buildEnveloped(new ByteArray(bytes.toByteArray()), certificate, nonRepudiation, "CSISignature");
      }
      catch(UserCancelledSignatureException e)
      {
        // A user cancellation is rethrown as an IOException subtype, matching the close()
        // signature, and the original exception is kept.
        throw new UserCancelledIOException(e.getMessage(), e);
      }
      // The whole owner document is written in canonical form. out is not closed here.
      XMLSerializer.serialize(signature.getOwnerDocument(), out);
    }
    catch(XMLException e)
    {
      // Only the exception text is kept in the message; the exception is not attached as the
      // cause.
      throw new IOException("SignedXMLOutputStream.close() - " + e.toString());
    }

    // Clear out the bytes
    bytes = null;
  }

  /**
   * "Cancels" the stream.
   */

  public void setCancelled()
  {
    // Nothing to do
  }
}
