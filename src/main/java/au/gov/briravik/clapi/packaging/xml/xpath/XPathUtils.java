package au.gov.briravik.clapi.packaging.xml.xpath;

import au.gov.briravik.clapi.packaging.xml.XMLUtils;
import au.gov.briravik.common.ByteArray;

import java.util.Enumeration;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static utility functions that aid XPath processing.
 */
public final class XPathUtils
{
  private XPathUtils()
  {
    // block instantiation and subclass
  }
  
  /**
   * Create a set of Nodes from the specified Node for use with XPath evaluation.
   *
   * @param node The Node to parse.
   * @param includeComments A flag indicating if Comments should be included in the returned Set of Nodes.
   * @return A Set of all the Nodes that should be passed to the Node in an XPath evaluation.
   * @exception XPathException Thrown if parsing of the specified Node fails.
   * @exception IllegalArgumentException Thrown if the specified Node is null.
   */
  public static NodeList toXPathNodeSet(final Node node, final boolean includeComments) throws XPathException
  {
    // The public entry checks its argument, then fills one shared NodeSet through the recursive
    // overload.
    if (node == null)
      throw new IllegalArgumentException("XPathUtils.toNodeSet(Node, boolean) - The supplied Node is null.");
    
    final NodeSet nodeset = new NodeSet();
    toXPathNodeSet(node, includeComments, nodeset);
    
    return nodeset;
  }
  
  private static void toXPathNodeSet(final Node node, final boolean includeComments, final NodeSet nodeset) throws XPathException
  {
    if (node == null)
    {
      throw new IllegalArgumentException("XPathUtils.toNodeSet(NNode, boolean, NodeSet) - The supplied Node is null.");
    }
    
    if (nodeset == null)
    {
      throw new IllegalArgumentException("XPathUtils.toNodeSet(Node, boolean, NodeSet) - The supplied NodeSet is null.");
    }
    
    // Nodes are added in document order: the element, then its namespace declarations, then its
    // other attributes, then its children depth first. Node types not listed below are silently
    // skipped.
    switch (node.getNodeType())
    {
      case Node.ELEMENT_NODE:
        nodeset.addNode(node); // Elements are always included.
        // Namespace declarations come from XMLUtils.getNamespaceAttributesInAncestors rather than
        // from this element's own attribute map.
        final Enumeration namespaces = XMLUtils.getNamespaceAttributesInAncestors(node).elements();
        while (namespaces.hasMoreElements())
        {
          final Attr attr = (Attr) namespaces.nextElement();
          // Only xmlns="" is skipped. A prefixed declaration with an empty value is still added.
          if (attr.getNodeName().equals("xmlns") && attr.getNodeValue().length() == 0) // Skip default namespace declarations with an empty value.
            continue;
          nodeset.addNode(attr);
        }
        
        final NamedNodeMap attmap = node.getAttributes();
        
        for (int pos = 0; pos < attmap.getLength(); ++pos)
        {
          final Node att = attmap.item(pos);
          
          // Both xmlns and xmlns:* are excluded here so that no declaration is added a second
          // time.
          if (!att.getNodeName().equals("xmlns") && !att.getNodeName().startsWith("xmlns:")) // Namespace definitions are handled above.
            nodeset.addNode(att);
        }        
        
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
          toXPathNodeSet(child, includeComments, nodeset);
        break;
              
      case Node.ATTRIBUTE_NODE:
      // Leaf nodes are added as they are. An attribute passed in directly is included even though
      // no element was visited.
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
      case Node.PROCESSING_INSTRUCTION_NODE:
        nodeset.addNode(node);
        break;
              
      // Entity references and the document node contribute only their children, never themselves.
      case Node.ENTITY_REFERENCE_NODE:
      case Node.DOCUMENT_NODE:
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
          toXPathNodeSet(child, includeComments, nodeset);
        break;
        
      case Node.COMMENT_NODE:
        if (includeComments)
          nodeset.addNode(node);
        break;
          
      // These types end the whole traversal with XPathException, and nothing built so far is
      // returned.
      case Node.ENTITY_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
      case Node.NOTATION_NODE:
        // Should not be possible with standard parsing and verification.
        throw new XPathException("XPathUtils.toNodeSet(Node, boolean, NodeSet) - Invalid Node type '" + node.getNodeType() + "'");
          
      case Node.DOCUMENT_TYPE_NODE:
        // Irrelevant so ignored.
        break;
    }
  }

  /**
   * Represent a Set of Nodes as a ByteArray.
   *
   * @param nodeset The Set of Nodes to process.
   * @return A ByteArray representation of a Set of Nodes.
   * @exception IllegalArgumentException Thrown if the specified NodeList is null.
   */
  public static ByteArray toByteArray(final NodeList nodeset)
  {
    if (nodeset == null)
      throw new IllegalArgumentException("XPathUtils.toByteArray(NodeList) - The supplied NodeList is null.");
    
    final ByteArray bab = new ByteArray();
    // Output is a count line followed by one toString() line per node, each ending in CRLF. For
    // example, two nodes give three lines. The bytes use the platform default charset.
    bab.append(("Number of Items = " + nodeset.getLength() + "\r\n").getBytes());

    for (int pos = 0; pos < nodeset.getLength(); ++pos)
    {
      final Node node = nodeset.item(pos);
      bab.append((node.toString() + "\r\n").getBytes());
    }

    return bab;
  }
}
