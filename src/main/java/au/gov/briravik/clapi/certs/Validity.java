package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.AbstractTime;
import au.gov.briravik.clapi.asn1.ASN1Sequence;

import java.util.Date;

/**
 <pre>
      Validity ::= SEQUENCE {
         notBefore      Time,
         notAfter       Time }
</pre>
 */
public final class Validity extends ASN1Sequence {
    public static final int BEFORE = -1;
    public static final int AFTER = 1;
    public static final int EQUAL = 0;

    /**
     Create an empty {@link Validity}, ensuring the fields match the ASN.1 definition.
     */
    public Validity() {
        // Components are added in the order of the SEQUENCE definition, notBefore before notAfter.
        this.addComponent(new Time(), "notBefore");
        this.addComponent(new Time(), "notAfter");
    }

    /**
     Create a new Validity and assign the parameters.
     <p/>
     An {@link IllegalArgumentException} is thrown if either of the parameters is {@code null}.
     *
     @param before         the time the certification path starts to be valid (specified using the ASN.1 primitive Time).
     @param after          the time the certification path ceases to be valid (specified using the ASN.1 primitive Time).
     */
    public Validity(Time before, Time after) {
        if (before == null) {
            throw new IllegalArgumentException("Validity(Time, Time) - The supplied Time 'before' is null.");
        } else if (after == null) {
            throw new IllegalArgumentException("Validity(Time, Time) - The supplied Time 'after' is null.");
        } else {
            // The names match the empty constructor, so getNotBefore and getNotAfter find these
            // components.
            this.addComponent(before, "notBefore");
            this.addComponent(after, "notAfter");
        }
    }

    /**
     * Returns BEFORE when the date precedes notBefore, AFTER when it follows notAfter, and EQUAL
     * otherwise. Both bounds are inclusive, so a date equal to either bound counts as EQUAL. A
     * null date throws IllegalArgumentException.
     */
    public int compare(Date date) {
        if (date == null) {
            throw new IllegalArgumentException("Validity(Date) - The supplied Date is null.");
        } else if (date.before(this.getNotBefore())) {
            return -1;
        } else {
            return date.after(this.getNotAfter()) ? 1 : 0;
        }
    }

    public Date getNotBefore() {
        return ((AbstractTime) this.getComponent("notBefore").getPrimitive()).value.getTime();
    }

    public Date getNotAfter() {
        return ((AbstractTime) this.getComponent("notAfter").getPrimitive()).value.getTime();
    }
}
