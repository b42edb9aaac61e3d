package au.gov.briravik.clapi.asn1;

/**
 * This a class implementation of the ASN.1 type PrintableString.
 */
public class PrintableString extends AbstractString {

    public PrintableString() {
        super(Asn1Tag.PRINTABLE_STRING);
    }

    /**
     * @throws IllegalArgumentException if the value is null or is not a valid PrintableString.
     */
    public PrintableString(String value) {
        super(value, Asn1Tag.PRINTABLE_STRING);
    }

    protected boolean isValid() {
        for (int i = 0; i < this.value.length(); i++) {
            final char c = this.value.charAt(i);
            // Allowed are letters, digits, space and ' ( ) + , - . / : = ?. Any other char, such
            // as * or @, makes the value invalid.
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || " '()+,-./:=?".indexOf(c) != -1)) {
                return false;
            }
        }
        return true;
    }
}
