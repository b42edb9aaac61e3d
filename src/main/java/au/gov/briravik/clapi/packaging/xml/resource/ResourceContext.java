package au.gov.briravik.clapi.packaging.xml.resource;

import au.gov.briravik.clapi.packaging.xml.XMLException;
import au.gov.briravik.clapi.packaging.xml.XMLSerializer;
import au.gov.briravik.clapi.packaging.xml.XMLUtils;
import au.gov.briravik.clapi.packaging.xml.signature.c14n.Canonicalization20010315;
import au.gov.briravik.clapi.packaging.xml.signature.c14n.CanonicalizationException;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathUtils;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathException;
import au.gov.briravik.common.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class allows content of various formats (Node, NodeSet and stream), to be used within
 * a common object.
 *
 */
public class ResourceContext {

    // CLASS VARIABLES

    /**
     * An int value specifying the type of the resource, 1 means
     * STREAM is used, 2 means NODE and 3 means NODESET.
     */
    public static final int STREAM_TYPE = 1;
    /**
     * Exactly one of stream, node and nodeSet is set, and it matches type. The other two stay
     * null.
     */
    public static final int NODE_TYPE = 2;
    public static final int NODESET_TYPE = 3;

    private InputStream stream;
    private Node node;
    private NodeList nodeSet;

    /**
     * For STREAM this stays null until the stream is parsed. For NODE and NODESET it is the owner
     * document given to the constructor.
     */
    private Document document;
    public int type;


    // ResourceContext INTERFACE

    // CONSTRUCTORS AND FINALIZER

    /**
     * Constructs a new ResourceContext for the bytes of the supplied ByteArray.
     *
     * @param byteArray a ByteArray.
     * @throws IllegalArgumentException If ByteArray is null.
     */
    public ResourceContext(ByteArray byteArray) {
        // Check input.
        if (byteArray == null) {
            throw new IllegalArgumentException
                    ("ResourceContext(ByteArray, String) - The supplied ByteArray is null.");
        }

        type = STREAM_TYPE;
        stream = new ByteArrayInputStream(byteArray.getBytes());
        document = null;
    }

    /**
     * Constructs a new ResourceContext for the supplied InputStream.
     *
     * @param stream a InputStream.
     * @throws IllegalArgumentException If stream is null.
     */
    public ResourceContext(InputStream stream) {
        // Check input.
        if (stream == null) {
            throw new IllegalArgumentException
                    ("ResourceContext(InputStream) - The supplied InputStream is null.");
        }

        type = STREAM_TYPE;
        // The stream is held without being read, and it can be consumed only once. Either
        // getDocument or getNodeSet parses it, or getInputStream hands it out.
        this.stream = stream;
        document = null;
    }

    /**
     * Constructs a new ResourceContext for the supplied Node.
     *
     * @param node a Node.
     * @param ownerDocument the Document containing the Node.
     * @throws IllegalArgumentException If node is null or ownerDocument is null.
     */
    public ResourceContext(Node node, Document ownerDocument) {
        // Check input.
        if (node == null) {
            throw new IllegalArgumentException
                    ("ResourceContext(Node, Document) - The supplied Node is null.");
        }
        if (ownerDocument == null) {
            throw new IllegalArgumentException
                    ("ResourceContext(Node, Document) - The supplied Document is null.");
        }

        type = NODE_TYPE;
        this.node = node;
        document = ownerDocument;
    }

    /**
     * Constructs a new ResourceContext for the supplied NodeList.
     *
     * @param nodeSet a NodeList.
     * @param ownerDocument the Document containing the NodeList.
     * @throws IllegalArgumentException If nodeSet is null or ownerDocument is null.
     */
    public ResourceContext(NodeList nodeSet, Document ownerDocument) {
        // Check input.
        if (nodeSet == null) {
            throw new IllegalArgumentException
                    ("ResourceContext(NodeList, Document) - The supplied NodeList is null.");
        }
        if (ownerDocument == null) {
            throw new IllegalArgumentException
                    ("ResourceContext(NodeList, Document) - The supplied Document is null.");
        }

        type = NODESET_TYPE;
        this.nodeSet = nodeSet;
        document = ownerDocument;
    }


    // ResourceContext INTERFACE DIRECT METHODS

    // PUBLIC METHODS

