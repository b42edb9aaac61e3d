package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.crypto.symmetriccipher.AsymmetricWrapCipher;
import au.gov.briravik.common.ByteArray;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Passes the source bytes through the cipher, buffering input until whole blocks are ready and
 * output until the caller asks for it.
 */
class CsiCipherInputStream extends InputStream
{
    /** source stream*/
    private InputStream source = null;
    
    /** cipher that processes the source data*/
    private AsymmetricWrapCipher cipher = null;
    
    /** cipher block size */
    private int blockSize = 0;
    
    /** pending input*/
    private ByteArray pendingInput = new ByteArray();
    
    /** pending output*/
    private ByteArray pendingOutput = new ByteArray();


    /** true once the cipher has been finalised */
    private boolean outputFinished = false;
    
    /** true once the source stream is exhausted*/
    private boolean inputFinished = false;
    
    /** quick constructor */
    public CsiCipherInputStream(InputStream in, AsymmetricWrapCipher csiCipher)
    {
        if (in == null)
        {
            throw new IllegalArgumentException("CsiCipherInputStream(InputStream,CipherWrapper) : InputStream is null.");
        }

        if (csiCipher == null)
        {
            throw new IllegalArgumentException("CsiCipherInputStream(InputStream,CipherWrapper) : CipherWrapper is null.");
        }

        source = in;
        cipher = csiCipher;
        // Read once here; read() needs it to be positive, because a zero block size makes the
        // modulo there throw ArithmeticException.
        blockSize = cipher.getBlockSize();
    }
    
    /**
     * Closes only the source; output still buffered here is discarded.
     */
    public void close() throws IOException
    {
        source.close();
    }
    
    public int read() throws IOException
    {
        byte[] buf = new byte[1];
        
        int ret = read(buf);
        
        // Masks to 0..255 so a data byte of 0xFF is not confused with the -1 end-of-stream marker.
        return (ret == -1) ? ret : (buf[0] & 0xFF);
    }
    
    
    public int read(byte[] buf) throws IOException
    {
        return read(buf, 0, buf.length);
    }
    
    
    public int read(byte b[], int off, int maxBytesWanted) throws IOException
    {
        int inputBytesReadThisTime = 0;
        
        // Pulls source data until at least 1024 bytes arrived in this call or the source ends; one
        // source read can overshoot, e.g. 1000 then 1024 gives 2024.
        while  (inputFinished == false && inputBytesReadThisTime < 1024)
        {
            byte[] buf = new byte[1024];
            
            int read = source.read(buf);
            
            if  (read == -1)
            {
                inputFinished = true; //cipher is finalised below
            }
            else
            {
                pendingInput.append(buf, 0, read);
                inputBytesReadThisTime += read;
            }
        }
        
        // Strictly more buffered than wanted: serve it without touching the cipher. An exactly
        // equal amount falls through and is served below.
        if  (pendingOutput.length() > maxBytesWanted)
        {
            
            //the minimum is maxBytesWanted, but we may have more in reserve. Read what we need from the
            //pending Output.
            byte[] chunk = pendingOutput.subbytes(0, maxBytesWanted).getBytes();
            
            //keep the balance
            pendingOutput = pendingOutput.subbytes(maxBytesWanted);
            
            //write to output buffer
            System.arraycopy(chunk, 0, b, off, maxBytesWanted);
                    
            return maxBytesWanted; //no more processing required.
        }
        else if (outputFinished)
        {
            //we must not have enough - take all we can.
            int howMuchToTakeThisTime = Math.min(pendingOutput.length(), maxBytesWanted);
            
            if  (howMuchToTakeThisTime == 0)
            {
                //there's simply no more left.
                return -1;
                
            }
            
            byte[] chunk = pendingOutput.subbytes(0, howMuchToTakeThisTime).getBytes();
            
            pendingOutput = pendingOutput.subbytes(howMuchToTakeThisTime);
            
            System.arraycopy(chunk, 0, b, off, howMuchToTakeThisTime);
                    
            return howMuchToTakeThisTime;
        }
        
        else if (outputFinished == false)
        {
            // between the limit of pendingInput.length what is a modulo of
            // cipherBlockSize - this is how much we'll process.
           
            try
            {
                // Example with blockSize 16 and 50 bytes pending: remainder 2, readLength 48; the
                // 2 leftover bytes stay in pendingInput.
                int available = pendingInput.length();
                int remainder = available % blockSize;
                int readLength = Math.min(available, available - remainder);  //largest whole number of blocks
                
                byte[] inputChunk = pendingInput.subbytes(0, readLength).getBytes();
                
                pendingInput = pendingInput.subbytes(readLength);
                
                
                // decrypt or encrypt now!      
                if  (readLength > 0)
                {
                    
                    pendingOutput.append(cipher.update(inputChunk));
                }
                
                
                // doFinal runs only once, because outputFinished keeps this branch from running
                // again.
                if  (inputFinished)
                {
                    // take whatever is left.
                    byte[] outputChunk = cipher.doFinal();
                    
                    pendingOutput.append(outputChunk);
                    
                    outputFinished = true;
                }
            }
            catch (IllegalStateException isx)
            {
                // Cipher failures surface as IOException carrying only the message.
                throw new IOException("CsiCipherInputStream.read(byte[],int,int) : "+isx.getMessage());
            }
            catch (IllegalBlockSizeException ibsx)
            {
                throw new IOException("CsiCipherInputStream.read(byte[],int,int) : "+ibsx.getMessage());
            }
            catch (BadPaddingException bp)
            {
                throw new IOException("CsiCipherInputStream.read(byte[],int,int) : "+bp.getMessage());
            }
        
        }
        
        //system will only get to this point if there aren't enough available bytes to process.
        // if there are amounts available less than maxBytesWanted, they (should) be flushed.
        
        //we must not have enough - take all we can.
        int howMuchToTakeThisTimeIII = Math.min(maxBytesWanted, pendingOutput.length());
        
        // Stays 0 when nothing is buffered but the cipher is not finalised yet, so such a call
        // returns 0 rather than -1.
        int returnReadLength = 0;
        byte[] returnChunk = null;
        
        if  (howMuchToTakeThisTimeIII > 0)
        {
            returnChunk = pendingOutput.subbytes(0, howMuchToTakeThisTimeIII).getBytes();
            
            pendingOutput = pendingOutput.subbytes(howMuchToTakeThisTimeIII);
            
            System.arraycopy(returnChunk, 0, b, off, howMuchToTakeThisTimeIII);
            
            returnReadLength = howMuchToTakeThisTimeIII;
                    
        }
        else
        {
            if (outputFinished)
            {
                returnReadLength =  -1;
            }
        }
        
        return returnReadLength;                    
    }
    
}
