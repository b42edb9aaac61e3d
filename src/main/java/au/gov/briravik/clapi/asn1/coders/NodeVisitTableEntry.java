/*
 * Node in a NodeVisitTable bucket chain, holding the cached hash, the key matched by identity, its
 * value and the next node.
 */
package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.clapi.asn1.ASN1Interface;

final class NodeVisitTableEntry {
    final int hash;
    final ASN1Interface key;
    Object value;
    NodeVisitTableEntry next;

    NodeVisitTableEntry(int hash, ASN1Interface key, Object value, NodeVisitTableEntry next)
    {
        this.hash = hash;
        this.key =  key;
        this.value = value;
        this.next = next;
    }
}
