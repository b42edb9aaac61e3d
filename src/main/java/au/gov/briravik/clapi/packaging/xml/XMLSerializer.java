/*
 * Writes a DOM node to a byte stream as canonical XML with comments kept, using one canonicalizer
 * shared by every call.
 */
package au.gov.briravik.clapi.packaging.xml;

import au.gov.briravik.clapi.packaging.xml.signature.c14n.Canonicalization20010315;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Node;

/**
 * Convenience class for XML Serialization.
 */

public class XMLSerializer
{
  /**
   * The URI passed here selects the with-comments variant, so comment nodes are kept in the
   * output.
   */
  private static Canonicalization20010315 canonicalizer = new Canonicalization20010315("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

  public static void serialize(Node element, OutputStream out) throws XMLException, IOException
  {
    canonicalizer.canonicalize(element, out);
  }
}
