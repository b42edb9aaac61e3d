/*
 * Keeps a list of components that can be decoded lazily from an attached decoder, optionally
 * limited to one component class. Components already decoded sit in the inherited components list.
 * Asking for an index past its end makes getComponentOrDecode finish the previous component and
 * pull the next one from the decoder. The iterator, getComponent2 and countComponents all build on
 * that path, and insertComponent and removeComponent decode everything first so they act on the
 * complete list. newComponent creates blank instances of the component class.
 */
package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.common.utils.Utils;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * ASN1ConstructedOf
 */
public abstract class ConstructedOf extends ASN1Element {

    /**
     * Required class of every component, or null for no restriction; when set, each added
     * component must be of exactly this class, not a subclass.
     */
    private Class clazz;
    
    /**
     * Cached ASN1Interface class object, filled on first use in the constructor.
     */
    static Class class$au$gov$briravik$clapi$asn1$ASN1Interface;

    protected ConstructedOf(Asn1Tag tag, Class clazz) {
        super(tag);
        // A class that does not implement ASN1Interface is refused up front, since newComponent
        // casts its instances to ASN1Interface.
        if (clazz != null && !(class$au$gov$briravik$clapi$asn1$ASN1Interface == null ? (class$au$gov$briravik$clapi$asn1$ASN1Interface = ASN1Interface.class) : class$au$gov$briravik$clapi$asn1$ASN1Interface).isAssignableFrom(clazz)) {
            throw new IllegalStateException("ASN1ConstructedOf(ASN1Tag, Class) - An instance of Class is not an instanceof ASN1Interface.");
        }
        this.clazz = clazz;
    }

    /**
     * Counts only the components decoded so far; countComponents gives the full total.
     */
    public int getComponentCount() {
        return super.components.size();
    }

    public int countComponents() {
        try {
            this.decodeFully();
        }
        catch (Exception e) {
            // Checked decode failures are rethrown unchecked, keeping only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        return super.components.size();
    }

    public final Iterator iterator() {

        return new Iterator() {

            private ConstructedOf constructed;
            private int index;

            {
                if (ConstructedOf.this == null) {
                    throw new IllegalArgumentException("ASN1ConstructedOf.ASN1DecoratedIterator(ASN1ConstructedOf) - The ASN1ConstructedOf is null.");
                }
                this.constructed = ConstructedOf.this;
                this.index = 0;
            }

            // An index already decoded answers at once. Past that, hasNext tries to decode the
            // next component, and a decode error or a missing decoder ends the iteration instead
            // of failing.
            public boolean hasNext() {
                if (this.index < ((ASN1Element)this.constructed).components.size())
                    return true;
                try {
                    return this.constructed.getComponent2(this.index) != null;
                }
                catch (ASN1RuntimeException e) {
                    return false;
                }
                catch (IndexOutOfBoundsException e) {
                    return false;
                }
            }

            public Object next() {
                try {
                    // The index advances even when the call throws, so a failed next skips that
                    // position.
                    return this.constructed.getComponent2(this.index++);
                }
                catch (Exception e) {
                    throw new NoSuchElementException("ASN1ConstructedOf.ASN1DecoratedIterator.next() - getComponent(count++) threw an Exception - " + e.getMessage());
                }
            }

            public void remove() {
                throw new UnsupportedOperationException("ASN1ConstructedOf.ASN1DecoratedIterator.remove() - Method not supported.");
            }
        };
    }

    final void setComponentClass(Class clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("ASN1ConstructedOf.setClass(Class) - The supplied clazz is null.");
        }
        this.clazz = clazz;
    }

    public void addComponent(ASN1Interface component) {
        if (component == null) {
            throw new IllegalArgumentException("ASN1ConstructedOf.addComponent(ASN1Interface) - The component is null.");
        }
        if (this.clazz != null && !component.getClass().equals(this.clazz)) {
            throw new IllegalArgumentException("ASN1ConstructedOf.addComponent(ASN1Interface) - You can not add an ASN1Interface that is different from the Class associated with this ASN1ConstructedOf.");
        }
        super.addComponent(component);
    }

    /**
     * Inserts a component at the given index, after decoding the components
     * not yet decoded.
     */
    public void insertComponent(int index, ASN1Interface component) {
        if (component == null) {
            throw new IllegalArgumentException("ASN1ConstructedOf.insertComponent(int, ASN1Interface) - The component is null.");
        }
        if (this.clazz != null && !component.getClass().equals(this.clazz)) {
            throw new IllegalArgumentException("ASN1ConstructedOf.insertComponent(int, ASN1Interface) - You can not add an ASN1Interface that is different from the Class associated with this ASN1ConstructedOf.");
        }
        // Decoding the rest first makes index count every component rather than only the decoded
        // prefix.
        this.countComponents();
        super.components.insertElementAt(component, index);
    }

    /**
     * Removes the first component equal to the given one.
     *
     * @return true if a component was removed.
     */
    public boolean removeComponent(ASN1Interface component) {
        // Decoding fully first lets a match further along the stream be found.
        this.countComponents();
        return super.components.removeElement(component);
    }


    /**
     * Unchecked form of getComponentOrDecode with decoding switched on, so the Iterator methods,
     * which cannot throw checked exceptions, can use it.
     */
    public final ASN1Interface getComponent2(int index) {
        try {
            return this.getComponentOrDecode(index, true);
        }
        catch (CoderException e) {
            throw new ASN1RuntimeException("ASN1ConstructedOf.getComponent(int)", e);
        }
        catch (IOException e) {
            throw new ASN1RuntimeException("ASN1ConstructedOf.getComponent(int)", e);
        }
    }

    public final ASN1Interface getComponentOrDecode(int index, boolean decode) throws CoderException, IOException {
        if (index < 0) {
            throw new IndexOutOfBoundsException("ASN1ConstructedOf.getComponent(int, boolean) - Index " + Utils.outOfRangeMessage(index, 0, super.components.size()-1));
        }
        if (index < super.components.size()) {
            return super.components.get(index);
        }
        // Past the cached list nothing can be read without a decoder; this is reported as an index
        // error, so hasNext treats it as the end.
        if (this.decoder == null) {
            throw new IndexOutOfBoundsException("ASN1ConstructedOf.getComponent(int, boolean) - The attached InputStream is null.");
        }
        // the previous component must be fully decoded before the stream can reach this one
        if (index > 0 && index-1 < super.components.size()) {
            super.components.get(index-1).decodeFully();
        }
        // With three components cached, index 3 first decodes component 2 fully; index 5 skips
        // that step because index-1 is past the list and goes to the decoder directly.
        return this.decoder.nextComponent(this, index, decode);
    }

    public final ASN1Interface newComponent()
                                     throws InstantiationException,
                                            IllegalAccessException {
        if (this.clazz != null) {
            // The component class needs an accessible no-argument constructor; reflection failures
            // surface as the declared exceptions.
            return (ASN1Interface) this.clazz.newInstance();
        }
        throw new InstantiationException("ASN1ConstructedOf.getInstance() - The associated clazz is null.");
    }

    /**
     * Resolves a class by name and turns a missing class into a NoClassDefFoundError that keeps
     * the cause.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classNotFoundException) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classNotFoundException);
        }
    }
}
