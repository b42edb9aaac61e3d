package au.gov.briravik.clapi.asn1;

/**
 * This a class implementation of the ASN.1 type IA5String.
 */
public class IA5String extends AbstractString {

    public IA5String() {
        super(Asn1Tag.IA5_STRING);
    }

    /**
     * @throws IllegalArgumentException if the value is null or is not a valid IA5String.
     */
    public IA5String(String value) {
        super(value, Asn1Tag.IA5_STRING);
    }

    protected boolean isValid() {
        for (int i = 0; i < this.value.length(); i++) {
            // IA5String holds only code points 0 to 0x7F, so any char at or above 0x80 makes the
            // value invalid. An empty value passes.
            if (this.value.charAt(i) >= 0x80) {
                return false;
            }
        }
        return true;
    }
}
