/*
 * Wraps a string in the first of four string types willing to hold it. Both constructors register
 * PrintableString, UniversalString, BmpString and Utf8String in that order. The value constructor
 * then calls setValue, which tries the alternatives in the order the iterator yields them. The
 * alternative that accepts the value becomes the current choice, and toString prints it.
 */
package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.AbstractString;
import au.gov.briravik.clapi.asn1.BmpString;
import au.gov.briravik.clapi.asn1.Choice;
import au.gov.briravik.clapi.asn1.PrintableString;
import au.gov.briravik.clapi.asn1.Utf8String;
import au.gov.briravik.clapi.asn1.UniversalString;

import java.util.Iterator;

/**
 The ASN.1 {@code DirectoryString}, a {@code CHOICE} of string types. A value is stored in the first string type
 that accepts it.
 */
public final class DirectoryString extends Choice {
    public DirectoryString() {
        this.addChoice(new PrintableString());
        this.addChoice(new UniversalString());
        this.addChoice(new BmpString());
        this.addChoice(new Utf8String());
    }

    /**
     * Registers the same alternatives in the same order as the empty constructor, so setValue
     * prefers the same types.
     */
    public DirectoryString(String value) {
        this.addChoice(new PrintableString());
        this.addChoice(new UniversalString());
        this.addChoice(new BmpString());
        this.addChoice(new Utf8String());
        this.setValue(value);
    }

    public void setValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("DirectoryString.setValue(String) - The supplied String is null.");
        } else {
            Iterator it = this.iterator();

            while (it.hasNext()) {
                AbstractString next = (AbstractString) it.next();

                try {
                    // An alternative that rejects the value throws IllegalArgumentException, which
                    // the catch swallows so the loop moves on.
                    next.setValue(value, true);
                    this.setChoice(next);
                    return;
                } catch (IllegalArgumentException e) {
                    // this string type cannot hold the value; try the next one
                }
            }

            // Reached only when every registered alternative has rejected the value.
            throw new IllegalArgumentException("DirectoryString.setValue(String) - The value cannot be represented by the DirectoryString.");
        }
    }

    public String toString() {
        return this.getChoice().toString();
    }
}
