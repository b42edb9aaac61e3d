/*
 * Stores a signing instant as text in a csi-namespace SigningTime element and parses it back into
 * a Date. One static SimpleDateFormat with the pattern yyyyMMddHHmmssZ serves both directions, so
 * every use of it is synchronized. buildInstance checks the document and calls the constructor,
 * which turns a null date into the current time. getInstance wraps an existing element after
 * checking its names, and getTime parses the stored text.
 */
package au.gov.briravik.clapi.packaging.xml.signature.properties;

import au.gov.briravik.clapi.packaging.xml.XMLElement;
import au.gov.briravik.clapi.packaging.xml.signature.XMLSignatureException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SigningTime extends XMLElement {

   /**
    * Every instance shares this formatter, and SimpleDateFormat changes internal state while
    * formatting and parsing, which is why every use locks on it. The output is fourteen digits of
    * local time followed by a numeric offset such as +1000, so parse recovers the same instant
    * whatever the reader's time zone.
    */
   private final static DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssZ");

   public Date getTime() throws XMLSignatureException {
        try {
            synchronized (SigningTime.format) {
                return SigningTime.format.parse(this.getElement().getFirstChild().getNodeValue());
            }
        } catch (ParseException ex) {
            throw new XMLSignatureException("SigningTime.getTime() - " + ex.getMessage());
        }
    }

    public SigningTime(final Document document, Date date) {
        super(document, "SigningTime", "http://csi.business.gov.au/CSI/2004/04/csi");
        // A null date means the time at which this constructor runs.
        if (date == null) {
            date = new Date();
        }
        final String dateFormated;
        // Formatting takes the same lock as parsing, so concurrent builders and readers never use
        // the shared formatter at the same time.
        synchronized (SigningTime.format) {
            dateFormated = SigningTime.format.format(date);
        }
        this.getElement().appendChild(document.createTextNode(dateFormated));
    }

    private SigningTime(final Element element) {
        super(element);
    }

     public static SigningTime buildInstance(final Document document, final Date date) {
         // Only the document is checked here; the date may be null, and the constructor replaces a
         // null date.
         if (document == null) {
            throw new IllegalArgumentException("SigningTime.buildInstance(Document, Date) - The supplied document is null.");
         }
         return new SigningTime(document, date);
     }

     public static SigningTime getInstance(final Element element) {
        if (element == null) {
            throw new IllegalArgumentException("SigningTime.getInstance(Element) - The supplied Element is null.");
        }
        final String nsURI = element.getNamespaceURI();
        if ((nsURI == null) || !nsURI.equals("http://csi.business.gov.au/CSI/2004/04/csi")) {
            throw new IllegalArgumentException("SigningTime.getInstance(Element) - The supplied Element is not in the namespace 'http://csi.business.gov.au/CSI/2004/04/csi'.");
        }
        if (!element.getLocalName().equals("SigningTime")) {
            throw new IllegalArgumentException("SigningTime.getInstance(Element) - The supplied Element is not an SigningTime.");
        }
        return new SigningTime(element);
    }

}
