package au.gov.briravik.clapi.packaging.xml;

import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.SignedInputStream;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignature;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;
import au.gov.briravik.clapi.packaging.xml.signature.properties.CSIAttributes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class SignedXMLInputStream extends SignedInputStream
{
  /**
   * Contains the stream that returns the signed data
   */

  private InputStream data = null;

  /**
   * The XMLSignature that verifies the data
   */

  private XMLSignature signature = null;

  /**
   * Constructs a new SignedXMLInputStream.
   * @param in The InputStream from which the signature and signed data are read.
   */

  public SignedXMLInputStream(InputStream in) throws XMLSignatureException
  {
    // Check the arguments
    if(in == null)
      throw new IllegalArgumentException("SignedXMLInputStream(InputStream) - The supplied InputStream is null.");

    // Instantiate the XMLSignature
    signature = XMLSignature.getInstance(in);
    data = signature.getTransformedReferenceStream(0);
  }

  /**
   * Returns the next byte of data from the InputStream. If all the data from the stream
   * has been returned -1 is returned.
   */

  public int read() throws IOException
  {
    // Check if this InputStream hasn't been closed
    if(data == null)
      throw new IOException("SignedXMLInputStream.read() - This InputStream has been closed !");

    // Return the byte
    return data.read();
  }

  /**
   * Closes this InputStream and frees up any resources associated with it. It is still possible
   * to retrieve the misc and signature values.
   */

  public void close() throws IOException
  {
    data = null;
  }

  /**
   * Returns a CertificateCollection containing all the certificates found in the stream.
   *
   * @return A CertificateCollection collection listing the Certificates found in the stream or null if they could not be read.
   */

  public CertificateCollection getCertificates()
  {
    try
    {
      return signature.getKeyInfo().getCertificates();
    }
    catch (XMLSignatureException e)
    {
      return null;
    }
  }

  /**
   * Verify the signature on the stream
   *
   * @param certificates - The CertificateCollection to check the signature against
   * @return The matching certificate or null if the signature didn't match
   */

  public CsiCertificate verify(CertificateCollection certificates) throws IOException
  {
    // Check arguments
    if(certificates == null)
      throw new IllegalArgumentException("SignedXMLInputStream.verify(CertificateCollection) - The supplied CertificateCollection is null.");
    if(certificates.isEmpty())
      throw new IllegalArgumentException("SignedXMLInputStream.verify(CertificateCollection) - The supplied CertificateCollection is empty.");

    // Verify the signature against each certificate in turn
    try
    {
      for(int i = 0; i < certificates.size(); i++)
      {
        if(signature.verify(certificates.getCertificate(i).getPublicKey(), null).isValid())
          return certificates.getCertificate(i);
      }
      return null;
    }
    catch(XMLSignatureException e)
    {
      throw new IOException("SignedXMLInputStream.verify(CertificateCollection) - " + e.toString());
    }
  }

  /**
   * "Cancels" the InputStream.
   */

  public void setCancelled()
  {
    // Nothing to do
  }

  /**
   * Returns true if the certificate is non-repudiation signed
   *
   * @param certificate - The certificate used to sign this file
   * @return true if the certificate is non-repudiation signed
   */

  public boolean isNonRepudiationSigned(CsiCertificate certificate)
  {
    try
    {
      CSIAttributes attr = signature.getCSIAttributes();
      return (attr != null)
             ? attr.isNonRepudiationSigning()
             : false;
    }
    catch (XMLSignatureException e)
    {
      return false;
    }
  }

  /**
   * Returns the signing time for this signature
   * @return The signing time
   */

  public Date getSigningTime() throws XMLSignatureException
  {
    return signature.getSigningTime().getTime();
  }
}
