/*
 * Keeps an ordered Vector of tagged objects for Choice, with lookup by tag and by identity. It
 * enforces no rule of its own about duplicate tags; Choice checks indexOfTag before it calls add.
 */
package au.gov.briravik.clapi.asn1;

import au.gov.briravik.common.utils.Utils;

import java.util.Iterator;
import java.util.Vector;

/**
 * ASN1TaggedInterfaceList
 */
final class TaggedInterfaceList {
    private final Vector elements = new Vector();

    public void add(ASN1TaggedObject eo) {
        if (eo == null) {
            throw new IllegalArgumentException("ASN1TaggedInterfaceList.add(ASN1IsATaggedInterface) - The parameter is null.");
        }
        this.elements.addElement(eo);
    }

    /**
     * The index is checked before the value, so a bad index reports out of range even when eo is
     * null; the replaced element is returned.
     */
    public ASN1TaggedObject setAt(int index, ASN1TaggedObject eo) {
        if (index >= 0 && index < this.elements.size()) {
            if (eo == null) {
                throw new IllegalArgumentException("ASN1TaggedInterfaceList.set(int, ASN1IsATaggedInterface) - The object is null.");
            }
            else {
                ASN1TaggedObject old = (ASN1TaggedObject)this.elements.elementAt(index);
                this.elements.setElementAt(eo, index);
                return old;
            }
        }
        else {
            throw new IndexOutOfBoundsException("ASN1TaggedInterfaceList.set(int, ASN1TaggedObject) - Index " + Utils.outOfRangeMessage(index, 0, this.elements.size()-1));
        }
    }

    public int size() {
        return this.elements.size();
    }

    public Iterator iterator() {
        return this.elements.iterator();
    }

    /**
     * Linear scan that returns the first position whose tag equals the tag of eo, or -1; a null
     * argument throws instead of returning -1.
     */
    public int indexOfTag(ASN1TaggedObject eo) {
        if (eo == null) {
            throw new IllegalArgumentException("ASN1TaggedInterfaceList.tagExists(ASN1IsATaggedInterface) - The supplied object is null.");
        }
        final Asn1Tag tag = eo.getTag();
        for (int i = 0; i < this.elements.size(); i++) {
            final ASN1TaggedObject elem = (ASN1TaggedObject)this.elements.elementAt(i);
            final Asn1Tag elemTag = elem.getTag();
            
            if (elemTag.equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares by reference, not by equals, and answers false for null rather than throwing as
     * indexOfTag does.
     */
    public boolean contains(ASN1TaggedObject eo) {
        if (eo == null) {
            return false;
        }
        final int count = this.elements.size();
        for (int i = 0; i < count; i++) {
            if ((ASN1TaggedObject)this.elements.elementAt(i) == eo)
                return true;
        }
        return false;
    }
}
