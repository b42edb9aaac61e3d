/*
 * Base class for writing ASN.1 objects to an OutputStream as an output visitor; subclasses
 * implement writeObject and write through the shared out field.
 */
package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.utils.RecordingOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ASN1OutputStream extends OutputStream implements ASN1OutputVisitor
{
    protected OutputStream out;

    protected ASN1OutputStream(OutputStream out)
    {
    	if (out == null)
    		throw new IllegalArgumentException("ASN1OutputStream(OutputStream) - The argument is null.");

    	// A RecordingOutputStream is kept as given; any other stream that is not already buffered
    	// is wrapped in a 10240-byte BufferedOutputStream, so written bytes may stay buffered
    	// until flushed.
    	if (out instanceof RecordingOutputStream)
    		this.out = out;
    	else
    		this.out = out instanceof BufferedOutputStream ? out : new BufferedOutputStream(out, 10240);
    }

    public abstract void writeObject(ASN1Element obj) throws IOException, CoderException;
}
