package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.packaging.exceptions.PackagingException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
<au.gov.briravik.clapi.packaging.cms.full.SignatureOutputStream> class is used to implicitly digest any content
written to it into a signature, optionally passing the content on to a
chained sink output stream.
*/
 
public final class SignatureOutputStream extends OutputStream
{
   /** out */
   private OutputStream out = null;
   
   /** signature */
   private Signature signature = null;

   /**
   Default Constructor
   @param out Sink outputstream.
   @param signature Underlying signature
   */
   public SignatureOutputStream(OutputStream out, Signature signature)
   {
       // out may be null, then bytes only feed the signature. signature is not checked and must be
       // initialised before the first write.
       super();
       this.out = out;
       this.signature = signature;
   }

   /**
    Writes a byte to underlying signature engine and chained sink output stream.
    @throws IOException Thrown if an IO exception occurs.
    */
    public void write(int i) throws IOException
    {
        try
        {
            // The signature is updated before forwarding, so a failing sink still leaves the byte
            // counted in the signature.
            signature.update((byte)i);

            if (out != null)
            {
                out.write(i);
            }
        }
        catch (SignatureException gsx)
        {
            // Signature engine errors, such as an uninitialised engine, are rethrown as
            // PackagingException.
            throw new PackagingException("SignatureOutputStream.write() : "+gsx.getMessage(), gsx);
        }
    }

    /**
    Writes a byte[] to underlying signature engine and chained sink output stream.
    @throws IOException Thrown if an IO exception occurs.
    */
    public void write(byte[] b, int offset, int len) throws IOException
    {
        try
        {
            signature.update(b, offset, len);

            if (out != null)
            {
                out.write(b, offset, len);
            }
        }
        catch (SignatureException gsx)
        {
            throw new PackagingException("SignatureOutputStream.write() : "+gsx.getMessage(), gsx);
        }
    }

    /**
    Flushes.
    @throws IOException Thrown if an IO exception occurs.
    */
    public void flush() throws IOException
    {
        // Only the sink is flushed; the signature has nothing to flush.
        if (out != null)
        {
            out.flush();
        }
    }
}
