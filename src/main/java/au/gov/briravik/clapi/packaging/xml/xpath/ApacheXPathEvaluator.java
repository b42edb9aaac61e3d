package au.gov.briravik.clapi.packaging.xml.xpath;

import au.gov.briravik.clapi.packaging.xml.XMLUtils;

import java.util.Hashtable;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Apache XPath implementation.
 *
 * ApacheXPathEvaluator provides Apache XPath functions to the XML signative with evaluating Xpath expressions.
 *
 * @see XPathException
 */
public class ApacheXPathEvaluator implements XPathEvaluator
{
  /**
   * Create a new ApacheXPathEvaluator object.
   */
  public ApacheXPathEvaluator()
  {
    // Nothing to do.
  }

  /**
   * Evaluate an XPath expression.
   *
   * @param document The Document to use as the root context.
   * @param expression The XPath expression to evaluate.
   * @return A list of the matching Nodes.
   * @exception IllegalArgumentException Thrown if either of the parameters are null.
   * @exception XPathException Thrown if evaluaton of the XPath expression fails.
   */
  public NodeList evaluate(final Document document, final String expression) throws XPathException
  {
    // Null namespaces makes the resolver use its built-in prefix map.
    return evaluate(document, expression, null);
  }
  
  /**
   * Evaluate an XPath expression.
   *
   * @param document The Document to use as the root context.
   * @param expression The XPath expression to evaluate.
   * @param namespaces Mapping of prefix Strings to Namespace Strings.
   * @return A list of the matching Nodes.
   * @exception IllegalArgumentException Thrown if either of the parameters are null.
   * @exception XPathException Thrown if evaluaton of the XPath expression fails.
   */
  public NodeList evaluate(final Document document, final String expression, final Hashtable namespaces) throws XPathException
  {
    if (document == null)
      throw new IllegalArgumentException("ApacheXPathEvaluator.eval(Document, String) - The supplied Document is null.");

    if (expression == null)
      throw new IllegalArgumentException("ApacheXPathEvaluator.eval(Document, String) - The supplied String is null.");
    
    final ApachePrefixResolver resolver = new ApachePrefixResolver(document, namespaces);
    // Both the context and the DTM handle use the document element, not the document node. A
    // relative expression therefore starts at the root element.
    final XPathContext context = new XPathContext(document.getDocumentElement());
    final int docid = context.getDTMHandleFromNode(document.getDocumentElement());
    
    try
    {
      // XPath.SELECT compiles the text as a selection expression. A syntax error surfaces here as
      // TransformerException and is rethrown as XPathException.
      final XPath xpath = new XPath(expression, null, resolver, XPath.SELECT, null);
      // The result is read as a node list, so the expression is expected to yield a node-set.
      return xpath.execute(context, docid, resolver).nodelist();      
    }
    catch (TransformerException te)
    {
      throw new XPathException("ApacheXPathEvaluator.eval(Document, String)", te);
    }
  }

  /**
   * Evaluate an XPath expression.
   *
   * @param parent The Node containing the parent Nodes.
   * @param expression The XPath expression to evaluate.
   * @param root The root Node of the parent Node.
   * @return A list of the matching Nodes.
   * @exception IllegalArgumentException Thrown if any of the parameters are null.
   * @exception XPathException Thrown if evaluaton of the XPath expression fails.
   */
  public NodeList evaluate(final NodeList parent, final String expression, final Node root) throws XPathException
  {
    // Null namespaces makes the resolver use its built-in prefix map.
    return evaluate(parent, expression, root, null);
  }
  
  /**
   * Evaluate an XPath expression.
   *
   * @param parent The Node containing the parent Nodes.
   * @param expression The XPath expression to evaluate.
   * @param root The root Node of the parent Node.
   * @param namespaces Mapping of prefix Strings to Namespace Strings.
   * @return A list of the matching Nodes.
   * @exception IllegalArgumentException Thrown if any of the parameters are null.
   * @exception XPathException Thrown if evaluaton of the XPath expression fails.
   */
  public NodeList evaluate(final NodeList parent, final String expression, final Node root, final Hashtable namespaces) throws XPathException
  {
    if (parent == null)
      throw new IllegalArgumentException("ApacheXPathEvaluator.eval(NodeList, String, Node) - The supplied NodeList is null.");
    
    if (expression == null)
      throw new IllegalArgumentException("ApacheXPathEvaluator.eval(NodeList, String, Node) - The supplied String is null.");
    
    if (root == null)
      throw new IllegalArgumentException("ApacheXPathEvaluator.eval(NodeList, String, Node) - The supplied Node is null.");
    
    try
    {
      // One context, resolver and compiled expression serve every listed node. Only the context
      // node changes from one iteration to the next.
      final XPathContext context = new XPathContext(root);
      final ApachePrefixResolver resolver = new ApachePrefixResolver(root, namespaces);
      final XPath xpath = new XPath(expression, null, resolver, XPath.SELECT, null);
      final NodeSet nodes = new NodeSet();
      
      // This is a filter. Each node of parent is kept, in its original order, when the expression
      // is true with that node as context. An empty parent gives an empty NodeSet, and a node
      // listed twice is kept twice.
      for (int pos = 0; pos < parent.getLength(); ++pos)
      {
        final Node item = parent.item(pos);
        Node child = item;
        
        // Evaluate against the wrapped Node, but keep the listed Node in the result.
        if (child instanceof XMLUtils.MyDocifiedText)
        {
          final XMLUtils.MyDocifiedText mdt = (XMLUtils.MyDocifiedText) child;
          child = mdt.wrappedNode;
        }
        
        // bool() applies XPath boolean conversion. A node-set is true when non-empty, a number
        // when non-zero and not NaN, and a string when non-empty.
        if (xpath.execute(context, child, resolver).bool())
          nodes.addNode(item);
      }
      
      return (nodes);
    }
    catch (TransformerException te)
    {
      throw new XPathException("ApacheXPathEvaluator.eval(NodeList, String, Node)", te);
    }
  }
}
