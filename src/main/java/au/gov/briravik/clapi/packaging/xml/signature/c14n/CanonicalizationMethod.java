/*
 * Creates or wraps the XML-DSig CanonicalizationMethod element and hands canonicalization to a
 * Canonicalization20010315 built from its Algorithm URI. getInstance(Document, String) accepts
 * only the two URIs declared here, writes the Algorithm attribute and builds the canonicalizer.
 * getInstance(Element) checks the element's namespace and name and reads the URI back from the
 * attribute. Both canonicalize overloads reject null arguments, then pass the stream or node to
 * the one canonicalizer made in the constructor, which every later call reuses.
 */
package au.gov.briravik.clapi.packaging.xml.signature.c14n;

import au.gov.briravik.clapi.packaging.xml.XMLElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CanonicalizationMethod extends XMLElement {
    public static final String ALGORITHM_URI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    public static final String ALGORITHM_WITH_COMMENTS_URI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
    /**
     * Built once per instance from the Algorithm value at construction time and never replaced by
     * this class.
     */
    private au.gov.briravik.clapi.packaging.xml.signature.c14n.Canonicalization20010315 canonicalizer;

    private CanonicalizationMethod(Document d, String algorithm) {
        super(d, "CanonicalizationMethod", "http://www.w3.org/2000/09/xmldsig#");
        if (null == algorithm) throw new IllegalArgumentException("CanonicalizationMethod(Document, String) - The supplied String is null.");
        // Repeats the getInstance check, so an unsupported URI fails before the attribute is
        // written or a canonicalizer is made.
        if ((!algorithm.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) && (!algorithm.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"))) throw new IllegalArgumentException(new StringBuffer().append("CanonicalizationMethod(Document, String) - Algorithm '").append(algorithm).append("' not supported.").toString());
        setAttribute("Algorithm", algorithm);
        this.canonicalizer = new au.gov.briravik.clapi.packaging.xml.signature.c14n.Canonicalization20010315(algorithm);
     }

    private CanonicalizationMethod(Element e) {
        super(e);
        String algorithm = e.getAttribute("Algorithm");
        // The value read here is not compared with the two URIs; it goes to the canonicalizer as
        // read.
        if (null == algorithm) throw new IllegalArgumentException("CanonicalizationMethod(Element) - The supplied Element does not have an ATTRIBUTE_ALGORITHM !");
        this.canonicalizer = new au.gov.briravik.clapi.packaging.xml.signature.c14n.Canonicalization20010315(algorithm);
    }

    public static CanonicalizationMethod getInstance(Document d, String algorithm) {
        if (null == d) throw new IllegalArgumentException("CanonicalizationMethod.getInstance(Document, String) - The supplied Document is null.");
        if (null == algorithm) throw new IllegalArgumentException("CanonicalizationMethod.getInstance(Document, String) - The supplied algorithm is null.");
        // Only the plain and the #WithComments URIs pass, compared as exact strings, so a trailing
        // space or a different letter case is refused.
        if ((!algorithm.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315")) && (!algorithm.equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"))) throw new IllegalArgumentException(new StringBuffer().append("CanonicalizationMethod.getInstance(Document, String) - Algorithm '").append(algorithm).append("' not supported.").toString());
        return new CanonicalizationMethod(d, algorithm);
    }

    public static CanonicalizationMethod getInstance(Element e) {
        if (null == e) throw new IllegalArgumentException("CanonicalizationMethod.getInstance(Element) - The supplied Element is null.");
        // Namespace and local name must both match before the element is wrapped; the Algorithm
        // attribute is only looked at in the constructor.
        if (!e.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) throw new IllegalArgumentException("CanonicalizationMethod.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");
        if (!e.getLocalName().equals("CanonicalizationMethod")) throw new IllegalArgumentException("CanonicalizationMethod.getInstance(Element) - The supplied Element is not a CanonicalizationMethod.");
        return new CanonicalizationMethod(e);
    }

    public void canonicalize(InputStream in, OutputStream out) throws CanonicalizationException, IOException {
        if (null == in) throw new IllegalArgumentException("CanonicalizationMethod.canonicalize(InputStream, OutputStream) - The supplied InputStream is null.");
        if (null == out) throw new IllegalArgumentException("CanonicalizationMethod.canonicalize(InputStream, OutputStream) - The supplied OutputStream is null.");
        this.canonicalizer.canonicalize(in, out);
    }

    /**
     * Same null checks as the stream overload, then the DOM node itself is handed to the
     * canonicalizer instead of a byte stream.
     */
    public void canonicalize(Node input, OutputStream out) throws CanonicalizationException, IOException {
        if (null == input) throw new IllegalArgumentException("CanonicalizationMethod.canonicalize(Node, OutputStream) - The supplied Node is null.");
        if (null == out) throw new IllegalArgumentException("CanonicalizationMethod.canonicalize(Node, OutputStream) - The supplied OutputStream is null.");
        this.canonicalizer.canonicalize(input, out);
    }
}
