package au.gov.briravik.clapi.asn1.coders;

import au.gov.briravik.clapi.asn1.Asn1Tag;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.common.ByteArray;

/**
 * Static helpers for identifier octets, length octets and object identifier value sizes.
 */
public final class TagEncoder {

    /**
     * Get the size of the octets that will be used to encode the tag and class of the supplied object.
     *
     * @param object the object to be checked.
     * @return the size of the octets of the supplied object.
     */
    public static final int getTagLength(final ASN1TaggedObject object) {
        Asn1Tag tag = object.getTag();
        int tagValue = tag.tagNumber;
        // Tag numbers 0 to 30 fit in the first octet. From 31 onward, 0x1F marks the first octet
        // and the number follows in 7-bit groups. For example, 31 gives 2 octets and 200 gives 3.
        if (tagValue < 31) {
            return 1;
        } else {
            int length = 1;
            while (tagValue != 0) {
                tagValue = tagValue >>> 7;
                length++;
            }
            return length;
        }
    }

    /**
     * Computes the length of the length of an ASN1 Object.
     * eg: a length less than 128 would be
     * <p/>
     * Tag   0x??
     * Length 0x00-0x7F  (1 byte)
     * <p/>
     * if the length is 128 or larger then it is
     * <p/>
     * Tag   0x??
     * Length 0x81-0x84  (2-5 bytes)
     *
     * @param length the length of the object to be encoded.
     * @return the length of the length.
     */
    public static final int getLengthOfLength(final int length) {
        // Any value up to 127, negatives included, gives 1. Above that, one prefix octet plus the
        // value's octets: 200 gives 2 and 65536 gives 4.
        if (length <= 127) {
            return 1;
        } else {
            int result = 0;
            int size = length;
            while (size > 0) {
                size = size >>> 8;
                result++;
            }
            // bigger than 127 is a size byte is needed and then that many byte
            return result + 1;
        }
    }

    /**
     * Get the number of octets used to encode the value of an object identifier.
     * The first two arcs share one octet; the others use 7 bits per octet.
     *
     * @param source the arcs of the object identifier.
     * @return the length of the value encoding.
     */
    public static final int getOidLength(final int[] source) {
        // A null array gives 0. An array of any other length counts at least 1 octet for the first
        // two arcs together.
        int result = 0;

        if (source != null) {
            // We have the first 2 encoded as 1
            result++;

            for (int i = 2; i < source.length; i++) {

                int value = source[i];

                // A zero arc still needs one octet.
                if (value == 0) {
                    result++;
                } else {
                    byte k = 4;
                    byte b = (byte) (value & 0x7f);

                    // Counts 7-bit groups, capped at five octets by k. For example, 840 needs 2
                    // octets. A negative arc keeps its sign under >> and takes all 5.
                    while (value != 0 && k >= 0) {
                        value = value >> 7;
                        b = (byte) (value & 0x7f);
                        k--;
                    }
                    result = result + (4 - k);
                }
            }
        }

        return result;
    }

    /**
     * Get the identifier for the supplied ASN1Tag.
     * <p/>
     * NOTE: Tags 31 or bigger will return a ByteArray containing >= 2 elements.
     *
     * @param tag the tag to be encoded.
     * @return The identifier octects for this tag.
     */
    public static final ByteArray encodeIdentifier(final Asn1Tag tag) {
        // The class and form are ORed in as given, so they must already sit in the top three bits.
        int code = tag.tagClass;
        int con = tag.form;
        int value = tag.tagNumber;

        final ByteArray output = new ByteArray();
        // A tag number of 200 encodes as 0x1F|class|form, then 0x81 0x48.
        if (value < 31) {
            byte temp = (byte) (code | con | value);
            output.append(temp);
        } else {
            ByteArray temp = new ByteArray();
            byte b = (byte) (value & 0x7f);
            while (value != 0) {
                // the continue bit has to be set on all down to the 2nd bit
                byte conBits = (temp.length() == 0) ? 0 : (byte) 0x80;
                b = (byte) (b | conBits);
                temp.prepend(b);
                value = value >>> 7;
                b = (byte) (value & 0x7f);
            }
            output.append((byte) (code | con | 0x1f));
            output.append(temp.getBytes());
        }
        return output;
    }

