package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.clapi.certs.CsiX509CRL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class RevocationInfoChoices extends SetOf {

    public RevocationInfoChoices() {
        super(RevocationInfoChoices.revocationInfoChoiceClass != null ?
                RevocationInfoChoices.revocationInfoChoiceClass :
                (RevocationInfoChoices.revocationInfoChoiceClass =
                 classForName("au.gov.briravik.clapi.packaging.cms.full.d6")));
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
                 classForName("au.gov.briravik.clapi.packaging.cms.full.d6")));

        // Bad Parameters.
        if (crlCollection == null)
            throw new IllegalArgumentException("RevocationInfoChoices(Collection)" +
                                               " - Collection is null.");
        if (crlCollection.isEmpty())
            throw new IllegalArgumentException("RevocationInfoChoices(Collection)" +
                                               " - Collection is empty.");

        // Iterate through the collection.
        final Iterator iterator = crlCollection.iterator();
        while (iterator.hasNext()) {
            final CsiX509CRL crl = (CsiX509CRL) iterator.next();
            final d6 revocationInfoChoice =
                    new d6(crl);
            this.addComponent(revocationInfoChoice);
        }
    }

    public Collection getCrls() {
        final Collection collection = new ArrayList();
        final Iterator iterator = this.iterator();

        while (iterator.hasNext()) {
            final d6 revocationInfoChoice =
                    (d6) iterator.next();
            final CsiX509CRL csiCrl = revocationInfoChoice.getCrl();
            if (!(csiCrl == null)) collection.add(csiCrl);
        }

        return collection;
    }

    public boolean hasNoChoices() {
        return (this.size() == 0);
    }

    // Loads a class by name, failing with a NoClassDefFoundError.
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    static Class revocationInfoChoiceClass;
}
