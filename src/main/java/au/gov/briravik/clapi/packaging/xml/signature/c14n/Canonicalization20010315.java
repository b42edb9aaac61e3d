/*
 * Serializes a parsed stream, a DOM node or a node list as canonical XML text encoded as UTF-8,
 * with comments emitted only when the constructor was given the #WithComments URI. The stream and
 * node entry points go through canonicalizeNode, a recursive tree walk that keeps a stack holding
 * one namespace Hashtable per open element. With that stack, renderNamespaces can leave out a
 * declaration the enclosing element already wrote with the same value. The node-list entry point
 * first regroups the list: canonicalizeNodeList bundles each run of attribute nodes with their
 * owner element as an Attributes entry. canonicalizeListItem then nests the following descendants
 * inside each element and writes only the attributes present in the list. The rootNode field is
 * per-call state on the instance, set by each public canonicalize method before output starts.
 */
package au.gov.briravik.clapi.packaging.xml.signature.c14n;

import au.gov.briravik.clapi.packaging.xml.XMLException;
import au.gov.briravik.clapi.packaging.xml.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * This class provides support for Canonicalization 20010315.
 *
 */
public class Canonicalization20010315 {

	/**
	 * Set only by the constructor: true for the #WithComments URI and false for the plain one;
	 * canonicalizeNode checks it to decide whether comment nodes produce any output.
	 */
	private boolean withComments;
	
	/**
	 * Holds the constructor's URI unchanged; after construction it is always one of the two
	 * accepted values, because any other value makes the constructor throw.
	 */
	public String algorithm;
	/**
	 * Holds the node given to canonicalize(Node, OutputStream), or null on the NodeList path;
	 * renderNamespaces passes it to hasNoElementAncestor, so two calls running at once on one
	 * instance share this value.
	 */
	private Node rootNode;

    
    /**
	 * Constructor Canonicalization20010315
	 *
	 * @param algorithm2
	 * @throws IllegalArgumentException
	 */
	public Canonicalization20010315(String algorithm2) {

		if (algorithm2 == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315(String) - The supplied algorithm is null.");
		}

		this.algorithm = algorithm2;

		// The URI must match exactly, so one that differs only in case or has trailing whitespace
		// ends up in the throwing else branch.
		if (this.algorithm.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) {
			this.withComments = false;
		} else if (this.algorithm
				.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments")) {
			this.withComments = true;
        } else {
            throw new IllegalArgumentException("Canonicalization20010315(String) - Unsupported CanonicalizationMethod '"+algorithm+"'");
        }
    }

    

	/**
	 * Method canonicalize
	 *
	 * @param in
	 * @param out
	 * @throws CanonicalizationException
	 * @throws IOException
	 * 
	 */
    public void canonicalize(InputStream in, OutputStream out) throws CanonicalizationException, IOException {

		if (in == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(InputStream, OutputStream) - The supplied InputStream is null.");
		}

		if (out == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(InputStream, OutputStream) - The supplied OutputStream is null.");
		}

		try {
			// Parsing completes before any output is written; an XMLException from
			// XMLUtils.getDocument is wrapped as a CanonicalizationException, while IOExceptions
			// from the serialization step propagate unchanged.
			canonicalize(XMLUtils.getDocument(in, false, true), out);
		} catch (XMLException e) {
			throw new CanonicalizationException(
					"Canonicalization20010315.canonicalize(InputStream, OutputStream)", e);
		}
	}

	/**
	 * Method canonicalize
	 *
	 * @param root
	 * @param out
	 * @throws CanonicalizationException
	 * @throws IOException
	 */
	public void canonicalize(Node root, OutputStream out) throws CanonicalizationException,
			IOException {

		if (root == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Node, OutputStream) - The supplied Node is null.");
		}