    /**
     * Returns the Document of the ResourceContext.
     *
     * @return a Document, either given in one of the constructors or, for a
     * STREAM type, parsed from the stream.
     * @throws ResourceContextException If the ResourceContext is of STREAM type and a
     *                                 Document cannot be constructed from the stream.
     */
    public Document getDocument() throws ResourceContextException {
        // Does the ResourceContext contain a Document ?
        if ((document == null) && (type == STREAM_TYPE)) {
            // The ResourceContext contains no Document and it is of STREAM type, create an Document.
            try {
                // The parsed Document is kept, so the stream is read only once. Later calls return
                // the same Document.
                document = XMLUtils.getDocument(stream, false, true);
            } catch (XMLException ex) {
                throw new ResourceContextException("ResourceContext.getDocument()", ex);
            }
        }

        return document;
    }

    /**
     * Returns an InputStream for the ResourceContext.
     *
     * @return a InputStream.
     * @throws ResourceContextException If the ResourceContext is neither a STREAM,
     *                                 NODE nor NODESET type, or serializing fails.
     */
    public InputStream getInputStream() throws ResourceContextException {
        // The raw stream is returned only while it has not been parsed. After parsing, the
        // Document is serialized again instead. A caller that reads this stream first and then
        // calls getDocument parses an exhausted stream.
        if ((type == STREAM_TYPE) && (document == null)) {
            return stream;
        } else if ((type == NODE_TYPE) || (type == NODESET_TYPE) || (type == STREAM_TYPE)) {
            // Serialize the NODE, NODESET or the Document parsed from the stream.
            ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();

            try {
                if (type == NODE_TYPE) {
                    XMLSerializer.serialize(node, bOutStream);
                } else if (type == NODESET_TYPE) {
                    // A node set is written as canonical XML, while a single node or a parsed
                    // document is serialized plainly. The same content can therefore give
                    // different bytes depending on type.
                    Canonicalization20010315 c14ne = new Canonicalization20010315("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
                    c14ne.canonicalize(nodeSet, bOutStream);
                } else {
                    XMLSerializer.serialize(document, bOutStream);
                }
            } catch (CanonicalizationException ex) {
                throw new ResourceContextException("ResourceContext.getInputStream()", ex);
            } catch (XMLException ex) {
                throw new ResourceContextException("ResourceContext.getInputStream()", ex);
            } catch (IOException ex) {
                throw new ResourceContextException("ResourceContext.getInputStream()", ex);
            }

            // Each call builds a new stream over freshly serialized bytes.
            return new ByteArrayInputStream(bOutStream.toByteArray());
        } else {
            // This is reachable only if the public type field has been set to a value other than
            // the three constants.
            throw new ResourceContextException
                    ("ResourceContext.getInputStream() - The ResourceContext '" + type + "' is not supported for getInputStream() !");
        }
    }

    /**
     * Returns a Node for the ResourceContext.
     *
     * @return a Node.
     * @throws ResourceContextException If the ResourceContext is not a NODE type.
     */
    public Node getNode() throws ResourceContextException {
        // Only NODE is accepted. A STREAM or NODESET context throws rather than converting.
        if (type == NODE_TYPE) {
            return node;
        } else {
            throw new ResourceContextException
                    ("ResourceContext.getNode() - The ResourceContext '" + type + "' is not supported for getNode() !");
        }
    }

    /**
     * Returns a NodeList for the ResourceContext.
     *
     * @return a NodeList.
     * @throws ResourceContextException If the ResourceContext is neither an STREAM,
     *                                 nor NODE or NODESET type.
     */
    public NodeList getNodeSet() throws ResourceContextException {
        // Check the type of the ResourceContext.
        switch (type) {
            case STREAM_TYPE:
                try {
                    // The node set is built once and cached. The stream is parsed here if
                    // getDocument has not already done it.
                    if (nodeSet == null) {
                        if (document == null) document = XMLUtils.getDocument(stream, false, true);
                        nodeSet = XPathUtils.toXPathNodeSet(document, false);
                    }
                } catch (XPathException ex) {
                    throw new ResourceContextException("ResourceContext.getNodeSet()", ex);
                } catch (XMLException ex) {
                    throw new ResourceContextException("ResourceContext.getNodeSet()", ex);
                }
                return nodeSet;
            case NODE_TYPE:
                try {
                    // A new node set is built on every call and is not cached.
                    return XPathUtils.toXPathNodeSet(node, true);
                } catch (XPathException ex) {
                    throw new ResourceContextException("ResourceContext.getNodeSet()", ex);
                }
            case NODESET_TYPE:
                // The NodeList is returned as given to the constructor.
                return nodeSet;
            default:
                throw new ResourceContextException
                        ("ResourceContext.getNodeSet() - ResourceContext '" + type + "' is not a STREAM, NODE or NODESET !");
        }
    }
}
