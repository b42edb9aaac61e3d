/*
 * Holds a set of tagged alternatives and one current selection, kept in the inherited wrapped
 * field. addChoice appends an alternative, refuses a second one with an equal tag, and makes the
 * new one the current selection. setChoice and replaceChoice move the selection later. Tag lookup
 * and identity lookup go through TaggedInterfaceList, and implicit wrapping is always refused.
 */
package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;
import java.util.Iterator;

/**
 * ASN1Choice
 */
public class Choice extends ASN1Wrapper {

    /**
     * Alternatives in the order they were added; addChoice keeps their tags distinct, the list
     * itself does not.
     */
    private final TaggedInterfaceList choices;

    public Choice() {
        this.choices = new TaggedInterfaceList();
    }

    /**
     * Only true is refused; passing false does nothing, which matches the constant false from the
     * two methods below.
     */
    public final void setImplicitlyWrapped(boolean setImplicityWrap) {
        if (setImplicityWrap) {
            throw new IllegalStateException("ASN1Choice.setImplicityWrapped(boolean) - You cannot implicitly wrap an ASN1Choice.");
        }
    }

    public final boolean canBeImplicitlyWrapped() {
        return false;
    }

    public final boolean getImplicitlyWrapped() {
        return false;
    }

    /**
     * The alternative added last becomes the selection, so after adding A and then B, getChoice
     * returns B until setChoice is called.
     */
    public final void addChoice(ASN1TaggedObject choice) {
        if (choice == null)
            throw new IllegalArgumentException("ASN1Choice.addChoice(ASN1TaggedInterface) - The choice is null.");
        if (this.choices.indexOfTag(choice) != -1)
            throw new IllegalStateException("ASN1Choice.addChoice(ASN1TaggedInterface) - All elements of an ASN1Choice must have distinct Tags.");
        // String and time alternatives are flagged through their public inChoice field; other
        // types get no flag.
        if (choice instanceof AbstractString)
            ((AbstractString)choice).inChoice = true;
        if (choice instanceof AbstractTime)
            ((AbstractTime)choice).inChoice = true;
        this.choices.add(choice);
        this.wrapped = choice;
    }

    public final int size() {
        return this.choices.size();
    }

    public final Iterator iterator() {
        return this.choices.iterator();
    }

    public final ASN1TaggedObject getChoice() {
        return super.wrapped;
    }

    public final void setChoice(ASN1TaggedObject choice) {
        // Membership is by identity, so an equal but distinct object with the same tag is refused;
        // replaceChoice handles that case.
        if (choice == null || this.choices.contains(choice) == false) {
            throw new IllegalArgumentException("ASN1Choice.setChoice(ASN1IsATaggedInterface) - theChoice is null or is not a member of ASN1Choice.");
        }
        this.wrapped = choice;
    }

    public final ASN1TaggedObject replaceChoice(ASN1TaggedObject choice) {
        if (choice == null) {
            throw new IllegalArgumentException("ASN1Choice.replaceChoice(ASN1IsATaggedInterface) - The ASN1IsATaggedInterface is null.");
        }
        else {
            // Matching is by tag only, so the new object takes the slot of whichever alternative
            // shares its tag; with no match nothing changes and null is returned.
            final int index = this.choices.indexOfTag(choice);
            if (index != -1) {
                this.wrapped = choice;
                return this.choices.setAt(index, choice);
            }
            else {
                return null;
            }
        }
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj instanceof Choice == false) {
            return false;
        }
        else {
            // Only the selected alternatives are compared; the other alternatives and how many
            // there are play no part.
            return this.wrapped.equals(((Choice)obj).getChoice());
        }
    }

    public final void accept(ASN1Visitor visitor) throws IOException, CoderException {
        if (visitor == null) {
            throw new IllegalArgumentException("ASN1Choice.accept(ASN1Visitor) - The ASN1Visitor is null.");
        }
        visitor.visit(this);
    }
}