    /**
     * A low tag number must be exactly one octet. A high-tag form is accepted once an octet with
     * bit 8 clear appears, and any octets after it are not checked. Running out of octets first
     * gives false.
     */
    public static final boolean isIdentifierOctets(final ByteArray data) {
        if (data == null || data.length() == 0) {
            return false;
        }

        int i = 0;

        final byte tag = data.byteAt(i++);
        if ((tag & 0x1f) == 31) {
            do {
                if (i >= data.length()) {
                    return false;
                }
            } while ((data.byteAt(i++) & 0x80) != 0);
            return true;   // end of number reached

        } else if (data.length() != 1) {
            return false;
        }

        return true;
    }

    /**
     * Is this length a valid length encoding?
     *
     * @return true if it is a valid length, false otherwise.
     */
    public static final boolean isValidLength(ByteArray bytes) {

        // 0x80 alone is the indefinite form. The short form must be one octet. In the long form,
        // the low seven bits must equal the count of the octets that follow. For example, 0x82
        // 0x01 0x2C is valid.
        if (bytes == null || bytes.length() == 0) {
            return false;
        }

        int i = 0;

        byte s = bytes.byteAt(i++);

        if (s == -128) // indefinite form
        {
            if (bytes.length() == 1) {
                return true;
            }
        } else if ((s & 0x80) == 0) // simple short form
        {
            if (bytes.length() == 1) {
                return true;
            }
        } else {
            int octetsCount = s & 0x7f;

            if (octetsCount == bytes.length() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decode an encoded length.
     *
     * @return -1 if it is Indefinate Length Encoding, otherwise return the length.
     * @throws CoderException if the bytes are not a valid length encoding.
     */
    public static final int decodeLength(ByteArray bytes) throws CoderException {

        if (!isValidLength(bytes)) {
            throw new CoderException("DERUtils.decodeLength(ByteArray) - " +
                    "The ByteArray is not a valid encoded length");
        }

        int i = 0;

        // Masking turns the signed byte into 0 to 255 before the form tests.
        int length = bytes.byteAt(i++) & 0xff;
        if (length == 128) // indefinite form
        {
            return -1;
        }

        if ((length & 0x80) == 0) // simple short form
        {
            return length;
        } else {
            int result = 0;
            do {
                // Big-endian accumulation. 0x82 0x01 0x2C gives 300.
                result = (result << 8) + (bytes.byteAt(i) & 0xff);
            } while (++i < bytes.length());
            return result;
        }
    }

    /**
     * Convert the length into and array of bytes.
     *
     * @param length the length of the value encoding.
     * @return the length as an array.
     */
    public static ByteArray encodeLength(final int length) {
        // Definite form only, so -1 is rejected here.
        if (length == -1) {
            throw new IllegalArgumentException("DERUtils.encodeLength(int) -" +
                    " DER does not support Indefinite Length Encoding.");
        }

        if (length <= 127) {
            // short form is a simply a byte with the MSB in the 2 - 8 octet not set.
            return new ByteArray(((byte) (length & 0x7f)));
        }

        int size = 0;
        int val = length;
        // Max int is 2^31 so the biggest value is 2147483647
        byte[] defBytes = new byte[5];

        do {
            defBytes[4 - size++] = (byte) (val & 0xff);
            val >>>= 8;
        } while (val > 0);

        // The prefix is 0x80 ORed with the count of length octets. For example, 300 becomes 0x82
        // 0x01 0x2C.
        defBytes[4 - size] = (byte) (size | 0x80);

        // The result starts at the prefix octet, so unused leading slots are left out.
        return new ByteArray(defBytes, 4 - size, size + 1);
    }

}
