/*
 * Orders namespace declaration attributes by the prefix they declare, and refuses any attribute
 * whose namespace URI is not the xmlns namespace, so a list to be sorted must first be split from
 * ordinary attributes.
 */
package au.gov.briravik.clapi.packaging.xml.signature.c14n;

import java.util.Comparator;

import org.w3c.dom.Attr;

class NamespaceAttributeComparator implements Comparator {

    NamespaceAttributeComparator() {
    }

    public int compare(Object a, Object b) {
        Attr attr1 =(Attr) a;
        Attr attr2 =(Attr) b;
        String ns1 = attr1.getNamespaceURI();
        String ns2 = attr2.getNamespaceURI();
        if ((ns1 == null) || (!ns1.equals("http://www.w3.org/2000/xmlns/"))) throw new IllegalArgumentException(new StringBuffer().append("NamespaceAttributeCompare.compare(Object, Object) - You must supply namespace attributes: ").append(attr1.getNodeName()).append("=\"").append(attr1.getNodeValue()).append("\" is not a namespace !").toString());
        if ((ns2 == null) || (!ns2.equals("http://www.w3.org/2000/xmlns/"))) throw new IllegalArgumentException(new StringBuffer().append("NamespaceAttributeCompare.compare(Object, Object) - You must supply namespace attributes: ").append(attr2.getNodeName()).append("=\"").append(attr2.getNodeValue()).append("\" is not a namespace !").toString());
        String localName1 = attr1.getLocalName();
        String localName2 = attr2.getLocalName();
        // The default declaration has local name "xmlns"; mapping it to "" sorts it first, e.g.
        // xmlns against xmlns:a compares "" with "a" and returns a negative value.
        if (localName1.equals("xmlns")) localName1 = "";
        if (localName2.equals("xmlns")) localName2 = "";
        return localName1.compareTo(localName2);
    }
}
