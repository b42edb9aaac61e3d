package au.gov.briravik.clapi.packaging.xml.resource;

import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.XMLUtils;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathEvaluator;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathException;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * This class creates a lookup object for IDs of Elements referenced in a Document.
 *
 */
public class IDResolver {

    // CLASS VARIABLES

    private Hashtable IDs;


    // IDResolver INTERFACE

    // CONSTRUCTORS AND FINALIZER

    /**
     * Constructs a new IDResolver lookup object for the supplied Document.
     * All Elements in the document with an ID, Id or id Attribute are added
     * to an internal Hashtable object which maps the reference IDs to their
     * Elements in the Document.
     *
     * @param doc The Document for which the IDResolver gets constructed.
     * @throws ResourceContextException If resolving an ID fails.
     * @throws IllegalArgumentException If doc is null.
     */
    public IDResolver(Document doc) throws ResourceContextException {
        if (doc == null) {
            throw new IllegalArgumentException
                    ("IDResolver(Document) - The supplied Document is null.");
        }

        // Two Elements with the same ID in this document make construction fail.
        IDs = resolveIDs(doc);
    }

    /**
     * Constructs a new IDResolver lookup object for the supplied XMLElement.
     * All Elements in the document with an ID, Id or id Attribute contained
     * within the supplied XMLElements Document are added to an internal Hashtable
     * object which maps the reference IDs to their Elements in the Document.
     *
     * @param elem The XMLElement for which the IDResolver gets constructed.
     * @throws ResourceContextException If resolving an ID fails.
     * @throws IllegalArgumentException If elem is null.
     */
    public IDResolver(XMLElement elem) throws ResourceContextException {
        if (elem == null) {
            throw new IllegalArgumentException
                    ("IDResolver(XMLElement) - The supplied XMLElement is null.");
        }

        // The whole owner document is indexed, not just the subtree of elem.
        IDs = resolveIDs(XMLUtils.getOwnerDocument(elem));
    }


    // IDResolver INTERFACE DIRECT METHODS

    /**
     * Adds all Elements with an ID, Id or id Attribute contained within the supplied
     * XMLElements Document to the internal Hashtable object.
     *
     * @param elem The XMLElement for which all IDs of the Elements are to be added.
     * @throws ResourceContextException If resolving an ID fails.
     * @throws IllegalArgumentException If elem is null.
     */
    public void addXMLElement(XMLElement elem) throws ResourceContextException {
        if (elem == null) {
            throw new IllegalArgumentException
                    ("IDResolver.addXMLElement(XMLElement) - The supplied XMLElement is null.");
        }

        // This indexes the whole owner document of elem, as the constructor does.
        addDocument(XMLUtils.getOwnerDocument(elem));
    }

    /**
     * Adds all Elements with an ID, Id or id Attribute contained within the supplied
     * Document to the internal Hashtable object.
     *
     * @param doc The Document for which all IDs of Elements are to be resolved.
     * @throws ResourceContextException If resolving an ID fails.
     * @throws IllegalArgumentException If doc is null.
     */
    public void addDocument(Document doc) throws ResourceContextException {
        // IDs repeated across documents are not rejected. putAll lets the later document's Element
        // replace the earlier one. A failing scan leaves the table unchanged, because nothing is
        // added until the whole document has been scanned.
        if (doc == null) {
            throw new IllegalArgumentException
                    ("IDResolver.addDocument(Document) - The supplied Document is null.");
        }

        // Add all IDs to the IDs object.
        IDs.putAll(resolveIDs(doc));
    }

    /**
     * Returns the Element referenced by the supplied refID.
     *
     * @param refID an String specifying an ID reference.
     * @return a Element, null if the refID does not reference an element.
     * @throws IllegalArgumentException If refID is null.
     */
    public Element resolveID(String refID) {
        if (refID == null) {
            throw new IllegalArgumentException
                    ("IDResolver.resolveID(String) - The supplied String is null.");
        }

        // The table only ever holds Elements, so the cast holds. An unknown refID gives null.
        return (Element) IDs.get(refID);
    }


    // INTERNAL METHODS

    /**
     * Returns a Hashtable object that contains key-value pairs of the ID attribute
     * value and Element of all Elements in the Document.
     *
     * @param doc The Document which contains the Elements to be resolved.
     * @return a Hashtable object, empty if there are no IDs in the Document.
     * @throws ResourceContextException If resolving an ID fails or an ID occurs twice.
     * @throws IllegalArgumentException If doc is null.
     */
    private static Hashtable resolveIDs(Document doc) throws ResourceContextException {
        if (doc == null) {
            throw new IllegalArgumentException
                    ("IDResolver.resolveIDs(Document) - The supplied Document is null.");
        }

        // Create a Hashtable with all IDs (Id/id) of elements.
        Hashtable IDs = new Hashtable();

        // Find all elements in the document that have an ID Attribute.
        NodeList IDElems;
        try {
            // 'wsu:Id' is matched by its qualified name, so only that literal prefix is found,
            // whatever namespace it is bound to.
            IDElems = XPathEvaluator.getInstance()
                    .evaluate(doc, "//*[@ID or @Id or @id or @*[name()='wsu:Id']]");
        } catch (XPathException ex) {
            throw new ResourceContextException("IDResolver.resolveIDs(Document)", ex);
        }
        for (int p = 0; p < IDElems.getLength(); p++) {
            Element e = (Element) IDElems.item(p);

            String targetID;

            // Retrieve 'ID', 'Id', 'id' or 'wsu:Id' Attribute of the Element to be resolved.
            NamedNodeMap nodeMap = e.getAttributes();
            // The attributes are tried in a fixed order. An element with both ID and id is
            // registered only under its ID value.
            if (nodeMap.getNamedItem("ID") != null) {
                // Retrieve Element with ID Attribute.
                targetID = e.getAttribute("ID");
            } else if (nodeMap.getNamedItem("Id") != null) {
                // Retrieve Element with Id Attribute.
                targetID = e.getAttribute("Id");
            } else if (nodeMap.getNamedItem("id") != null) {
                // Retrieve Element with id Attribute.
                targetID = e.getAttribute("id");
            } else if (nodeMap.getNamedItem("wsu:Id") != null) {
                // Retrieve Element with wsu:Id Attribute.
                targetID = e.getAttribute("wsu:Id");
            } else {
                // This can only happen if the XPath match and getNamedItem disagree about the
                // attribute names.
                throw new ResourceContextException
                        ("IDResolver.resolveIDs(Document) - No ID/Id/id Attribute in Element '"
                                + e.getNodeName() + "'.");
            }
            // The Element has an ID Attribute with targetID. Check it is not yet in the IDs Hashtable.
            Element e2;
            // Within one document a repeated ID is an error rather than an overwrite.
            if ((e2 = ((Element) IDs.get(targetID))) != null) {
                // An Element with the same Attribute ID already exists, error !

                throw new ResourceContextException
                        ("IDResolver.resolveIDs(Document) - Cannot add Element '"
                                + e.getNodeName() + "' to the hashtable, an Element '"
                                + e2.getNodeName() + "' with an Attribute ID '"
                                + targetID + "' already exists !");
            }
            // Add the Element to the IDs Hashtable.
            IDs.put(targetID, e);
        }

        // The table is empty if no element carries an ID attribute.
        return IDs;
    }
}
