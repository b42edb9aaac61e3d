/*
 * Orders ordinary attributes: those with no namespace come first, sorted by local name, then
 * namespaced ones, sorted by namespace URI and then local name; a namespace declaration on either
 * side raises IllegalArgumentException.
 */
package au.gov.briravik.clapi.packaging.xml.signature.c14n;

import java.util.Comparator;

import org.w3c.dom.Attr;

class NonNamespaceAttributeComparator implements Comparator {

    NonNamespaceAttributeComparator() {
    }

    public int compare(Object a, Object b) {
        Attr attr1 =(Attr) a;
        Attr attr2 =(Attr) b;
        String ns1 = attr1.getNamespaceURI();
        String ns2 = attr2.getNamespaceURI();
        if ((ns1 != null) && (ns1.equals("http://www.w3.org/2000/xmlns/"))) throw new IllegalArgumentException(new StringBuffer().append("NonNamespaceAttributeCompare.compare(Object, Object) - You must not supply namespace attributes: ").append(attr1.getNodeName()).append("=\"").append(attr1.getNodeValue()).append("\" is a namespace !").toString());
        if ((ns2 != null) && (ns2.equals("http://www.w3.org/2000/xmlns/"))) throw new IllegalArgumentException(new StringBuffer().append("NonNamespaceAttributeCompare.compare(Object, Object) - You must not supply namespace attributes: ").append(attr2.getNodeName()).append("=\"").append(attr2.getNodeValue()).append("\" is a namespace !").toString());
        if ((ns1 == null) && (ns2 == null)) {
            return attr1.getLocalName().compareTo(attr2.getLocalName());
        }
        // When exactly one side is unqualified, that side always sorts first, e.g. an unqualified
        // "z" precedes "a" in urn:x whatever the names.
        if ((ns1 == null) && (ns2 != null)) {
            return -1;
        }
        if (ns2 == null) {
            return 1;
        }
        // With both qualified, the URI decides first, so urn:a/z precedes urn:b/a; the local name
        // only breaks ties.
        int d = ns1.compareTo(ns2);
        if (d != 0) return d;
        return attr1.getLocalName().compareTo(attr2.getLocalName());
    }
}
