package au.gov.briravik.clapi.asn1;

/**
 * The identifier of an ASN.1 encoding: the tag class, the form (primitive or
 * constructed) and the tag number.
 * <p>
 * The class and form are held pre-shifted, as they appear in the identifier
 * octet: the class is one of 0x00, 0x40, 0x80, 0xC0 and the form is 0 or 0x20.
 */
public final class Asn1Tag
{
    /**
     * The class and form constants are the bits as they appear in the identifier octet, so they
     * are combined with OR, not shifted.
     */
    public static final int UNIVERSAL = 0x00;
    public static final int CONTEXT_SPECIFIC = 0x80;

    public static final int PRIMITIVE = 0x00;
    public static final int CONSTRUCTED = 0x20;

    public static final Asn1Tag BOOLEAN = new Asn1Tag(UNIVERSAL, PRIMITIVE, 1);
    public static final Asn1Tag INTEGER = new Asn1Tag(UNIVERSAL, PRIMITIVE, 2);
    public static final Asn1Tag BIT_STRING = new Asn1Tag(UNIVERSAL, PRIMITIVE, 3);
    public static final Asn1Tag OCTET_STRING = new Asn1Tag(UNIVERSAL, PRIMITIVE, 4);
    public static final Asn1Tag NULL = new Asn1Tag(UNIVERSAL, PRIMITIVE, 5);
    public static final Asn1Tag OBJECT_IDENTIFIER = new Asn1Tag(UNIVERSAL, PRIMITIVE, 6);
    public static final Asn1Tag ENUMERATED = new Asn1Tag(UNIVERSAL, PRIMITIVE, 10);
    public static final Asn1Tag UTF8_STRING = new Asn1Tag(UNIVERSAL, PRIMITIVE, 12);
    public static final Asn1Tag SEQUENCE = new Asn1Tag(UNIVERSAL, CONSTRUCTED, 16);
    public static final Asn1Tag SET = new Asn1Tag(UNIVERSAL, CONSTRUCTED, 17);
    public static final Asn1Tag PRINTABLE_STRING = new Asn1Tag(UNIVERSAL, PRIMITIVE, 19);
    public static final Asn1Tag IA5_STRING = new Asn1Tag(UNIVERSAL, PRIMITIVE, 22);
    public static final Asn1Tag UTC_TIME = new Asn1Tag(UNIVERSAL, PRIMITIVE, 23);
    public static final Asn1Tag GENERALIZED_TIME = new Asn1Tag(UNIVERSAL, PRIMITIVE, 24);
    public static final Asn1Tag UNIVERSAL_STRING = new Asn1Tag(UNIVERSAL, PRIMITIVE, 28);
    public static final Asn1Tag BMP_STRING = new Asn1Tag(UNIVERSAL, PRIMITIVE, 30);

    /**
     * The tag of an object whose encoding is taken as a whole (a certificate),
     * which is always a SEQUENCE.
     */
    public static final Asn1Tag ANY = new Asn1Tag(UNIVERSAL, CONSTRUCTED, 16);

    /**
     * Public and mutable; the shared constants above must not be changed in place, so objects keep
     * a copy().
     */
    public int tagClass;
    public int form;
    public int tagNumber;

    /**
     * Constructs a universal, primitive tag with the given number.
     */
    public Asn1Tag(int tagNumber)
    {
        this(UNIVERSAL, PRIMITIVE, tagNumber);
    }

    /**
     * Constructs a tag.
     *
     * @param tagClass the class, one of 0x00, 0x40, 0x80, 0xC0.
     * @param form 0 for primitive, 0x20 for constructed.
     * @param tagNumber the tag number, >= 0.
     */
    public Asn1Tag(int tagClass, int form, int tagNumber)
    {
        // Checked before the setters, which validate the class and the form.
        if (tagNumber < 0)
            throw new IllegalArgumentException("ASN1Tag(int, int, int) - The tag number cannot be < 0.");
        setTagClass(tagClass);
        setForm(form);
        this.tagNumber = tagNumber;
    }

    /**
     * Returns a new tag with the same class, form and number as this one.
     */
    public Asn1Tag copy()
    {
        return new Asn1Tag(tagClass, form, tagNumber);
    }

    public void copyFrom(Asn1Tag other)
    {
        if (other == null)
            throw new IllegalArgumentException("ASN1Tag.copyFrom(ASN1Tag) - The tag is null.");
        this.tagClass = other.tagClass;
        this.form = other.form;
        this.tagNumber = other.tagNumber;
    }

    public boolean isConstructed()
    {
        return form == CONSTRUCTED;
    }

    public void setConstructed(boolean constructed)
    {
        this.form = constructed ? CONSTRUCTED : PRIMITIVE;
    }

    public void setForm(int form)
    {
        if (form != PRIMITIVE && form != CONSTRUCTED)
            throw new IllegalArgumentException("ASN1Tag.setForm(int) - The form must be 0x00 or 0x20.");
        this.form = form;
    }

    public void setTagClass(int tagClass)
    {
        // Only the two class bits may be set: 0x40 is accepted, while 0x41 and 0x100 are rejected.
        if ((tagClass & ~0xC0) != 0)
            throw new IllegalArgumentException("ASN1Tag.setTagClass(int) - The class must be one of 0x00, 0x40, 0x80, 0xC0.");
        this.tagClass = tagClass;
    }

    public boolean isUniversal()
    {
        return tagClass == UNIVERSAL;
    }

    /**
     * Two tags are equal when their class and number are equal; the form is
     * not compared.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof Asn1Tag))
            return false;
        Asn1Tag tag = (Asn1Tag)other;
        // Leaving out the form lets a primitive and a constructed encoding of the same type match,
        // such as an OCTET STRING in either form.
        return tagClass == tag.tagClass && tagNumber == tag.tagNumber;
    }

    public int hashCode()
    {
        // Uses the same fields as equals, form excluded; INTEGER gives 2 and context-specific [0]
        // gives 0x80*31 = 3968.
        return tagClass * 31 + tagNumber;
    }
}