		if (out == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Node, OutputStream) - The supplied OutputStream is null.");
		}

		// Must be set before the walk starts, because renderNamespaces reads it to suppress
		// xmlns="" on the starting element.
		this.rootNode = root;

		PrintWriter writer;

		try {
			// Output is always UTF-8, whatever encoding the source document declared; the catch
			// turns the checked UnsupportedEncodingException into a CanonicalizationException.
			writer = new PrintWriter(new OutputStreamWriter(out, "UTF8"));
		} catch (UnsupportedEncodingException e) {
			throw new CanonicalizationException(
					"Canonicalization20010315.canonicalize(Node, OutputStream)", e);
		}

		// A fresh, empty stack marks the starting point: with no parent table, renderNamespaces
		// writes every in-scope declaration on the first element, subject only to its xmlns:xml
		// and xmlns="" rules.
		canonicalizeNode(new Stack(), root, writer);
		// Flushes but never closes, so out stays open and usable by the caller afterwards.
		writer.flush();
	}

	public void canonicalize(NodeList nodeList, OutputStream out) throws CanonicalizationException,
			IOException {

		if (nodeList == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Node, OutputStream) - The supplied Node is null.");
		}

		if (out == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Node, OutputStream) - The supplied OutputStream is null.");
		}

		// Cleared so that a node left from an earlier canonicalize(Node, OutputStream) call on
		// this instance is not used for this list.
		this.rootNode = null;

		PrintWriter writer;

		try {
			writer = new PrintWriter(new OutputStreamWriter(out, "UTF8"));
		} catch (UnsupportedEncodingException e) {
			throw new CanonicalizationException(
					"Canonicalization20010315.canonicalize(Node, OutputStream)", e);
		}

		// Attribute nodes in the list are never written as standalone nodes; canonicalizeNodeList
		// first bundles them with their owner element.
		canonicalizeNodeList(nodeList, writer);
		writer.flush();
	}

	private void canonicalizeNode(Stack parents, Node node, Writer writer)
			throws CanonicalizationException, IOException {

		if (parents == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Stack, Node, Writer) - the supplied Stack is null.");
		}

		if (node == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Stack, Node, Writer) - the supplied Node is null.");
		}

		if (writer == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Stack, Node, Writer) - the supplied Writer is null.");
		}

		// Node types the switch does not list, such as a document type node, fall through and
		// write nothing.
		int type = node.getNodeType();

		switch (type) {
		case Node.ELEMENT_NODE:
			// The opening tag is the name, then namespace declarations, then the other attributes;
			// renderNamespaces must run first because it pushes this element's table, which
			// renderAttributes then reads from the top of the stack.
			writer.write("<");
			writer.write(node.getNodeName());

			// Apply namespaces (if necessary) and push them onto the Stack
			renderNamespaces(parents, (Element) node, writer);

			// Sort and render attrs
            renderAttributes(parents, (Element) node, writer);

            writer.write(">");
			// Children are written in DOM order and share the same stack, so nested elements
			// compare their declarations against this element's table.
			for (Node currentChild = node.getFirstChild(); currentChild != null; currentChild = currentChild
					.getNextSibling()) {
				canonicalizeNode(parents, currentChild, writer);
			}

			// Balances the push made in renderNamespaces; without it, later siblings would compare
			// their declarations against this element's table instead of the parent's.
			parents.pop();
			writer.write("</");
			writer.write(node.getNodeName());
			writer.write(">");
			break;

		case Node.TEXT_NODE:
		// CDATA content is written as escaped text, so the output contains no CDATA markers.
		case Node.CDATA_SECTION_NODE:
			if (node.getNodeValue() != null) {
				writeText(node.getNodeValue(), writer);
			}

			break;

		case Node.ATTRIBUTE_NODE:
			// Reached when an Attr is passed directly as the root, because element attributes are
			// not DOM children; it is written as ' name="value"'.
			writeAttribute((Attr) node, writer);
			break;

		case Node.ENTITY_REFERENCE_NODE:
		// Entity references and the document write no markup of their own; only their children
		// produce output.
		case Node.DOCUMENT_NODE:

			// All of these nodes' children should be canonicalized
			for (Node currentChild = node.getFirstChild(); currentChild != null; currentChild = currentChild
					.getNextSibling()) {
				canonicalizeNode(parents, currentChild, writer);
			}

			break;

		case Node.PROCESSING_INSTRUCTION_NODE:
			// getDocumentPosition returns 1 after the document element, -1 before it and 0
			// otherwise; the newline always falls between the instruction and the document
			// element, e.g. a PI ahead of the root gets "\n" after it.
			int position = getDocumentPosition(node);

			if (position == 1) {
				writer.write("\n");
			}

			writeProcessingInstruction((ProcessingInstruction) node, writer);

			if (position == -1) {
				writer.write("\n");
			}

			break;

		case Node.COMMENT_NODE:

			// Only process comments if we are inclusive with them
			if (this.withComments) {

				// Apply new line rules
				position = getDocumentPosition(node);

				// position is the variable declared in the processing-instruction case; all switch
				// cases share one scope, so it needs no second declaration.
				if (position == 1) {
					writer.write("\n");
				}

				writeComment((Comment) node, writer);

				if (position == -1) {
					writer.write("\n");
				}
			}

			break;

		case Node.ENTITY_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
		case Node.NOTATION_NODE:
			// Passing one of these types as the root, or meeting one during the walk, aborts with
			// an exception that carries the numeric node type.
			throw new CanonicalizationException(
					"Canonicalization_20010315.canonicalize(Stack, Node, Writer) - Illegal Node '"
							+ node.getNodeType() + "' during traversal !");
		}
	}

	private void canonicalizeNodeList(NodeList nodeList, Writer writer)
			throws CanonicalizationException, IOException {

		if (nodeList == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(NodeSet, Writer) - The supplied NodeSet is null.");
		}

		if (writer == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(NodeSet, Writer) - The supplied Writer is null.");
		}

		int lastleng = nodeList.getLength();
		// Builds a flat list in nodeList's order holding Node items and Attributes bundles, e.g.
		// [e, e@a, e@b, t] becomes [e, Attributes(e,{a,b}), t].
		List list = new Vector();

		for (int i = 0; i < lastleng; i++) {
			Node node = nodeList.item(i);

			if (node != null) {
				switch (node.getNodeType()) {
				case Node.ATTRIBUTE_NODE:
					// Handles a run of attribute nodes whose owner did not come just before them:
					// consecutive Attrs with the same owner are gathered into one bundle keyed by
					// name, so a repeated name keeps the last node.
					Element ownerElement = ((Attr) node).getOwnerElement();
					final Hashtable attributes = new Hashtable();

					// Starts at the current index, so the first attribute is included, and stops
					// at the first item that is not an Attr of the same owner.
					for (; i < lastleng; i++) {
						Node nextNode = nodeList.item(i);

						if (nextNode.getNodeType() == Node.ATTRIBUTE_NODE
								&& ownerElement == ((Attr) nextNode).getOwnerElement()) {

							// Hashtable key
                            attributes.put(nextNode.getNodeName(), nextNode);
                        } else {
                            break;
                        }
                    }

                    // Steps back one because the inner loop stopped on an item outside this run,
                    // and the outer for increments i again.
                    i--;

                    list.add(new Attributes(ownerElement, attributes));

                    break;

                default:
                    list.add(node);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        // Starts from the xml-prefixed attributes XMLUtils finds on ancestors,
                        // which may be null; this element's own listed attributes are then put on
                        // top, replacing any ancestor entry with the same name.
                        Hashtable xmlAttributes = XMLUtils.getXMLPrefixAttributesInAncestors(node);

						// Discover if this element is followed by its corresponding
						// ATTRIBUTE nodes
						if (i + 1 < lastleng && (nodeList.item(i + 1).getNodeType() == Node.ATTRIBUTE_NODE)
								&& ((Attr) nodeList.item(i + 1)).getOwnerElement() == node) {
                            if (xmlAttributes == null) {
                                xmlAttributes = new Hashtable();
                            }

                            // Moves i onto the first attribute; the loop below leaves i on the
                            // first item past the run.
                            i++;

                            for (; i < lastleng; i++) {
                                Node currentNode = nodeList.item(i);

                                if (currentNode == null
                                        || (currentNode.getNodeType() != Node.ATTRIBUTE_NODE)
                                        || node != ((Attr) currentNode).getOwnerElement()) {
                                    break;
                                }

                                xmlAttributes.put(currentNode.getNodeName(), currentNode);
                            }

							// An empty default declaration is dropped from the bundle;
							// canonicalizeListItem decides separately whether to write xmlns="" by
							// checking the enclosing bundle.
							if (xmlAttributes.containsKey("xmlns")
									&& ((Attr) xmlAttributes.get("xmlns")).getNodeValue().equals("")) {
                                xmlAttributes.remove("xmlns");
                            }

                            // Same step back as above: i is left on the item after the run, and
                            // the outer for increments it again.
                            i--;

                            list.add(new Attributes(node, xmlAttributes));
                        } else if (xmlAttributes != null) {
                            // Even with no listed attributes, the element gets a bundle when
                            // ancestors supplied xml-prefixed attributes, so those can be written
                            // on it.
                            list.add(new Attributes(node, xmlAttributes));
                        }
                    }

                    break;
                }
            }
        }

        canonicalizeList(list, writer);
    }

    private void canonicalizeList(List list, Writer writer) throws CanonicalizationException,
            IOException {

        if (list == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(List, Writer) - The supplied List is null.");
        }

        if (writer == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(List, Writer) - The supplied Writer is null.");
        }

        // One stack of Attributes bundles serves every top-level item; items already consumed as
        // descendants of an earlier element are nulled in the list and skipped when this loop
        // reaches them.
        Stack parents = new Stack();

        for (int i = 0; i < list.size(); i++) {
            canonicalizeListItem(parents, list, i, writer);
        }
    }

    private void canonicalizeListItem(Stack parents, List list, int index, Writer writer)
            throws CanonicalizationException, IOException {

        if (parents == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Stack, List, int, Writer) - The supplied Stack is null.");
		}

		if (list == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Stack, List, int, Writer) - The supplied List is null.");
        }

        if (writer == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Stack, List, int, Writer) - The supplied Writer is null.");
        }

        Object itemObject = list.get(index);

        // A null slot marks an item that was already written as part of an earlier element.
        if (itemObject == null) {
            return;
        }

        int lastleng = list.size();

        if (itemObject instanceof Attributes) {
            // Handles a bundle whose element does not come directly before it: it is written on
            // its own, with no enclosing tag and no parent to compare against; clearing the slot
            // first keeps it from being written twice.
            list.set(index, null);

            Attributes attributes = (Attributes) itemObject;

            attributes.writeAttributes(null, writer);
        } else if (itemObject instanceof Node) {
            Node node = (Node) itemObject;

            int type = node.getNodeType();

            // The document node writes nothing; its children appear in the list as separate items.
            if (type == Node.DOCUMENT_NODE) {
                return;
            }

            if (type == Node.ELEMENT_NODE) {
                writer.write("<");
                writer.write(node.getNodeName());

                Attributes parent;

                // parent is the bundle of the nearest enclosing element being written; it is null
                // at top level and also when that element had no bundle, because null is pushed in
                // that case.
                if (parents.empty()) {
                    parent = null;
                } else {
                    parent = (Attributes) parents.peek();
                }

                Attributes newParent = null;
                int i = index + 1;
                // canonicalizeNodeList puts an element's bundle directly after it, so a non-Node
                // at index+1 is taken as this element's attributes.
                if (i < lastleng && !(list.get(i) instanceof Node)) {
                    newParent = (Attributes) list.get(i);

					boolean hasNamespace = newParent.hasAttribute("xmlns");

					// If there's no Namespace, but there's a parent Namespace, then we need
					// to prevent inheritance of it
					if (!hasNamespace && node.getParentNode().getNodeType() != Node.DOCUMENT_NODE
							&& parent != null && parent.hasAttribute("xmlns")) {
	                    writer.write(" xmlns=\"\"");
	                }

	                // Leaves out namespace declarations and xml: attributes that equal the
	                // parent's; the slot is then cleared so the outer loop does not write the
	                // bundle again.
	                newParent.writeAttributes(parent, writer);

	                list.set(i, null);
                } else if (node.getParentNode().getNodeType() != Node.DOCUMENT_NODE
                		&& parent != null && parent.hasAttribute("xmlns")) {
                    // Same guard for an element with no bundle: if the enclosing bundle has an
                    // xmlns key, whatever its value, an empty default namespace is written.
                    writer.write(" xmlns=\"\"");
                }

                writer.write(">");
                // Pushes the bundle even when it is null, so the matching pop below always removes
                // this element's entry.
                parents.push(newParent);

                // Takes the following items while they descend from this element, recursing for
                // each one, and stops at the first non-null item that is not a descendant; so with
                // [a, b(child of a), c(sibling of a)], b is nested inside a and c is left for the
                // outer loop.
                while (i < lastleng) {

                    if (list.get(i) == null) {
                        i++;
                    } else if (isAncestor(list.get(i), node)) {
                        canonicalizeListItem(parents, list, i, writer);
                        // Cleared after the recursive call so the top-level loop skips it; the
                        // recursion has already nulled any items it consumed itself.
                        list.set(i++, null);
                    } else {
                        break;
                    }
                }

                parents.pop();
                writer.write("</");
                writer.write(node.getNodeName());
                writer.write(">");
            } else {
                // Other node kinds go to the tree walker with a fresh stack, so text, comments and
                // instructions get the same escaping and newline rules as in a full-tree walk.
                canonicalizeNode(new Stack(), node, writer);
            }
        } else {
            // canonicalizeNodeList only ever puts Node and Attributes objects into the list.
            throw new CanonicalizationException(
                    "Canonicalization20010315.canonicalize(Stack, List, int, Writer) - The Object in List at element '"
                            + index + "' is not an Attributes or a Node !");
        }
    }

    private static boolean isAncestor(Object possible, Node node) {

        if (possible == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.isAncestor(Object, Node) - The supplied Object is null.");
		}

		if (node == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.isAncestor(Object, Node) - The supplied Node is null.");
        }

        Node possiblenode;

        // A bundle is tested through its owner element.
        if (possible instanceof Attributes) {
            possiblenode = ((Attributes) possible).element;
        } else if (possible instanceof Node) {
            possiblenode = (Node) possible;
        } else {
			throw new IllegalArgumentException(
				    "Canonicalization20010315.isAncestor(Object, Node) - The supplied Object is neither an Attributes nor a Node.");
        }

        // Walk up from the possible descendant until node is reached
        Node currentNode = possiblenode;

        // Walks up through owner elements for Attrs and through parent nodes otherwise; it returns
        // true when node is reached, including when the item is node itself, and false at the top
        // of the tree, e.g. an Attr of c, a child of e, goes Attr to c to e and gives true for e.
        while (currentNode != node) {
            if (currentNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                currentNode = ((Attr) currentNode).getOwnerElement();
            } else {
                currentNode = currentNode.getParentNode();
            }

            if (currentNode == null) {
                return false;
            }
        }

        return true;
    }

    private void renderNamespaces(Stack parents, Element element, Writer writer)
            throws IOException {

        if (parents == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Stack, Node, Writer) - the supplied Stack is null.");
		}

		if (element == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Stack, Node, Writer) - the supplied Element is null.");
		}

		if (writer == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.canonicalize(Stack, Node, Writer) - the supplied Writer is null.");
		}

		// Obtain the namespaces of all ancestors
		Hashtable namespaces = XMLUtils.getNamespaceAttributesInAncestors(element);

		// Pickup all of the namespace attributes from the element's attributes
		NamedNodeMap attributes = element.getAttributes();
        // Starts from the declarations XMLUtils collects from ancestors and overlays this
        // element's own, so a redeclared prefix replaces the inherited entry and the table becomes
        // this element's full in-scope set.
        int number = attributes.getLength();

        for (int i = 0; i < number; i++) {
            Node node = attributes.item(i);
            String name = node.getNodeName();

            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                namespaces.put(name, node);
            }
        }

        // Sort the namespace attributes
		List list = new Vector();
        list.addAll(namespaces.values());

		// The comparator fixes the output order, so the Hashtable's iteration order does not
		// affect the bytes written.
		Collections.sort(list, new NamespaceAttributeComparator());

		// Now we remove namespaces that appeared in the parents and write those that
		// aren't there
		Hashtable parentNamespaces = null;
        // The parent table is read before this element's table is pushed; after the push, the top
        // of the stack is this element's own table.
        if (parents.isEmpty()) {
            parentNamespaces = null;
        } else {
            parentNamespaces = (Hashtable) parents.peek();
        }

        parents.push(namespaces);

		for (Iterator it = list.iterator(); it.hasNext();) {
			Attr attr = (Attr) it.next();
			String name = attr.getNodeName();
			String value = attr.getNodeValue();

			if (name.equals("xmlns:xml")) {
                // The xml namespace declaration is never written
                continue;
            } else if (name.equals("xmlns") && value.equals("")) {
                // No xmlns="" for an element without element ancestors
				if (hasNoElementAncestor(this.rootNode, element)) {
					continue;
				}

				// Only write xmlns="" if an enclosing element binds a non-empty
				// default namespace
				boolean setEmpty = false;

				// Scans every table on the stack, including the one just pushed for this element;
				// any non-empty xmlns value sets the flag, so a grandparent xmlns="u" with parent
				// xmlns="" still sets it, and the parent check below then skips the repeat.
				for (int j = parents.size() - 1; j >= 0; j--) {
                    Attr currentAttribute = (Attr) ((Hashtable) parents.elementAt(j))
                            .get("xmlns");

                    if (currentAttribute != null) {
                        if (!currentAttribute.getNodeValue().equals("")) {
                            setEmpty = true;
                            break;
                        }
                    }
                }

                if (!setEmpty) {
                    continue;
                }
            }

            // A declaration the enclosing element holds with an identical value is not repeated; a
            // changed value, or a name the parent lacks, is written.
            if (parentNamespaces != null) {
                Attr parentAttr = (Attr) parentNamespaces.get(name);

                if (parentAttr != null && (parentAttr.getNodeValue().equals(value))) {
                    continue;
                }
            }

            writeAttribute(attr, writer);
        }
    }

	private static void renderAttributes(Stack parents, Element element, Writer writer)
            throws IOException {

        NamedNodeMap map = element.getAttributes();

        int leng = map.getLength();

		Hashtable attributes = new Hashtable();

        for (int i = 0; i < leng; i++) {
            Node node = map.item(i);
            String name = node.getNodeName();

            // Namespace declarations are excluded here because renderNamespaces has already
            // written them.
            if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                attributes.put(name, node);
            }
        }

        List list = new Vector();
        list.addAll(attributes.values());

		// Sorted by NonNamespaceAttributeComparator so the output order does not depend on the
		// DOM's attribute map order.
		Collections.sort(list, new NonNamespaceAttributeComparator());

		Hashtable parentAttributes = null;
        // The top of the stack here is the table renderNamespaces just pushed for this same
        // element, not the enclosing one; an attribute is skipped only when that table maps its
        // name to an Attr with an equal value.
        if (parents.isEmpty()) {
            parentAttributes = null;
        } else {
            parentAttributes = (Hashtable) parents.peek();
        }

		for (Iterator it = list.iterator(); it.hasNext();) {
			Attr attr = (Attr) it.next();
			String name = attr.getNodeName();
			String value = attr.getNodeValue();

            if (parentAttributes != null) {
                Attr parentAttr = (Attr) parentAttributes.get(name);

                if (parentAttr != null && (parentAttr.getNodeValue().equals(value))) {
                    continue;
                }
            }

            writeAttribute(attr, writer);
        }

		// Merges this element's attributes into that table, replacing entries with the same names.
		if (parentAttributes != null) {
			parentAttributes.putAll(attributes);
		}
	}

	private static boolean hasNoElementAncestor(Node top, Element descendant) {

		// The element that was passed as the root counts as having no element ancestor, even when
		// it sits inside a larger document.
		if (top == descendant) {
            return true;
        }

        Node node = descendant.getParentNode();

        // Skips entity references and other non-element parents: the first Element found gives
        // false, while reaching the Document or running off the top gives true.
        while (node != null) {
            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                return false;

            case Node.DOCUMENT_NODE:
                return true;

            default:
                node = node.getParentNode();
                break;
            }
        }

        return true;
    }

    private static int getDocumentPosition(Node node) {

        if (node == null) {
            return 0;
        }

        Document doc = node.getOwnerDocument();

        // Only direct children of the Document Node
		if (node.getParentNode() != doc) {
			return 0;
		}

		// Also returns 0 when there is no document element, or when node is the document element
		// itself.
		Element documentElement = doc.getDocumentElement();

		if (documentElement == null) {
			return 0;
        }

        if (documentElement == node) {
            return 0;
        }

        Node currentNode = node;

        // If the document element turns up among node's following siblings, node comes before it
        // (-1); reaching the end of the siblings means node comes after it (1), e.g. with children
        // [PI, root, comment] the PI gives -1 and the comment gives 1.
        while (currentNode != null) {
            if (currentNode == documentElement) {
                return -1;
            }

            currentNode = currentNode.getNextSibling();
        }

        return 1;
    }

    private static void writeAttribute(Attr attribute, Writer writer) throws IOException {

        if (attribute == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.writeAttribute(Attr, Writer) - The supplied Attr is null.");
		}

		if (writer == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.writeAttribute(Attr, Writer) - The supplied Writer is null.");
        }

        // The leading space lets calls be chained straight after the element name.
        writer.write(" ");
        writer.write(attribute.getNodeName());
        writer.write("=\"");

		String value = attribute.getNodeValue();
        int leng = value.length();

        // Turns ASCII &, <, " and tab, LF and CR into references, so the whitespace survives XML
        // attribute-value normalization when re-parsed, while '>' is written as is; e.g. a"b
        // followed by a tab becomes a&quot;b&#x9;.
        for (int i = 0; i < leng; i++) {
            char c = value.charAt(i);

            // A char above 127 is passed to XMLUtils.encodeUTF8Character, and its result is
            // written in its place.
            if(c > 127) {
            	writer.write(XMLUtils.encodeUTF8Character(c));
            } else {
	            switch (c) {
	            case '&':
	                writer.write("&amp;");
	                break;
	
	            case '<':
	                writer.write("&lt;");
	                break;
	
	            case '"':
	                writer.write("&quot;");
	                break;
	
	            case 0x09:
	                writer.write("&#x9;");
	                break;
	
	            case 0x0A:
	                writer.write("&#xA;");
	                break;
	
	            case 0x0D:
	                writer.write("&#xD;");
	                break;
	
	            default:
	                writer.write(c);
	                break;
	            }
            }
        }

        writer.write("\"");
	}

	static void writeAttributeValue(Attr attr, Writer writer) throws IOException {
		// Non-private wrapper around writeAttribute, called by the nested Attributes class.
		writeAttribute(attr, writer);
	}

	private static void writeText(String text, Writer writer) throws IOException {

		if (text == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.writeText(String, Writer) - The supplied String is null.");
		}

		if (writer == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.writeText(String, Writer) - The supplied Writer is null.");
        }

        int leng = text.length();

        // Text is escaped differently from attributes: '>' is escaped, tab, LF and '"' are not,
        // and CR becomes &#xD;, so "a>b\r" becomes a&gt;b&#xD;.
        for (int i = 0; i < leng; i++) {
            char c = text.charAt(i);
            
            if(c > 127) {
            	writer.write(XMLUtils.encodeUTF8Character(c));
            } else {
	            switch (c) {
	            case '&':
	                writer.write("&amp;");
	                break;
	
	            case '<':
	                writer.write("&lt;");
	                break;
	
	            case '>':
	                writer.write("&gt;");
	                break;
	
	            case 0x0D:
	                writer.write("&#xD;");
	                break;
	
	            default:
	                writer.write(c);
	                break;
	            }
            }
        }
    }

    private static void writeProcessingInstruction(ProcessingInstruction pi, Writer writer)
            throws IOException {

        if (pi == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.writeProcessingInstruction(ProcessingInstruction, Writer) - The supplied ProcessingInstruction is null.");
		}

		if (writer == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.writeProcessingInstruction(ProcessingInstruction, Writer) - The supplied Writer is null.");
		}

		writer.write("<?");

		// The target and data only have CR replaced; '&' and '<' are written raw, because XML does
		// not parse instruction content for markup.
		String target = pi.getTarget();

		if (target != null) {
            int txtLen = target.length();

            for (int j = 0; j < txtLen; j++) {
                final char c = target.charAt(j);

                if(c > 127) {
                	writer.write(XMLUtils.encodeUTF8Character(c));
                } else {
	                switch (c) {
	                case 0x0D:
	                    writer.write("&#xD;");
	                    break;
	
	                default:
	                    writer.write(c);
	                }
                }
            }
        }

        String data = pi.getData();

        if (data != null) {
            int txtLen = data.length();

            // The separating space is written only for non-empty data, so a PI with target x and
            // empty data comes out as <?x?>.
            if (txtLen > 0) {
                writer.write(" ");

                for (int j = 0; j < txtLen; j++) {
                    final char c = data.charAt(j);

                    if(c > 127) {
                    	writer.write(XMLUtils.encodeUTF8Character(c));
                    } else {
	                    switch (c) {
	                    case 0x0D:
	                        writer.write("&#xD;");
	                        break;
	
	                    default:
	                        writer.write(c);
	                    }
                    }
                }
            }
        }
        
        writer.write("?>");
    }

    private static void writeComment(Comment comment, Writer writer) throws IOException {

        if (comment == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.writeComment(Comment, Writer) - The supplied Comment is null.");
		}

		if (writer == null) {
			throw new IllegalArgumentException(
					"Canonicalization20010315.writeComment(Comment, Writer) - The supplied Writer is null.");
		}

		// The comment text is copied with only CR escaped; canonicalizeNode calls this only when
		// withComments is set.
		writer.write("<!--");

		String data = comment.getData();
        int txtLen = data.length();

        for (int j = 0; j < txtLen; j++) {
            final char c = data.charAt(j);

            if(c > 127) {
            	writer.write(XMLUtils.encodeUTF8Character(c));
            } else {
	            switch (c) {
	            case 0x0D:
	                writer.write("&#xD;");
	                break;
	
	            default:
	                writer.write(c);
	            }
            }
        }
        
        writer.write("-->");
    }

    /**
     * The attribute and namespace nodes of one element that belong to a node set.
     */
    private static class Attributes {
        /**
         * Owner element of the bundled attributes; isAncestor reads it to place the bundle in the
         * tree.
         */
        public Node element;

        /**
         * Attr nodes keyed by node name, so each qualified name has one entry.
         */
        private Hashtable attributes;

        Attributes(Node element, Hashtable attributes) {

            if (element == null) {
				throw new IllegalArgumentException(
						"Attributes(Node, Hashtable) - The supplied Node is null.");
            }

            if (attributes == null) {
				throw new IllegalArgumentException(
						"Attributes(Node, Hashtable) - The supplied Hashtable is null.");
            }

            this.element = element;
            this.attributes = attributes;
        }

        public boolean hasAttribute(String name) {
            // Checks the key only, so a present key counts even when its value is empty;
            // canonicalizeListItem relies on this to test for an enclosing xmlns.
            return this.attributes.containsKey(name);
        }

        public Attr getAttribute(String name) {
            return (Attr) this.attributes.get(name);
        }

        public void writeAttributes(Attributes parent, Writer writer)
                throws IOException {

            if (writer == null) {
				throw new IllegalArgumentException(
						"Attributes.writeAttributes(Attributes, Writer) - The supplied Writer is null.");
            }

            // Collect and sort the namespace declarations
            Enumeration keys = this.attributes.elements();
            // keys enumerates the table's values, the Attr nodes themselves; two passes over them
            // split the namespace declarations from the other attributes.
            List namespaces = new Vector();

            while (keys.hasMoreElements()) {
                Node key = (Node) keys.nextElement();
                String name = key.getNodeName();

                if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                    namespaces.add(key);
                }
            }

			Collections.sort(namespaces, new NamespaceAttributeComparator());

            // Collect and sort the other attributes
            keys = this.attributes.elements();

            // This local list hides the attributes field for the rest of the method.
            List attributes = new Vector();

            while (keys.hasMoreElements()) {
                Node key = (Node) keys.nextElement();
                String name = key.getNodeName();

                if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                    attributes.add(key);
                }
            }

			Collections.sort(attributes, new NonNamespaceAttributeComparator());

			// First Namespaces, then the rest
			List allattributes = new Vector();
			// Namespace declarations come first, and each group keeps its comparator's order.
			allattributes.addAll(namespaces);
			allattributes.addAll(attributes);

			for (Iterator it = allattributes.iterator(); it.hasNext();) {
				Attr attr = (Attr) it.next();
				String name = attr.getNodeName();
				// xmlns:xml is never written; any other namespace declaration, or an xml:
				// attribute, is left out when the parent bundle has the same name with an equal
				// value; every other attribute is always written.
				if (name.equals("xmlns:xml")) {
					// Ignore already handled parent xml namespace
				} else if (name.equals("xmlns") || name.startsWith("xmlns:")) {
					// Either the attribute isn't in the parent or it's different.
					if (parent == null
							|| (!parent.hasAttribute(name) || !parent.getAttribute(
									name).getNodeValue()
									.equals(attr.getNodeValue()))) {
						// Written when there is no parent bundle, when the parent lacks the name,
						// or when its value differs; e.g. parent xmlns:p="u" and child xmlns:p="u"
						// writes nothing.
						writeAttributeValue(attr, writer);
					}
				} else if (!name.startsWith("xml:") || parent == null
						|| !parent.hasAttribute(name) || !parent.getAttribute(name)
								.getNodeValue().equals(attr.getNodeValue())) {
					// xml: attributes are skipped when the parent has the same value
					writeAttributeValue(attr, writer);
				}
			}
		}
    }
}
