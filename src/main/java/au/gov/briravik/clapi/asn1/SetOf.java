/*
 * Constructed-of list carrying the SET tag, compared by its encoded bytes rather than component by
 * component.
 */
package au.gov.briravik.clapi.asn1;

import au.gov.briravik.common.ByteArray;

/**
 * ASN1SetOf
 */
public class SetOf extends ConstructedOf {

    public SetOf(Class clazz) {
        super(Asn1Tag.SET, clazz);
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        else if (obj instanceof SetOf == false) {
            return false;
        }
        else {
            final SetOf soeo = (SetOf)obj;
            try {
                this.decodeFully();
                soeo.decodeFully();

                // Implicit wrapping is switched off on both for the comparison and then restored,
                // so both are encoded with the same wrapping setting.
                final boolean implW = this.getImplicitlyWrapped();
                final boolean oImplW = soeo.getImplicitlyWrapped();

                this.setImplicitlyWrapped(false);
                soeo.setImplicitlyWrapped(false);

                final ByteArray enc = this.getEncoded();
                final ByteArray oEnc = soeo.getEncoded();

                this.setImplicitlyWrapped(implW);
                soeo.setImplicitlyWrapped(oImplW);

                return enc.equals(oEnc);
            }
            catch (Exception e) {
                // Any decode or encode failure counts as not equal.
                return false;
            }
        }
    }
}
