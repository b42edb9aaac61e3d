package au.gov.briravik.clapi.packaging.xml.xpath;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates XPath expressions for the XML signature. The prefixes "ds"/"dsig", "wsse" and "csi" are
 * known by default.
 *
 * @see ApacheXPathEvaluator
 */
public interface XPathEvaluator
{
  /**
   * Selects the Nodes of the Document matching the expression.
   */
  NodeList evaluate(Document document, String expression) throws XPathException;

  /**
   * Selects the Nodes of the Document matching the expression, with the given prefix to namespace mapping.
   */
  NodeList evaluate(Document document, String expression, Hashtable namespaces) throws XPathException;

  /**
   * Keeps the Nodes of the list for which the expression is true.
   */
  NodeList evaluate(NodeList parent, String expression, Node root) throws XPathException;

  /**
   * Keeps the Nodes of the list for which the expression is true, with the given prefix to namespace mapping.
   */
  NodeList evaluate(NodeList parent, String expression, Node root, Hashtable namespaces) throws XPathException;

  /**
   * Returns the evaluator to use.
   *
   * @return a new XPathEvaluator.
   */
  static XPathEvaluator getInstance()
  {
    // A new instance is built on every call, and nothing is cached here. Callers that evaluate
    // repeatedly each get a fresh evaluator.
    return new ApacheXPathEvaluator();
  }
}
