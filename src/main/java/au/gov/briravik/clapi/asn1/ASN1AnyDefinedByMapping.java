package au.gov.briravik.clapi.asn1;

import java.util.Hashtable;

/**
 * A mapping of definedBy values to the ASN.1 object types.
 */
public final class ASN1AnyDefinedByMapping
{
	/**
	 * Keys are definedBy values matched by their equals and hashCode; values are the Class to
	 * instantiate. Hashtable itself rejects null keys.
	 */
	private final Hashtable mappings = new Hashtable();

	/**
	 * Add a mapping for the ASN.1 <code>definedByValue</code> to the <code>target</code>
	 * class type.  If <code>target</code> does not extend or implement 
	 * <code>ASN1Interface</code>, then an <code>IllegalStateException</code> is thrown.
	 * <p>
	 * If there was already a mapping for the definedByValue, then that value is 
	 * returned.  Otherwise the value null is returned.
	 * <p>
	 * <b>Note:</b> <i>You can only add one mapping to an ASN.1 definedByValue.</i>
	 * 
	 * @param definedByValue
	 *            the ASN.1 definedByValue to use on the map.
	 * @param target
	 *            the class target to map to the definedByValue.
	 *            
	 * @return the previous value associated with the definedByValue, or <code>null</code>
     *         if there was no mapping for the key.
	 *           
	 * @throws IllegalArgumentException if the definedByValue is null.
	 * @throws IllegalArgumentException if the target is null.
	 * @throws IllegalStateException if the target does not implement ASN1Interface.
	 */
    public Class addMapping(Object definedByValue, Class target)
    throws ASN1RuntimeException
    {
    	if (definedByValue == null)
    		throw new IllegalArgumentException("ASN1AnyDefinedByMapping.add(Object, Class) - The " +
    				"definedByValue is null.");

    	if (target == null)
    		throw new IllegalArgumentException("ASN1AnyDefinedByMapping.add(Object, Class) - The " +
    				"clazz is null.");

        // Caches ASN1Interface.class in the static field on first use. Any class or interface
        // assignable to ASN1Interface passes, including abstract ones, which only fail at
        // newInstance in getInstanceOf.
        if (!(ASN1AnyDefinedByMapping.interfaceClass != null ? 
        		ASN1AnyDefinedByMapping.interfaceClass : (ASN1AnyDefinedByMapping.interfaceClass = ASN1Interface.class))
        		.isAssignableFrom(target))
            throw new IllegalStateException("ASN1AnyDefinedByMapping.add(Object, Class) " +
            		"- An instance of Class is not an instance of ASN1Interface.");

        // A mapping for an equal key replaces the earlier one; the replaced class is returned, or
        // null if there was none.
        return (Class)mappings.put(definedByValue, target);
    }

    /**
     * Return the class mapped to the definedByValue.  If
     * the definedByValue is not contained in the mapping, then the <code>null</code>
     * value is returned.
     * 
     * @param definedByValue
     * 
     * @return the class mapped to the definedBy value or <code>null</code>.
     * 
     * @throws IllegalArgumentException if definedByValue is null.
     */
    private Class lookup(Object definedByValue)
    {
    	if (definedByValue == null)
    		throw new IllegalArgumentException("ASN1AnyDefinedByMapping.get(Object) - The " +
    				"definedByValue is null.");

        // Null for an unmapped value.
        return (Class)mappings.get(definedByValue);
    }

    /**
     * Return the <code>boolean</code> value <code>true</code> if the definedByValue 
     * is contained in the mapping, if not then the <code>boolean</code> value <code>false</code> 
     * is returned.
     * 
     * @param definedByValue
     * 
     * @return the <code>boolean</code> value <code>true</code> if the definedByValue 
     * 		   is contained in the mapping, if not then the <code>boolean</code> value 
     *         <code>false</code> is returned.
     * 
     * @throws IllegalArgumentException if definedByValue is null.
     */
    public boolean hasMapping(Object definedByValue)
    {
    	if (definedByValue == null)
    		throw new IllegalArgumentException("ASN1AnyDefinedByMapping.hasMapping(Object) - The " +
    				"definedByValue is null.");

        return mappings.containsKey((definedByValue));
    }

    /**
     * Return a new instance of the mapped object or a <code>ASN1Any</code> instance
     * for any definedBy value not contained in the mapping.
     * 
     * @param definedByValue the definedBy value in the mapping.
     * 
     * @return a new instance of the mapped object or a <code>ASN1Any</code> instance.
     * 
     * @throws IllegalArgumentException if definedByValue is null.
     * @throws InstantiationException when a new instance cannot be created of the class referenced 
     *          in the mapping or the instance is not an {@link ASN1TaggedObject}.
     * @throws IllegalAccessException if the class or its no-arg constructor is not accessible.
     */
    public ASN1TaggedObject getInstanceOf(Object definedByValue) 
    throws InstantiationException, IllegalAccessException
    {
    	if (definedByValue == null)
    		throw new IllegalArgumentException("ASN1AnyDefinedByMapping.hasMapping(Object) - The " +
    				"definedByValue is null.");

        Class mappedClass = lookup(definedByValue);

        // Unmapped values fall back to an ASN1Any with null tag and value, so the raw bytes can
        // still be taken.
        if (mappedClass != null)
        {
        	// Needs an accessible no-arg constructor. Abstract classes, interfaces or a missing
        	// nullary constructor give InstantiationException; an inaccessible one gives
        	// IllegalAccessException. Exceptions thrown by the constructor itself propagate
        	// unchanged.
        	final Object obj = mappedClass.newInstance();
        	
        	// addMapping only checks ASN1Interface; the narrower ASN1TaggedObject requirement is
        	// checked here on each instance.
        	if (!(obj instanceof ASN1TaggedObject))
                throw new InstantiationException("ASN1AnyDefinedByMapping.getInstanceOf(Object) - The mapping is not for an ASN1IsATaggedInterface.");
        	
            return (ASN1TaggedObject)obj;
        }
        else
            return new ASN1Any();
    }

	// Loads the class used for the type check in addMapping.
    static Class loadClass(String className) 
    { 
        // ClassNotFoundException becomes a NoClassDefFoundError with the original exception as its
        // cause, so a missing class surfaces as an Error.
        try
        { 
            return Class.forName(className); 
        } 
        catch (java.lang.ClassNotFoundException ex)
        { 
            throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(ex); 
        } 
    } 	
	    
	/**
	 * Filled on the first addMapping and shared by every mapping instance.
	 */
	static Class interfaceClass;
}
