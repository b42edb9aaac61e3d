package au.gov.briravik.clapi.packaging.xml;

import au.gov.briravik.clapi.packaging.xml.resource.IDResolver;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContext;
import au.gov.briravik.clapi.packaging.xml.resource.ResourceContextException;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathException;
import au.gov.briravik.clapi.packaging.xml.xpath.XPathUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns a reference string into a ResourceContext. The forms handled are "part" (fetched as a
 * stream), "part#id" (the id is looked up in the fetched part), "#id" (the id is looked up in the
 * supplied Document) and "" (the supplied Document itself).
 */
public class URI {

    // CLASS VARIABLES

    private String uri;


    // URI INTERFACE

    // CONSTRUCTORS AND FINALIZER

    /**
     * Constructs an URI.
     *
     * @param uri an String specifying an URI.
     * @throws IllegalArgumentException If uri is null.
     */
    public URI(String uri) {
        if (uri == null) {
            throw new IllegalArgumentException
                    ("URI(String) - The supplied String is null.");
        }

        this.uri = uri;
    }


    // GENERAL METHODS

    /**
     * Returns a String representation the URI.
     *
     * @return a String.
     */
    public String toString() {
        return uri;
    }


    // URI Interface DIRECT METHODS

    public ResourceContext getResourceContext(Document doc, IDResolver idResolver) throws XMLDetailException {
        // Reference PartName is partUri#partID (e.g. /xl/worksheets/sheet1.xml#TheFormulas)

        String targetID = null, partUri;

        // Does the URI contain a Part ID (#TheFormulas) ?
        int index = uri.indexOf('#');
        // The split is at the first '#', so a later '#' stays in the ID. For example "/a.xml#x#y"
        // gives partUri "/a.xml" and targetID "x#y", and "#x" gives partUri "" and targetID "x".
        if (index != -1) {
            // Extract targetID.

            partUri = uri.substring(0, index);
            targetID = uri.substring(index + 1);
        } else {
            // The URI contains no Part ID (e.g. /xl/worksheets/sheet1.xml).

            // Preset partUri.
            partUri = uri;
        }

        // Does the partUri reference a local or remote resource ?
        // Is the URI external ? - external references are fetched as streams.
        if ((partUri.length() > 0) && (targetID == null)) {
            // The partUri references an external resource.
            try {
                // A part with no fragment is returned as an unparsed stream. No Document or
                // IDResolver is used for it, and nothing is read until the caller reads.
                URLConnection urlConnection;
                try {
                    urlConnection = new URL(partUri).openConnection();
                } catch (MalformedURLException ex) {
                    urlConnection = new URL("file", "localhost", partUri).openConnection();
                }
                return new ResourceContext(urlConnection.getInputStream());
            } catch (IOException ex) {
                throw new XMLDetailException("URI.getResourceContext()", ex);
            }
        }

        // The URI references a resource contained within the supplied Document
        // or an ID within an external Document.

        Document targetDoc = null;

        // This is reached only when partUri is empty (with or without an ID) or when an external
        // part carries an ID.
        if (partUri.equals("")) {
            // The URL is a same-document URI "".

            if (doc == null) {
                throw new IllegalArgumentException
                        ("URI.getResourceContext(Document) - The URI is a local fragment and the supplied Document is null.");
            }

            // Resource is contained within the supplied Document.
            targetDoc = doc;
        } else if (targetID != null) {
            // The partUri references an external resource.

            // Fetch the external resource.
            URLConnection urlConnection;
            try {
                try {
                    urlConnection = new URL(partUri).openConnection();
                } catch (MalformedURLException ex) {
                    urlConnection = new URL("file", "localhost", partUri).openConnection();
                }
                try {
                    // The external part is parsed with the same flags that ResourceContext uses
                    // for streams, so that its IDs can be looked up.
                    targetDoc = XMLUtils.getDocument(urlConnection.getInputStream(), false, true);
                } catch (XMLException ex) {
                    throw new XMLDetailException("URI.getResourceContext(XMLSignature)", ex);
                }
            } catch (IOException ex) {
                throw new XMLDetailException("URI.getResourceContext()", ex);
            }
        }

        // Does the reference have a targetID ?
        if (targetID != null) {
            // The reference has a targetID.
            return resolveID(targetDoc, targetID, idResolver);
        }

        // The reference is the Document itself.
        return new ResourceContext(targetDoc, targetDoc);
    }

