package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.utils.RecordingInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for reading ASN.1 data structures from an
 * <code>InputStream</code>.
 * 
 * <p>
 * The given <code>InputStream</code> is wrapped in a
 * <code>java.io.BufferedInputStream</code> unless it already is one
 * or is a <code>RecordingInputStream</code>.
 */
public abstract class ASN1InputStream extends InputStream implements ASN1InputVisitor
{

    /**
     * The underlying <code>InputStream</code> to read from.
     */
    protected InputStream in;
    
    /**
     * Starts at 0 for each stream instance.
     */
    public int bytesRead;

    /**
     * Creates a <code>ASN1InputStream</code> instance to read data bytes
     * from the specified <code>InputStream</code>.
     * 
     * @param in
     *            The <code>InputStream</code> to read from.
     */
    protected ASN1InputStream(InputStream in)
    {
    	if (in == null)
    		throw new IllegalArgumentException("ASN1InputStream(InputStream) - The argument is null.");

    	// A RecordingInputStream is used as given. Other streams get a 10240-byte buffer unless
    	// they are already buffered, so there is never a second buffer layer.
    	if (in instanceof RecordingInputStream)
    		this.in = in;
    	else
    		this.in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in, 10240);

    	this.bytesRead = 0;
    }

    /**
     * Reads the encoding of the given ASN.1 object from the stream.
     * 
     * @param element the ASN.1 object to read data into.
     * 
     * @exception CoderException
     *              if any validation exception occurs.
     * @exception IOException
     *              if an I/O exception occurs.
     */
    public abstract void decodeFully(ASN1Element element) throws IOException, CoderException;
    
    public abstract void decodeWrappedFully(ASN1Wrapper wrapper) throws IOException, CoderException;
    public abstract ASN1Interface getComponent(ASN1Constructed constructed, int index) throws IOException, CoderException;
    public abstract ASN1Interface nextComponent(ConstructedOf constructedOf, int index, boolean add) throws IOException, CoderException;

}
