/*
 * Holds a set of revocation-info elements built from CRLs and reads the CRLs back out. Both
 * constructors give the set its element class, storing RevocationInfoChoice in a static field on
 * first use. The collection constructor wraps each CsiX509CRL in a RevocationInfoChoice and adds
 * it in iteration order. getCrls walks the elements and returns only those that yield a CRL.
 */
package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.clapi.certs.CsiX509CRL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class RevocationInfoChoices extends SetOf {

    public RevocationInfoChoices() {
        // The conditional assigns the cached class the first time and reuses it afterwards; either
        // way RevocationInfoChoice is passed.
        super(RevocationInfoChoices.revocationInfoChoiceClass != null ?
                RevocationInfoChoices.revocationInfoChoiceClass :
                (RevocationInfoChoices.revocationInfoChoiceClass =
                 RevocationInfoChoice.class));
    }

    /**
     * Constructs a set of RevocationInfoChoices.
     *
     * @param crlCollection     The Certificate Revocation List Collection.
     */
    public RevocationInfoChoices(final Collection crlCollection) {
        super(RevocationInfoChoices.revocationInfoChoiceClass != null ?
                RevocationInfoChoices.revocationInfoChoiceClass :
                (RevocationInfoChoices.revocationInfoChoiceClass =
                 RevocationInfoChoice.class));

        // Bad Parameters.
        if (crlCollection == null)
            throw new IllegalArgumentException("RevocationInfoChoices(Collection)" +
                                               " - Collection is null.");
        // An empty collection is refused, so a set built this way always holds at least one
        // element.
        if (crlCollection.isEmpty())
            throw new IllegalArgumentException("RevocationInfoChoices(Collection)" +
                                               " - Collection is empty.");

        // Iterate through the collection.
        final Iterator iterator = crlCollection.iterator();
        while (iterator.hasNext()) {
            // Every element must be a CsiX509CRL or the cast throws ClassCastException; duplicates
            // are added again without any check.
            final CsiX509CRL crl = (CsiX509CRL) iterator.next();
            final RevocationInfoChoice revocationInfoChoice =
                    new RevocationInfoChoice(crl);
            this.addComponent(revocationInfoChoice);
        }
    }

    public Collection getCrls() {
        final Collection collection = new ArrayList();
        final Iterator iterator = this.iterator();

        while (iterator.hasNext()) {
            final RevocationInfoChoice revocationInfoChoice =
                    (RevocationInfoChoice) iterator.next();
            final CsiX509CRL csiCrl = revocationInfoChoice.getCrl();
            // Elements whose getCrl gives null are left out, so the result can be smaller than the
            // element count.
            if (!(csiCrl == null)) collection.add(csiCrl);
        }

        return collection;
    }

    /**
     * True for a set with no elements, such as one made by the no-argument constructor and not yet
     * filled.
     */
    public boolean hasNoChoices() {
        return (this.countComponents() == 0);
    }

    // Loads a class by name, failing with a NoClassDefFoundError.
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Filled by the first constructor call, then reused by later ones.
     */
    static Class revocationInfoChoiceClass;
}
