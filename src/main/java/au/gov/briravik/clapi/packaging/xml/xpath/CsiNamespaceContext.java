/*
 * Maps XML namespace prefixes to namespace URIs and back through the standard NamespaceContext
 * lookups. The constructor fills two static tables with four default prefixes for three URIs. With
 * no supplied mapping, an instance uses both static tables directly. Otherwise it uses the
 * supplied prefix-to-URI table and builds the reverse URI-to-prefixes index on the first getPrefix
 * or getPrefixes call.
 */
package au.gov.briravik.clapi.packaging.xml.xpath;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

/**
 * Implementation of NamespaceContext providing mappings for various namespaces.
 */
class CsiNamespaceContext implements NamespaceContext
{
  /**
   * Default prefix-to-URI and URI-to-prefix-list tables, shared by every instance.
   */
  private static final Hashtable DEFAULT_URIS = new Hashtable();
  private static final Hashtable DEFAULT_PREFIXES = new Hashtable();
  
  private Hashtable namespaceUris;
  private Hashtable prefixesByUri;

  /**
   * Creates a new CsiNamespaceContext object.
   *
   * @param namespaces Mapping of prefix Strings to Namespace Strings.
   */
  public CsiNamespaceContext(final Hashtable namespaces)
  {
    // Each construction puts the same keys again, so the tables stay at four prefixes and three
    // URIs, though the prefix lists are replaced with new ones.
    CsiNamespaceContext.DEFAULT_URIS.put("ds", "http://www.w3.org/2000/09/xmldsig#");
    CsiNamespaceContext.DEFAULT_URIS.put("dsig", "http://www.w3.org/2000/09/xmldsig#");
    CsiNamespaceContext.DEFAULT_URIS.put("wsse", "http://schemas.xmlsoap.org/ws/2003/06/secext");
    CsiNamespaceContext.DEFAULT_URIS.put("csi", "http://csi.business.gov.au/CSI/2004/04/csi");
    
    List prefixes = new LinkedList();
    prefixes.add("ds");
    prefixes.add("dsig");
    CsiNamespaceContext.DEFAULT_PREFIXES.put("http://www.w3.org/2000/09/xmldsig#", prefixes);
    
    prefixes = new LinkedList();
    prefixes.add("wsse");
    CsiNamespaceContext.DEFAULT_PREFIXES.put("http://schemas.xmlsoap.org/ws/2003/06/secext", prefixes);
    
    prefixes = new LinkedList();
    prefixes.add("csi");
    CsiNamespaceContext.DEFAULT_PREFIXES.put("http://csi.business.gov.au/CSI/2004/04/csi", prefixes);
    
    namespaceUris = null;
    prefixesByUri = null;
    
    if (namespaces == null)
    {
      namespaceUris = CsiNamespaceContext.DEFAULT_URIS;
      prefixesByUri = CsiNamespaceContext.DEFAULT_PREFIXES;
    }
    else
    {
      // The reverse index stays null here; the supplied table is held by reference, so entries
      // added to it before the first prefix lookup still appear in the index.
      namespaceUris = namespaces;
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getNamespaceURI(final String prefix)
  {
    return ((String) namespaceUris.get(prefix));
  }

  /**
   * {@inheritDoc}
   */
  public Iterator getPrefixes(final String namespaceURI)
  {
    if (prefixesByUri == null)
      buildPrefixIndex();
    
    final List prefixes = (List) prefixesByUri.get(namespaceURI);
    return ((prefixes == null) ? new LinkedList().iterator() : prefixes.iterator());
  }

  /**
   * {@inheritDoc}
   */
  public String getPrefix(final String namespaceURI)
  {
    if (prefixesByUri == null)
      buildPrefixIndex();
    
    final List prefixes = (List) prefixesByUri.get(namespaceURI);
    // Every list in the index holds at least one prefix, so get(0) is safe for a known URI; for
    // the defaults the signature URI gives "ds", and an unknown URI gives null.
    return ((prefixes == null) ? null : (String) prefixes.get(0));
  }

  /**
   * Builds the reverse mapping from Namespace to the list of its prefixes.
   */
  private void buildPrefixIndex()
  {
    // The first pass creates one empty list per distinct URI and the second appends each prefix to
    // its URI's list, so {a->urn:x, b->urn:x} becomes {urn:x->[a, b]}, with the order following
    // Hashtable key iteration.
    final Hashtable byPrefix = namespaceUris;
    final Hashtable index = new Hashtable();
    final Collection values = byPrefix.values();
    System.out.println(values.size());
    for (Iterator iter = values.iterator(); iter.hasNext(); )
      index.put(iter.next(), new LinkedList());
            
    for (Iterator iter = byPrefix.keySet().iterator(); iter.hasNext(); )
    {
      final Object prefix = iter.next();
      ((List) index.get(byPrefix.get(prefix))).add(prefix);
    }
    
    prefixesByUri = index;
  }
}
