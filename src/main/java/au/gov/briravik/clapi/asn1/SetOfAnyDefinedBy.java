package au.gov.briravik.clapi.asn1;

import java.util.Observable;
import java.util.Observer;

/**
 * A SET OF values whose type is defined by another component of the parent,
 * as in an attribute: <code>SET OF ANY DEFINED BY attrType</code>.  The type
 * of the values follows the mapping of the current definedBy value; values
 * of an unmapped type are kept as {@link ASN1Any}.
 */
public class SetOfAnyDefinedBy extends SetOf implements Observer
{
    private final ASN1AnyDefinedByMapping mapping;

    public SetOfAnyDefinedBy(ASN1Constructed parent, String definedBy, ASN1AnyDefinedByMapping mapping)
    {
        this(parent, definedBy, mapping, null);
    }

    /**
     * Constructs the set, observing the definedBy component of the parent.
     * 
     * @param parent the sequence that holds the definedBy component.
     * @param definedBy the name of the component that defines the type.
     * @param mapping the mapping of definedBy values to types.
     * @param first the first value of the set, may be null.
     * 
     * @throws IllegalArgumentException if the parent, definedBy or mapping is null,
     *         or the definedBy component cannot be found in the parent.
     * @throws IllegalStateException if the definedBy component is not an ASN1Object.
     */
    public SetOfAnyDefinedBy(ASN1Constructed parent, String definedBy, ASN1AnyDefinedByMapping mapping,
            ASN1TaggedObject first)
    {
        // ASN1Any is the component class until a first value or a new definedBy value sets
        // another.
        super(ASN1Any.class);

        if (parent == null)
            throw new IllegalArgumentException("ASN1SetOfAnyDefinedBy(ASN1Constructed, String, ASN1AnyDefinedByMapping, ASN1TaggedObject) - The parent argument is null.");

        if (definedBy == null)
            throw new IllegalArgumentException("ASN1SetOfAnyDefinedBy(ASN1Constructed, String, ASN1AnyDefinedByMapping, ASN1TaggedObject) - The definedBy argument is null.");

        if (mapping == null)
            throw new IllegalArgumentException("ASN1SetOfAnyDefinedBy(ASN1Constructed, String, ASN1AnyDefinedByMapping, ASN1TaggedObject) - The mapping argument is null.");

        final ASN1Interface definedByObject = parent.getComponent(definedBy);

        if (definedByObject == null)
            throw new IllegalArgumentException("ASN1SetOfAnyDefinedBy(ASN1Constructed, String, ASN1AnyDefinedByMapping, ASN1TaggedObject) - The definedBy cannot be found in parent.");

        // The component must be an ASN1Object because this set observes it. Whenever it notifies
        // its observers, update resets the component class from the mapping.
        if (!(definedByObject instanceof ASN1Object))
            throw new IllegalStateException("ASN1SetOfAnyDefinedBy(ASN1Constructed, String, ASN1AnyDefinedByMapping, ASN1TaggedObject) - The definedBy must be an ASN1Object.");

        ((ASN1Object)definedByObject).addObserver(this);

        this.mapping = mapping;

        if (first != null)
        {
            // The class of the given first value is the component class until the definedBy
            // component notifies a new value.
            setComponentClass(first.getClass());
            addComponent(first);
        }
    }

    /**
     * Sets the type of the values from the new definedBy value.
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     * 
     * @throws IllegalArgumentException if the definedByValue is null.
     */
    public final void update(Observable o, Object definedByValue)
    {
        if (definedByValue == null)
            throw new IllegalArgumentException("ASN1SetOfAnyDefinedBy.update(Observable, Object) - The argument is null.");

        try
        {
            // An instance is made only to learn its class. Instantiation failures are wrapped in
            // ASN1RuntimeException because update cannot throw checked exceptions.
            setComponentClass(mapping.getInstanceOf(definedByValue).getClass());
        }
        catch (InstantiationException e)
        {
            throw new ASN1RuntimeException("ASN1SetOfAnyDefinedBy.update(Observable, Object)", e);
        }
        catch (IllegalAccessException e)
        {
            throw new ASN1RuntimeException("ASN1SetOfAnyDefinedBy.update(Observable, Object)", e);
        }
    }
}
