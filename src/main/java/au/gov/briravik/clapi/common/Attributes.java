package au.gov.briravik.clapi.common;

import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.SetOf;

import java.util.Iterator;

/**
 * Set whose elements are always of type Attribute.
 */
public class Attributes extends SetOf {
    /* Construct an empty Attributes object
     */
    public Attributes()
    {
        // The Attribute class is looked up by name on first use and cached in attributeClass.
        super(attributeClass==null?(attributeClass=loadClass("au.gov.briravik.clapi.common.Attribute")):attributeClass);
    }

	/* Construct an Attributes set containing one Attribute object
	 *
	 * @param first an Attribute object
	 */
    public Attributes(Attribute first)
    {
        super(attributeClass==null?(attributeClass=loadClass("au.gov.briravik.clapi.common.Attribute")):attributeClass);
        // A null first element is rejected, so the set never starts with a null.
        if(first == null) {
            throw new IllegalArgumentException("Attributes(Attribute) - Attribute is null.");
        } else {
            addComponent(first);
            return;
        }
    }

	/* Add an attribute to this set of attributes using the supplied
	 * Oid for the attribute type and the supplied ASN1IsATaggedInterface
	 * for the attribute value
	 *
	 * @param type the Oid of the attribute type
	 * @param field the ASN1IsATaggedInterface that represents the
	 * attribute value
	 */
    public void addAttribute(Oid type, ASN1TaggedObject field)
    {
        // A null type or value is rejected by the Attribute constructor with
        // IllegalArgumentException.
        addComponent(new Attribute(type, field));
    }

	/* Add an attribute to this set of attributes
	 *
	 * @param attribute the Attribute object to be added to this set of attributes
	 */
    public void addAttribute(Attribute attribute)
    {
        if(attribute == null)
            throw new IllegalArgumentException("Attributes.addAttribute(Attribute) - Attribute is null.");
        else
            addComponent(attribute);
    }

	/* Get the Attribute object with the specified Oid from this set of
	 * attributes
	 *
	 * @param oid Oid of the attribute to be returned
	 * @return the Attribute with the specified Oid
	 */
    public Attribute getAttribute(Oid oid)
    {
        // Returns the first attribute, in iteration order, whose type equals oid. Later duplicates
        // are ignored, and null is returned when nothing matches.
        Iterator iterator = iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Attribute attribute = (Attribute)iterator.next();
            if(attribute.getAttributeType().equals(oid))
                return attribute;
        } while(true);
        return null;
    }

	/* Remove the attributes with the given Oid from this set of attributes
	 *
	 * @param oid the Oid of the attributes to be removed
	 */
    public void removeAttribute(Oid oid)
    {
        // Every attribute of the matching type is removed, not only the first.
        for(Iterator iterator = iterator(); iterator.hasNext();)
        {
            Attribute attribute = (Attribute)iterator.next();
            if(attribute.getAttributeType().equals(oid))
                removeComponent(attribute);
        }

    }

	/* Get the number of attributes in this set of attributes
	 *
	 * @return the number of attributes
	 */
    public int getNumberOfAttributes()
    {
        return countComponents();
    }

	/* Determine if this set of attributes contains no attributes
	 *
	 * @return true if this set of attributes contains no attributes;
	 * otherwise, return false
	 */
    public boolean isEmpty()
    {
        return getNumberOfAttributes() == 0;
    }

	/* Determine if this set of attributes contains an attribute of the
	 * specified type
	 *
	 * @param oid Oid of the desired type of attribute
	 * @return true if the set of attributes contains an attribute of the
	 * given Oid type; otherwise, return false
	 */
    public boolean contains(Oid oid)
    {
        // Same scan as getAttribute, but only reports whether a match exists.
        Iterator iterator = iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Attribute attribute = (Attribute)iterator.next();
            if(attribute.getAttributeType().equals(oid))
                return true;
        } while(true);
        return false;
    }

    static Class attributeClass;

    /**
     * Looks up a class by name. A ClassNotFoundException becomes a NoClassDefFoundError, with the
     * original exception kept as its cause.
     */
    static Class loadClass(String args) {
        try {
            try {
                return Class.forName(args);
            } catch(ClassNotFoundException e) {
                throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
            }
        } catch(Throwable localThrowable) {
            throw rethrow(localThrowable);
        }
    }

    /**
     * The cast to T is erased, so t is thrown exactly as it is and this method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
       }
}
