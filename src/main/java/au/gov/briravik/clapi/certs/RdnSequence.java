/*
 * Holds a distinguished name as an ordered list of RelativeDistinguishedName components and
 * converts it to and from comma-joined text. parse splits the text at delimiters found by
 * getNextDelimiterIndex and adds each piece at the end or the front of the list. format walks the
 * list and appends or prepends each formatted RDN, so the top flag picks the order in both
 * directions. Equality compares DER encodings, while hashCode hashes the prepend-ordered string.
 */
package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.SequenceOf;
import au.gov.briravik.clapi.common.X500AttributeOid;

import java.security.cert.CertificateException;
import java.util.Iterator;

/**
 <pre>
      RDNSequence ::= SEQUENCE OF RelativeDistinguishedName
</pre>
 */
public final class RdnSequence extends SequenceOf {
    private static final char[] delimiters = {',', ';'};
    static Class rdnClass;

    public RdnSequence() {
        // The element class is cached in rdnClass on first construction and handed to SequenceOf
        // as the type of every component.
        super(rdnClass == null ? (rdnClass = RelativeDistinguishedName.class) : rdnClass);
    }

    public String toString() {
        return this.format(null, false);
    }

    /**
     Two RDN sequences are equal when their DER encodings are.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RdnSequence)) {
            return false;
        }
        try {
            // Any failure while encoding either side makes the objects unequal rather than
            // propagating.
            return this.getEncoded().equals(((RdnSequence) obj).getEncoded());
        } catch (Exception e) {
            return false;
        }
    }

    public int hashCode() {
        return this.toString().hashCode();
    }

    public String toStringOrdered(boolean top) {
        return this.format(null, top);
    }

    public String format(X500AttributeOid ordered, boolean top) {
        StringBuffer rdnSequence = new StringBuffer();
        Iterator it = this.iterator();

        while (it.hasNext()) {
            RelativeDistinguishedName next = (RelativeDistinguishedName) it.next();
            String rdnValue = next.formatRdn(ordered);
            // RDNs that format to an empty string are skipped together with their separating
            // comma.
            if (rdnValue.length() != 0) {
                if (rdnSequence.length() != 0) {
                    if (top) {
                        rdnSequence.append(',');
                    } else {
                        // With top false each later RDN goes in front, so components A, B, C give
                        // "C,B,A".
                        rdnSequence.insert(0, ',');
                    }
                }

                if (top) {
                    rdnSequence.append(rdnValue);
                } else {
                    rdnSequence.insert(0, rdnValue);
                }
            }
        }

        return rdnSequence.toString();
    }

    public void parse(String rdnSequenceStr, boolean appendToTop) throws CertificateException {
        this.clearComponents();
        // A null or empty string leaves the sequence cleared and empty. The string is trimmed only
        // after this check, so all-blank input still yields one RDN built from "".
        if (rdnSequenceStr != null && !rdnSequenceStr.equals("")) {
            rdnSequenceStr = rdnSequenceStr.trim();

            int rdnValue;
            int lastIndex = 0;
            // Each piece before a delimiter is added, and the text after the last delimiter is
            // added below. For example, "CN=a,O=b" with appendToTop false gives [O=b, CN=a].
            while ((rdnValue = getNextDelimiterIndex(rdnSequenceStr, lastIndex)) != Integer.MAX_VALUE) {
                if (appendToTop) {
                    this.addComponent(new RelativeDistinguishedName(rdnSequenceStr.substring(lastIndex, rdnValue)));
                } else {
                    this.insertComponent(0, new RelativeDistinguishedName(rdnSequenceStr.substring(lastIndex, rdnValue)));
                }

                lastIndex = rdnValue + 1;
            }

            if (appendToTop) {
                this.addComponent(new RelativeDistinguishedName(rdnSequenceStr.substring(lastIndex)));
            } else {
                this.insertComponent(0, new RelativeDistinguishedName(rdnSequenceStr.substring(lastIndex)));
            }

        }
    }

    /**
     Retrieve the index of the next delimiter that is <emph>not</emph> escaped or embedded within an unescaped pair of quotes.
     */
    private static int getNextDelimiterIndex(String input, int start) {
        if (input == null) {
            throw new IllegalArgumentException("RdnSequence.getNextDelimiterIndex(String, int) - The supplied String is null.");
        } else if (start < 0) {
            throw new IllegalArgumentException("RdnSequence.getNextDelimiterIndex(String, int) - The supplied int < 0.");
        }

        int minIndex = Integer.MAX_VALUE;
        // Each delimiter character is scanned separately from start, and the smallest index found
        // is kept. Integer.MAX_VALUE means none was found.
        for (int d = 0; d < delimiters.length; ++d) {
            int quoteCount = 0;
            int i = start;
            while (i < input.length()) {
                if (input.charAt(i) == delimiters[d]) {
                    // A delimiter ends the scan when it is at index 0, or when it has no preceding
                    // backslash and an even number of quotes has been seen. In "O=\"x,y\",C=AU"
                    // the comma at 5 follows one quote and is skipped, and the comma at 8 is
                    // returned.
                    if (i > 0 && input.charAt(i - 1) != '\\' && quoteCount % 2 == 0 || i == 0) {
                        break;
                    }
                } else if(input.charAt(i) == '\"' && i > 0 && input.charAt(i - 1) != '\\') {
                    quoteCount++;
                }
                
                i++;
            }

            if (i < input.length()) {
                minIndex = Math.min(minIndex, i);
            }
        }

        return minIndex;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The ClassNotFoundException is kept as the cause of the thrown error.
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }
}
