/*
 * Wraps a tagged element that may or may not be present, with exists telling which. Presence needs
 * a non-null wrapped object, which the constructors and setExists check. Equality depends on
 * presence first and on the wrapped value second.
 */
package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;

/**
 * ASN1Optional
 */
public class Optional extends ASN1Wrapper {

    /**
     * When false, the wrapped object, if there is one, is treated as absent.
     */
    public boolean exists;

    public void setWrapped(ASN1TaggedObject wrapped) {
        this.wrapped = wrapped;
    }

    public Optional(ASN1TaggedObject wrapped) {
        // Defaults to present, so a null argument is refused.
        this(wrapped, true);
    }

    public Optional(ASN1TaggedObject wrapped, boolean exists) {
        super(wrapped);
        if (exists && wrapped == null) {
            throw new IllegalArgumentException("ASN1Optional(ASN1IsATaggedInterface, boolean) - The supplied object is null.");
        }
        this.exists = exists;
    }

    public final ASN1Interface getWrapped() {
        return this.wrapped;
    }

    public final void setExists(boolean exists) {
        if (exists && this.wrapped == null) {
            throw new IllegalArgumentException("ASN1Optional.setOptionalExists(boolean) - You cannot set the Optional to exist if the wrapped object is null !");
        }
        this.exists = exists;
    }

    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (!(obj instanceof Optional)) {
            return false;
        }
        else {
            Optional oao = (Optional)obj;
            // Two absent optionals are equal whatever they wrap; one present and one absent are
            // not equal.
            if (!this.exists && !oao.exists) {
                return true;
            }
            if (this.exists != oao.exists) {
                return false;
            }
            return this.wrapped.equals(oao.getWrapped());
        }
    }

    public final void accept(ASN1Visitor visitor) throws IOException, CoderException {
        if (visitor == null) {
            throw new IllegalArgumentException("ASN1Optional.accept(ASN1Visitor) - The ASN1Visitor is null.");
        }
        visitor.visit(this);
    }
}
