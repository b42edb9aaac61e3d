/*
 * Holds a relative distinguished name as a set of attribute type and value components. It is
 * either built empty, or filled by parsing a string such as "CN=A+O=B" into one component per
 * separating plus sign. formatRdn turns it back into text by joining each component's RFC 1779
 * string with '+', and toString calls it with a null argument.
 */
package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.clapi.common.X500AttributeOid;

import java.security.cert.CertificateException;
import java.util.Iterator;

/**
 <pre>
      RelativeDistinguishedName ::=
           SET OF AttributeValueAssertion
</pre>
 */
public final class RelativeDistinguishedName extends SetOf {
    /**
     * Element class shared by both constructors; it is set on the first construction and reused
     * after that.
     */
    static Class avaClass;

    public RelativeDistinguishedName() {
        super(avaClass == null ? (avaClass = AttributeTypeAndValue.class) : avaClass);
    }

    public RelativeDistinguishedName(String rdn) throws CertificateException {
        super(avaClass == null ? (avaClass = AttributeTypeAndValue.class) : avaClass);
        if (rdn == null) {
            throw new IllegalArgumentException("RelativeDistinguishedName(String) - The supplied String is null.");
        } else {
            this.parse(rdn);
        }
    }

    public String toString() {
        return this.formatRdn(null);
    }

    public String formatRdn(X500AttributeOid included) {
        StringBuffer rdn = new StringBuffer();
        Iterator it = this.iterator();

        while (it.hasNext()) {
            AttributeTypeAndValue next = (AttributeTypeAndValue) it.next();
            String avaValue = next.toRfc1779String(included);
            if (avaValue.length() != 0) {
                if (rdn.length() != 0) {
                    rdn.append('+');
                }

                rdn.append(avaValue);
            }
        }

        return rdn.toString();
    }

    private void parse(String rdn) throws CertificateException {
        // Clears any earlier components so that the set holds only what this string yields.
        this.clearComponents();
        if (rdn != null && !rdn.equals("")) {
            rdn = rdn.trim();

            int lastIndex = 0;
            int index;
            int searchFrom;
            // A '+' splits only when an even number of unescaped quotes lies between the last
            // split and it, and the '+' is not escaped. For A="x+y"+B=z, the first '+' has one
            // quote before it, so it is skipped. The second has two, so it splits. Quotes are
            // counted from lastIndex, not searchFrom, so a skipped '+' does not reset the count.
            for(searchFrom = 0; (index = rdn.indexOf('+', searchFrom)) != -1; searchFrom = index + 1) {
                int quoteCount = 0;

                for(int i = lastIndex; i < index; ++i) {
                    if(rdn.charAt(i) == '\"' && (i <= 0 || rdn.charAt(i - 1) != '\\')) {
                        ++quoteCount;
                    }
                }

                // an escaped or quoted '+' belongs to the current value
                if(quoteCount % 2 == 0 && index > 0 && rdn.charAt(index - 1) != '\\') {
                    this.addComponent(new AttributeTypeAndValue(rdn.substring(lastIndex, index)));
                    lastIndex = index + 1;
                }
            }

            // The text after the last split always becomes the final component, so a string with
            // no splitting '+' yields exactly one component.
            this.addComponent(new AttributeTypeAndValue(rdn.substring(lastIndex)));
        }
    }

    /**
     * Wraps a ClassNotFoundException in a NoClassDefFoundError, keeping it as the cause, so
     * callers need no checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }
}
