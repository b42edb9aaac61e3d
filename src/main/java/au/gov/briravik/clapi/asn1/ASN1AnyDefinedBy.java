package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * This class defines the ASN.1 type "ANY DEFINED BY xxxx" type referred
 * to as ANY_DEFINED_BY.  This class is a subclass of {@link ASN1Wrapper}.
 * The wrapped ASN.1 object is defined by a mapping. To use this class, you
 * must specify the element of the parent that determines which nested
 * ASN.1 object is used.
 */
public class ASN1AnyDefinedBy extends ASN1Wrapper implements Observer
{
    /**
     * Consulted on every update to build the new wrapped object.
     */
    private ASN1AnyDefinedByMapping mapping;

	public ASN1AnyDefinedBy(ASN1Constructed parent, String definedBy, ASN1AnyDefinedByMapping mapping)
	{
		// No wrapped object until the definedBy element changes or setWrapped is called.
		this(parent, definedBy, mapping, null);
	}

    /**
     * Constructs a nested ASN1AnyDefinedBy.
     * <p>
     * This object observes the definedBy element of the parent.  When that
     * element changes, the "update" method is called on this object and the
     * wrapped object is replaced with a new instance from the mapping.
     * 
     * @param parent
     *            the ASN.1 sequence that declares this inner object.
     *            
     * @param definedBy
     *            the name of the element in the parent that defines the ANY type.
     *            
     * @param mapping the mapping of ANY or ANY DEFINED BY types to definedBy values.
     * 
     * @param wrapped the initial wrapped object, may be null.
     * 
     * @throws IllegalArgumentException if the parent, definedBy or mapping is null.
     * @throws IllegalArgumentException if the definedBy object cannot be found in the parent.
     * @throws IllegalStateException if the definedBy object is not an instance of ASN1Object.
     */
    public ASN1AnyDefinedBy(ASN1Constructed parent, String definedBy, ASN1AnyDefinedByMapping mapping,
    		ASN1TaggedObject wrapped)
    {
        if (parent == null)
            throw new IllegalArgumentException("ASN1AnyDefinedBy(ASN1ConstructedOrdered, String, ASN1AnyDefinedByMapping, ASN1IsATaggedInterface) - The parent argument is null.");
    	
        if (definedBy == null)
            throw new IllegalArgumentException("ASN1AnyDefinedBy(ASN1ConstructedOrdered, String, ASN1AnyDefinedByMapping, ASN1IsATaggedInterface) - The definedBy argument is null.");

        if (mapping == null)
            throw new IllegalArgumentException("ASN1AnyDefinedBy(ASN1ConstructedOrdered, String, ASN1AnyDefinedByMapping, ASN1IsATaggedInterface) - The mapping argument is null.");

        ASN1Interface definedByObject;
        
        try
		{
        	// Any exception from the lookup is reported like a missing component, and the original
        	// cause is not kept.
        	definedByObject = parent.getComponent(definedBy);
		} 
        catch (Exception e)
		{
			throw new IllegalArgumentException("ASN1AnyDefinedBy(ASN1ConstructedOrdered, String, ASN1AnyDefinedByMapping, ASN1IsATaggedInterface) - The definedBy cannot be found in parent.");
		}
        
        if (definedByObject == null)
        	throw new IllegalArgumentException("ASN1AnyDefinedBy(ASN1ConstructedOrdered, String, ASN1AnyDefinedByMapping, ASN1IsATaggedInterface) - The definedBy cannot be found in parent.");
        
        // Only an ASN1Object can be observed; registering here makes its setChanged and
        // notifyObservers call update on this instance.
        if (!(definedByObject instanceof ASN1Object))	
        	throw new IllegalStateException("ASN1AnyDefinedBy(ASN1ConstructedOrdered, String, ASN1AnyDefinedByMapping, ASN1IsATaggedInterface) - The definedBy must be an ASN1Object.");
        
        ((ASN1Object)definedByObject).addObserver(this);

        this.mapping = mapping;

        // May be null here, unlike setWrapped, which rejects null.
        this.wrapped = wrapped;
    }

    /**
     * Sets the inner object based on the value in the definedByObject.
     * This method is called when the definedBy object is set to a new value.
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     * 
     * @throws IllegalArgumentException if the definedByValue is null.
     */
	public final void update(Observable o, Object definedByValue)
	{
    	// The argument is whatever the observed element passes to notifyObservers, for example the
    	// new Oid from ASN1ObjectIdentifier.setOid.
    	if (definedByValue == null)
    		throw new IllegalArgumentException("ASN1AnyDefinedBy.update(Observable, Object) - The argument is null.");
    		
    	try
		{
    		// Replaces any previous wrapped object and its content with a fresh instance; an
    		// unmapped value yields an empty ASN1Any.
    		wrapped = mapping.getInstanceOf(definedByValue);

    		// setChanged must come first or Observable sends nothing; observers of this object
    		// receive the new wrapped instance, so definedBy dependencies can chain.
    		setChanged();
    		notifyObservers(wrapped);
		} 
    	catch (InstantiationException e)
		{
			// Reflection failures are rethrown unchecked because Observer.update cannot declare
			// checked exceptions.
			throw new ASN1RuntimeException("ASN1AnyDefinedBy.update(Observable, Object)", e);
		} 
    	catch (IllegalAccessException e)
		{
			throw new ASN1RuntimeException("ASN1AnyDefinedBy.update(Observable, Object)", e);
		}
	}

	public final ASN1Interface getWrapped()
    {
        return wrapped;
    }

	public final void setWrapped(ASN1TaggedObject wrapped)
	{
    	if (wrapped == null)
    		throw new IllegalArgumentException("ASN1AnyDefinedby.setAnyDefinedBy(ASN1IsATaggedInterface) - The parameter is null.");

    	this.wrapped = wrapped;
	}

	/**
	 * <b>Note:</b> <i>This method compares the inner wrapped object.</i>
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
    public final boolean equals(Object other)
    {
    	if (other == null)
    		return false;

    	if (!(other instanceof ASN1AnyDefinedBy))
    		return false;

    	// Two instances that both have no wrapped object compare equal.
    	if (wrapped == null)
    		return (((ASN1AnyDefinedBy)other).getWrapped() == null);
    	else
    		return wrapped.equals(((ASN1AnyDefinedBy)other).getWrapped());
    }

	public final void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1AnyDefinedBy.accept(ASN1Visitor) - The ASN1Visitor is null.");

		visitor.visit(this);
	}
}
