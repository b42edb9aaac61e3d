package au.gov.briravik.clapi.packaging.xml.xpath;

import au.gov.briravik.common.utils.Utils;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Set of Nodes.
 *
 * A NodeSet is effectively a collection of Nodes represented as a NodeList.
 */
public class NodeSet implements NodeList
{
  /**
   * The collection of Nodes.
   */
  private final List nodes = new Vector();
  
  /**
   * Add a Node to this NodeSet.
   *
   * @param node The Node to add.
   */
  public void addNode(final Node node)
  {
    // Nulls are rejected, so item() never returns null for a valid index. Duplicates are kept and
    // order is insertion order; nothing enforces uniqueness.
    if (node == null)
      throw new IllegalArgumentException("NodeSet.addNode(Node) - The supplied Node is null.");
    
    nodes.add(node);
  }
  
  /**
   * Returns the indexth item in the collection. 
   *
   * @param index index into the collection.
   * @return The Node at the specified position in the NodeList.
   * @exception IndexOutOfBoundsException Thrown if that is not a valid index.
   */
  public Node item(final int index)
  {
    // An out-of-range index throws instead of returning null. For an empty set the message reports
    // the range 0 to -1.
    if (index < 0 || index >= nodes.size())
      throw new IndexOutOfBoundsException("NodeSet.item(int) - " + Utils.outOfRangeMessage(index, 0, nodes.size() - 1));
      
    return ((Node) nodes.get(index));
  }

  /**
   * The number of Nodes in the list. 
   *
   * @return  The number of Nodes in the list.
   */
  public int getLength()
  {
    return (nodes.size());
  }
}