    /**
     * doc may be null only when an IDResolver is supplied, because the resolver then does the
     * lookup alone.
     */
    private static ResourceContext resolveID(Document doc, String targetID, IDResolver idResolver) throws XMLDetailException {
        if ((doc == null) && (idResolver == null)) {
            throw new IllegalArgumentException
                    ("URI.resolveID(Document, String, IDResolver) - The supplied Document is null, you must supply an IDResolver.");
        }
        if (targetID == null) {
            throw new IllegalArgumentException
                    ("URI.resolveID(Document, String, IDResolver) - The supplied targetID is null.");
        }

        // Does the reference targetID start with "xpointer(" and end with ")", e.g. "xpointer(id('Referenced_Parts'))" ?
        if (targetID.startsWith("xpointer(")) {
            // The match is exact, so a spaced form such as "xpointer( / )" is not treated as the
            // whole document. It falls through to the id() parsing and is rejected there.
            if (targetID.equals("xpointer(/)")) {
                try {
                    return new ResourceContext(XPathUtils.toXPathNodeSet(doc, true), doc);
                } catch (XPathException ex) {
                    throw new XMLDetailException("URI.resolveID(Document, String)", ex);
                }
            }

            // Apart from "xpointer(/)", only the id('...') form is accepted. Any other xpointer
            // expression ends in an exception.
            String idBetween = getXPointerID(targetID);
            if (idBetween == null) {
                throw new XMLDetailException("URI.resolveID(Document, String) - Cannot resolve '" + targetID + "' into an ID !");
            }

            // Contruct a new reference of the ID between the "'". eg. 'Referenced_Parts'
            // So "xpointer(id('Referenced_Parts'))" becomes "Referenced_Parts".
            targetID = idBetween;
        }

        // Resolve the targetID.
        Element e;
        try {
            // A supplied IDResolver is used as it stands. The ID is then looked up in the
            // documents it was built from, not in targetDoc.
            if (idResolver == null) {
                // Create a new IDResolver.
                idResolver = new IDResolver(doc);
            }

            e = idResolver.resolveID(targetID);
        } catch (ResourceContextException ex) {
            throw new XMLDetailException("URI.resolveID(Document, String)", ex);
        }
        // An unknown ID is an error here, not a null result.
        if (e == null) {
            throw new XMLDetailException("URI.resolveID(Document, String) - Cannot resolve '" + targetID + "'");
        }
        // Create a resource context.
        return new ResourceContext(e, XMLUtils.getOwnerDocument(e));
    }

    /**
     * Returns the ID from an xpointer ID reference (e.g. "Referenced_Parts"
     * is extracted from "xpointer(id('Referenced_Parts'))"). If the reference
     * is no xpointer ID, null is returned.
     *
     * @param partID An String specifying a reference ID.
     * @return a String, null if partID does not refer to an xpointer ID reference.
     * @throws IllegalArgumentException If partID is null.
     */
    private static String getXPointerID(String partID) {
        // The caller must already have checked that partID starts with "xpointer(". The substring
        // below skips those 9 characters without checking them. For example "xpointer(id('A'))"
        // gives "id('A')", then "'A'", then "A".
        if (partID == null) {
            throw new IllegalArgumentException
                    ("URI.getXPointerID(String) - The supplied String is null.");
        }
        if (!partID.endsWith(")")) {
            return null;
        }

        String IDTmp = partID.substring("xpointer(".length(), partID.length() - 1).trim();
        if (IDTmp.startsWith("id(") && IDTmp.endsWith(")")) {
            // Extract ID between "(" and ")".
            IDTmp = IDTmp.substring(3, IDTmp.length() - 1).trim();

            // At least one character between two quotes is required, so "''" is rejected and an
            // empty ID is never returned.
            if (IDTmp.length() < 3) {
                return null;
            }

            // Is the ID within "'" or '"' ?
            char first = IDTmp.charAt(0);
            char last = IDTmp.charAt(IDTmp.length() - 1);
            // The quotes must be the same kind at both ends, so 'A" is rejected.
            if (!((first == '"') || (first == '\'')) || (first != last)) {
                return null;
            }

            // Return ID (without starting and ending '"').
            return IDTmp.substring(1, IDTmp.length() - 1);
        }

        return null;
    }
}
