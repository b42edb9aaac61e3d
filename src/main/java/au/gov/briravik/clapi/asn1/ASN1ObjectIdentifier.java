package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;

import java.io.IOException;

/**
 * This a class implementation of the ASN.1 type OBJECT IDENTIFIER.
 */
public class ASN1ObjectIdentifier extends ASN1Primitive
{
    /**
     * Assigning this field directly skips the observer notification that setOid performs.
     */
    public Oid oid;

    /**
     * Constructs an <code>ASN1ObjectIdentifier</code> with the empty Oid.
     */
	public ASN1ObjectIdentifier()
	{
		super(Asn1Tag.OBJECT_IDENTIFIER);

		// This also notifies, but no observer can be registered yet at this point.
		setOid(Oids.emptyOID);
	}
	
    /**
     * Constructs an instance of an <code>ASN1ObjectIdentifier</code> with an 
     * initial Oid value.
     * 
     * @throws IllegalArgumentException if the Oid is null.
     */
	public ASN1ObjectIdentifier(Oid oid)
	{
		super(Asn1Tag.OBJECT_IDENTIFIER);

		if (oid == null)
			throw new IllegalArgumentException("ASN1ObjectIdentifier(Oid) - The supplied oid is null.");
		
		setOid(oid);
	}

    /**
     * Assigns the given Oid as this ASN1ObjectIdentifier's value and notifies
     * the observers.
     * 
     * @param oid
     * 
     * @throws IllegalArgumentException if the Oid parameter is null.
     */
    public final void setOid(Oid oid)
    {
    	if (oid == null)
    		throw new IllegalArgumentException("ASN1ObjectIdentifier.setValue(Oid) - The Oid is null.");

        this.oid = oid;

		// setChanged must precede notifyObservers. Observers such as ASN1AnyDefinedBy receive the
		// new Oid and rebuild their wrapped object from it.
		setChanged();
		notifyObservers(oid);
    }
    
    public final int[] toIntArray()
    {
        return oid.toIntArray();
    }

    public final String toString()
    {
        return oid.getValue();
    }

    /**
     * This performs a value-equals based check (when compared to another 
     * ASN1ObjectIdentifier).  For equality matching on references, use ==.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object other)
    {
    	if (other == null)
    		return false;
    	
    	if (!(other instanceof ASN1ObjectIdentifier))
    		return false;

    	return this.oid.equals(((ASN1ObjectIdentifier)other).oid);
    }

    public final void accept(ASN1Visitor visitor) throws IOException, CoderException
    {
    	if (visitor == null)
    		throw new IllegalArgumentException("ASN1ObjectIdentifier.accept(ASN1Visitor) - The ASN1Visitor is null.");

    	visitor.visit(this);
    }

}
