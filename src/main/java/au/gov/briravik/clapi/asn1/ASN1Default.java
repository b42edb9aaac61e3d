package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Wraps an element whose primitive is an INTEGER or a BOOLEAN, together with the default value for
 * it.
 */
public class ASN1Default extends ASN1Wrapper
{
    /**
     * Holds a BigInteger or a Boolean, matching the type of the wrapped primitive; the casts in
     * setDefaultValue and hasDefaultValue rely on this pairing.
     */
    private Object defaultValue;

    /**
     * Construct an instance of <code>ASN1Default</code> with the wrapped 
     * ASN1TaggedObject.<p>
     * <b>Note:</b> <i>The defaultValue must be an instance of <code>BigInteger</code>.</i>
     * 
     * @param object
     * @param defaultValue
     * 
     * @throws IllegalArgumentException if <code>object</code> is null.
     * @throws IllegalArgumentException if defaultValue is null.
     * @throws IllegalArgumentException if the primitive returned by 
     * 		   {@link ASN1Interface#getPrimitive()} of <code>object</code> is not an <code>Asn1Integer</code>.
     */
    public ASN1Default(ASN1TaggedObject object, BigInteger defaultValue)
    {
    	// Java requires the super call first, so the object is stored before the checks below run.
    	super(object);
    	
    	if (object == null)
    		throw new IllegalArgumentException("ASN1Default(ASN1IsATaggedInterface, BigInteger) - The defaultObject is null.");
    	
    	if (defaultValue == null)
    		throw new IllegalArgumentException("ASN1Default(ASN1IsATaggedInterface, BigInteger) - The defaultValue is null.");
    	
    	// Pairs a BigInteger default with an Asn1Integer primitive; the Boolean constructor
    	// enforces the matching pair for ASN1Boolean.
    	if (!(object.getPrimitive() instanceof Asn1Integer))
    		throw new IllegalArgumentException("ASN1Default(ASN1IsATaggedInterface, BigInteger) - The defaultObject.getPrimitive() "+
            	"is not an instanceof ASN1Integer.");

        this.defaultValue = defaultValue;
    }

    /**
     * Construct an instance of <code>ASN1Default</code> with the wrapped 
     * ASN1TaggedObject. <p>
     * <b>Note:</b> <i>The defaultValue must be an instance of <code>Boolean</code>.</i>
     * 
     * @param object
     * @param defaultValue
     * 
     * @throws IllegalArgumentException if <code>object</code> is null.
     * @throws IllegalArgumentException if <code>defaultValue</code> is null.
     * @throws IllegalArgumentException if the primitive returned by 
     *         {@link ASN1Interface#getPrimitive()} of <code>object</code> is not an <code>ASN1Boolean</code>.
     */
    public ASN1Default(ASN1TaggedObject object, Boolean defaultValue)
    {
    	super(object);
    	
    	if (object == null)
    		throw new IllegalArgumentException("ASN1Default(ASN1IsATaggedInterface, Boolean) - The defaultObject is null.");
    	
    	if (defaultValue == null)
    		throw new IllegalArgumentException("ASN1Default(ASN1IsATaggedInterface, Boolean) - The defaultValue is null.");
    	
        if (!(object.getPrimitive() instanceof ASN1Boolean))
            throw new IllegalArgumentException("ASN1Default(ASN1IsATaggedInterface, Boolean) - The defaultObject.getRoot() "+
            	"is not an instanceof ASN1Boolean.");

     	this.defaultValue = defaultValue;
    }

    /**
     * Returns the wrapped object.
     * 
     * @return the wrapped object.
     */
    public final ASN1Interface getWrapped()
    {
    	return this.wrapped;
    }

    /**
     * This method assigns the value of this ASN1Default to the default value.
     */
    public final void setDefaultValue()
    {
    	// Writes the default into the wrapped primitive itself, overwriting any value it held.
    	final ASN1Interface root = this.wrapped.getPrimitive();
    	
    	if (root instanceof Asn1Integer)
    		((Asn1Integer)root).setValue((BigInteger) defaultValue);
    	else if (root instanceof ASN1Boolean)
    		((ASN1Boolean)root).setValue((Boolean) defaultValue);
    	else
    		// But this should have been checked in the constructor..
    		throw new IllegalStateException("ASN1Default.setDefaultValue() - The default object " +
    				"is not an ASN1Integer, nor is it an ASN1Boolean.");
    }
    
    /**
     * This method returns the <code>boolean</code> value <i>true</i> if the
     * defaultObject contains the default value.
     */
    public final boolean hasDefaultValue()
    {
    	final ASN1Interface root = this.wrapped.getPrimitive();
    	
    	if (root instanceof Asn1Integer)
    		return ((Asn1Integer)root).value.equals(defaultValue);

    	else if (root instanceof ASN1Boolean)
    		return ((ASN1Boolean)root).value == ((Boolean)defaultValue).booleanValue();
    	
    	else
    		// But this should have been checked in the constructor..
    		throw new IllegalStateException("ASN1Default.hasDefaultValue() - The default object " +
    				"is not an ASN1Integer, nor is it an ASN1Boolean.");
    }
    
	/**
	 * <b>Note:</b> <i>This method compares the inner defaultObect.</i>
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
    public final boolean equals(Object other)
    {
    	if (other == null)
    		return false;

    	if (!(other instanceof ASN1Default))
    		return false;

    	// The default values are not compared; wrappers of equal objects with different defaults
    	// are equal.
    	return wrapped.equals(((ASN1Default)other).getWrapped());
    }

	public final void accept(ASN1Visitor visitor) throws IOException, CoderException
	{
		if (visitor == null)
			throw new IllegalArgumentException("ASN1Default.accept(ASN1Visitor) - The ASN1Visitor is null.");

		visitor.visit(this);
	}
}
