package au.gov.briravik.clapi.pkcs12;

import au.gov.briravik.clapi.asn1.SequenceOf;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/******************************************************************************/
/**
 * A collection of SafeBag structures, whose decoded contents are sorted into
 * keys, certificates, secrets and CRLs.
 */
/******************************************************************************/
class SafeContents extends SequenceOf {
    /**
     * All the keys found in this aggregation of SafeBags.
     */
    public final Collection keys = new ArrayList();

    /**
     * All the certificates found in this aggregation of SafeBags.
     */
    public final Collection certs = new ArrayList();

    /**
     * All the secrets found in this aggregation of SafeBags.
     */
    public final Collection secrets = new ArrayList();

    /**
     * All the CRLS found in this aggregation of SafeBags.
     */
    public final Collection crls = new ArrayList();

    /***************************************************************************/
    /**
     * Default constructor. Sub-classes the SequenceOf.
     */
    /**************************************************************************/
    public SafeContents() {
        // SequenceOf is given SafeBag as its element class; the static field is filled on the
        // first construction and reused afterwards.
        super((safeBagClass == null) ? (safeBagClass = SafeBag.class) : safeBagClass);
        
        return;
    }

    /***************************************************************************/
    /**
     * Adds a SafeBag to this collection.
     *
     * @param bag  the SafeBag to add.
     */
    /**************************************************************************/
    public void addSafeBag(SafeBag bag) {
        // The bag is only stored here; nothing is decoded or sorted until loadBags or
        // loadBagsOfType runs.
        addComponent(bag);
    }

    /***************************************************************************/
    /**
     * Decodes every SafeBag in this collection and adds the result to the
     * collection matching the bag type.
     *
     * @param password  the password to use to decrypt the bags.
     *
     * @throws Pkcs12Exception if a bag could not be decoded or has an
     *          unsupported type
     */
    /**************************************************************************/
    public void loadBags(String password) throws Pkcs12Exception {
        //  Get an iterator of the bags. All elements should be a SafeBag.
        Iterator bags = iterator();

        //  Loop through each bag and add it to the correct collection.
        while (bags.hasNext()) {
            // The collections are never cleared, so calling this again, or after loadBagsOfType,
            // adds the same results a second time.
            SafeBag bag = (SafeBag)bags.next();
            Oid type = bag.getBagId();
            // Every bag is decoded with the password before its type is checked, so a bag of
            // unsupported type is still decoded before the exception is thrown.
            Object result = bag.decodeBag(password);
            // Plain and shrouded key bags both end up in keys, so the two cannot be told apart
            // afterwards.
            if (type.equals(Oids.certBag))
                certs.add(result);
            else if (type.equals(Oids.crlBag))
                crls.add(result);
            else if (type.equals(Oids.keyBag))
                keys.add(result);
            else if (type.equals(Oids.secretBag))
                secrets.add(result);
            else if (type.equals(Oids.shroudedKeyBag))
                keys.add(result);
            else if (type.equals(Oids.safeContentsBag)) {
                //  Nested SafeContents.
                SafeContents cks = (SafeContents)result;
                // The nested contents are loaded with the same password and their results appended
                // here, so the collections keep the bag order, depth first.
                cks.loadBags(password);
                keys.addAll(cks.keys);
                certs.addAll(cks.certs);
                secrets.addAll(cks.secrets);
                crls.addAll(cks.crls);
            }
            else
                throw new Pkcs12Exception( "Unsupported Bag Type: "
                                           + type.toString() );
        }

        //  Done!
        return;
    }

    /***************************************************************************/
    /**
     * Loads only the SafeBags in the Collection of SafeBags that are of the
     * specified type.
     *
     * @param type  the type of bags to load
     * @param password  the password to use to decrypt the bags.
     *
     * @throws Pkcs12Exception if a bag could not be decoded or has an
     *          unsupported type
     */
    /**************************************************************************/
    public void loadBagsOfType(Oid type, String password)
        throws Pkcs12Exception {
        //  Get an iterator of the bags. All elements should be a SafeBag.
        Iterator bags = iterator();

        //  Loop through each bag and add it to the correct collection.
        while (bags.hasNext()) {
            // Only shrouded key bags get the password; other types are decoded with null. A bag of
            // another type than the one asked for is skipped undecoded, but an unknown type still
            // throws.
            SafeBag bag = (SafeBag)bags.next();
            Oid bagType = bag.getBagId();
            Object result = null;
            if (bagType.equals(Oids.certBag)) {
                if (!type.equals(Oids.certBag))
                    continue;

                result = bag.decodeBag(null);
                certs.add(result);
            }
            else if (bagType.equals(Oids.crlBag)) {
                if (!type.equals(Oids.crlBag))
                    continue;

                result = bag.decodeBag(null);
                crls.add(result);
            }
            else if (bagType.equals(Oids.keyBag)) {
                if (!type.equals(Oids.keyBag))
                    continue;

                result = bag.decodeBag(null);
                keys.add(result);
            }
            else if (bagType.equals(Oids.secretBag)) {
                if (!type.equals(Oids.secretBag))
                    continue;

                result = bag.decodeBag(null);
                secrets.add(result);
            }
            else if (bagType.equals(Oids.shroudedKeyBag)) {
                if (!type.equals(Oids.shroudedKeyBag))
                    continue;

                result = bag.decodeBag(password);
                keys.add(result);
            }
            else if (bagType.equals(Oids.safeContentsBag)) {
                //  Nested SafeContents.
                SafeContents cks = (SafeContents)bag.decodeBag(null);
                // Nested contents are always opened, whatever type was asked for, and filtered by
                // the same type.
                cks.loadBagsOfType(type, password);
                keys.addAll(cks.keys);
                certs.addAll(cks.certs);
                secrets.addAll(cks.secrets);
                crls.addAll(cks.crls);
            }
            else
                throw new Pkcs12Exception( "Unsupported Bag Type: "
                                           + bagType.toString() );
        }

        //  Done!
        return;
    }

    /**
     * Element class handed to SequenceOf, set by the first SafeContents constructor.
     */
    static Class safeBagClass;

    /**
     * A missing class is reported as NoClassDefFoundError with the ClassNotFoundException as its
     * cause, so callers need handle no checked exception.
     */
    static Class classForName(String className) {
        try { return Class.forName(className); } catch (ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); }
    }
}
