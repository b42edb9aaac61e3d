package au.gov.briravik.clapi.packaging.xml.xpath;

import java.util.Hashtable;

import org.apache.xml.utils.PrefixResolverDefault;
import org.w3c.dom.Node;

/**
 * Implementation of PrefixResolver used by ApacheXPathEvaluator.
 *
 * @see ApacheXPathEvaluator
 */
class ApachePrefixResolver extends PrefixResolverDefault
{
  /**
   * Hash table of default prefix mappings.
   */
  private static final Hashtable DEFAULT_PREFIXES = new Hashtable();
  
  /**
   * Hash table of prefix mappings for this PrefixResolver.
   */
  private Hashtable prefixMap;
  
  /**
   * Creates a new ApachePrefixResover instance.
   *
   * @param node The context Node for the resolver.
   * @param prefixes Mapping of prefix Strings to Namespace Strings.
   */
  public ApachePrefixResolver(final Node node, final Hashtable prefixes)
  {
    // The context node goes to the parent so that a prefix missing from the map can still be
    // resolved from the declarations in scope at that node.
    super(node);
    ApachePrefixResolver.DEFAULT_PREFIXES.put("ds", "http://www.w3.org/2000/09/xmldsig#");
    ApachePrefixResolver.DEFAULT_PREFIXES.put("dsig", "http://www.w3.org/2000/09/xmldsig#");
    ApachePrefixResolver.DEFAULT_PREFIXES.put("wsse", "http://schemas.xmlsoap.org/ws/2003/06/secext");
    ApachePrefixResolver.DEFAULT_PREFIXES.put("csi", "http://csi.business.gov.au/CSI/2004/04/csi");
    // A caller-supplied map replaces the four built-in prefixes rather than adding to them.
    // Passing null selects the built-ins.
    prefixMap = ((prefixes == null) ? ApachePrefixResolver.DEFAULT_PREFIXES : prefixes);
  }

  /**
   * Get the Namespace associated with the specified prefix String.
   *
   * @param prefix The prefix String.
   * @param node The context Node.
   * @return The associated Namespace or null if there isn't one.
   * @exception IllegalArgumentException Thrown if the supplied String is null.
   */
  public String getNamespaceForPrefix(final String prefix, final Node node)
  {
    if (prefix == null)
      throw new IllegalArgumentException("ApachePrefixResolver.getNamespaceForPrefix(String, Node) - The supplied String is null.");

    // Map entries take priority over the document's own declarations. The context node is
    // consulted only when the prefix is unmapped, and null comes back if neither knows it.
    final String namespace = (String) prefixMap.get(prefix);
    
    return ((namespace != null) ? namespace : super.getNamespaceForPrefix(prefix, node));
  }
}
