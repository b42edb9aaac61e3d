/*
 * Wraps an XML-DSig X509Data element that holds base64-encoded X509Certificate children. The
 * public constructor builds a new element around one certificate's encoded form. getInstance
 * instead wraps an existing element after checking its namespace and local name. getCertificates
 * reads every X509Certificate child back, decodes the base64 text and parses each one into the
 * program's certificate types. Encoding, XML and parsing failures reach callers as
 * XMLSignatureException.
 */
package au.gov.briravik.clapi.packaging.xml.signature.keyinfo;

import au.gov.briravik.clapi.certs.CsiX509Certificate;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.XMLException;
import au.gov.briravik.clapi.packaging.xml.XMLUtils;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;
import au.gov.briravik.common.ByteArray;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class X509Data extends XMLElement {

       public X509Data(final Document document, final X509Certificate x509Cert) throws XMLSignatureException {
           super(document, "X509Data", "http://www.w3.org/2000/09/xmldsig#");
           if (x509Cert == null) {
               throw new IllegalArgumentException("X509Data(Document, X509Certificate) - The supplied X509Certificate is null.");
           }
           // addReturn runs before addChild, so whatever it adds comes ahead of the single
           // certificate child.
           addReturn("        ");
           try {
               // getEncoded gives the certificate's DER bytes, which are stored as base64 text in
               // one X509Certificate child; this constructor only ever writes one such child.
               addChild(
                 XMLUtils.toBase64Binary(
                   document,
                   "X509Certificate",
                   "http://www.w3.org/2000/09/xmldsig#",
                   new ByteArray(x509Cert.getEncoded())
                 )
               );
           } catch (XMLException ex) {
             // XML failures and encoding failures are both wrapped with the constructor signature
             // as context, so callers only handle XMLSignatureException.
             throw new XMLSignatureException("X509Data(Document, X509Certificate)", ex);
           } catch (CertificateEncodingException cex) {
             throw new XMLSignatureException("X509Data(Document, X509Certificate)", cex);

           }
       }

       public CertificateCollection getCertificates() throws XMLSignatureException {

           // The count bounds the loop, and each index is then looked up separately with
           // findChild.
           final int noOfCerts = this.numberOfChildren("X509Certificate", "http://www.w3.org/2000/09/xmldsig#");
           // When there are no certificate children the result is null, not an empty collection,
           // so callers must check for null.
           if (noOfCerts == 0) {
             return null;
           }
           final CertificateCollection certs = new CertificateCollection();
           for (int i=0; i<noOfCerts; i++) {
               final Element certElement = this.findChild("X509Certificate", "http://www.w3.org/2000/09/xmldsig#", i);
               // A child that is missing at a counted index also gives null, and any certificates
               // decoded in earlier passes are dropped.
               if (certElement == null) {
                   return null;
               }
               try {
                   // Base64 text is decoded back to DER bytes and parsed into a
                   // CsiX509Certificate, which is wrapped in a CsiCertificate, so the collection
                   // holds CsiCertificate objects in index order.
                   final ByteArray certData = XMLUtils.fromBase64Binary(certElement);
                   final CsiX509Certificate cert = new CsiX509Certificate(new ByteArrayInputStream(certData.getBytes()));
                   certs.addCertificate(new CsiCertificate(cert));
               } catch (XMLException ex) {
                 // The first certificate that fails stops the whole call, and no partial
                 // collection is returned.
                 throw new XMLSignatureException("X509Data.getCertificates()", ex);
               } catch (CertificateException cex) {
                 throw new XMLSignatureException("X509Data.getCertificates()", cex);
               }
           }
           return certs;
       }

       /**
        * Only getInstance calls this, after it has checked the element.
        */
       private X509Data(final Element element) {
           super(element);
       }

       public static X509Data getInstance(final Element element) {
           if (element == null) {
               throw new IllegalArgumentException("X509Data.getInstance(Element) - The supplied Element is null.");
           }
           // Only an X509Data element in the XML-DSig namespace is accepted; any other name or
           // namespace raises IllegalArgumentException.
           if (!element.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) {
               throw new IllegalArgumentException("X509Data.getInstance(Element) - The supplied Element is not in the namespace 'http://www.w3.org/2000/09/xmldsig#'.");
           }
           if (!element.getLocalName().equals("X509Data")) {
               throw new IllegalArgumentException("X509Data.getInstance(Element) - The supplied Element is not an X509Data.");
           }
           return new X509Data(element);
       }

}
