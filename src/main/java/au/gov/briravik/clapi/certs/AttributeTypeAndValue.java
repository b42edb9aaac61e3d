/*
 * Models one attribute of an X.509 distinguished name as an ASN.1 sequence holding an object
 * identifier and a value whose ASN.1 type is chosen by that identifier through a shared static
 * mapping table. A value can be set directly, decoded through the inherited sequence machinery, or
 * parsed from an RFC 1779 string such as "CN=Fred" by the String constructor. Parsing runs in a
 * fixed order: split at the first '=', resolve the key to an AttributeOid, create the mapped value
 * class, fill it from the unescaped text, then store both through setAttributeValue.
 * toRfc1779String goes the other way, printing name=value with quoting, or OID=#hex when the OID
 * has no name.
 */
package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.PrintableString;
import au.gov.briravik.clapi.asn1.IA5String;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1Any;
import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.ASN1TaggedObject;
import au.gov.briravik.clapi.asn1.AbstractString;
import au.gov.briravik.clapi.common.AttributeOid;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.common.Pkcs9AttributeOid;
import au.gov.briravik.clapi.common.X500AttributeOid;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

/**
 * Represents an attribute in an X509 distinguished name.
 <pre>
      AttributeValueAssertion ::= SEQUENCE {
           attributeType                   AttributeType,
           attributeValue                  ANY DEFINED BY attributeType }
</pre>
 */
public final class AttributeTypeAndValue extends ASN1Sequence {

    /**
     * One table shared by all instances and filled once in the static block below; it ties each
     * attribute OID to the class of its value, is handed to every attributeValue component, and is
     * used by parse to create a fresh value object.
     */
    static private final ASN1AnyDefinedByMapping mappings;

    static {
        // Serial number, country, telephone and fax numbers and dnQualifier use PrintableString;
        // email address and unstructured name use IA5String; postal address, telex number and
        // unique identifier have their own types; the rest use DirectoryString.
        mappings = new ASN1AnyDefinedByMapping();
        mappings.addMapping(Oids.commonName, DirectoryString.class);
        mappings.addMapping(Oids.surname, DirectoryString.class);
        mappings.addMapping(Oids.serialNumber, PrintableString.class);
        mappings.addMapping(Oids.country, PrintableString.class);
        mappings.addMapping(Oids.locality, DirectoryString.class);
        mappings.addMapping(Oids.stateOrProvince, DirectoryString.class);
        mappings.addMapping(Oids.streetAddress, DirectoryString.class);
        mappings.addMapping(Oids.organization, DirectoryString.class);
        mappings.addMapping(Oids.organizationalUnit, DirectoryString.class);
        mappings.addMapping(Oids.title, DirectoryString.class);
        mappings.addMapping(Oids.description, DirectoryString.class);
        mappings.addMapping(Oids.postalAddress, PostalAddress.class);
        mappings.addMapping(Oids.postalCode, DirectoryString.class);
        mappings.addMapping(Oids.postOfficeBox, DirectoryString.class);
        mappings.addMapping(Oids.telephoneNumber, PrintableString.class);
        mappings.addMapping(Oids.telexNumber, TelexNumber.class);
        mappings.addMapping(Oids.facsimileTelephoneNumber, PrintableString.class);
        mappings.addMapping(Oids.givenName, DirectoryString.class);
        mappings.addMapping(Oids.initials, DirectoryString.class);
        mappings.addMapping(Oids.generationQualifier, DirectoryString.class);
        mappings.addMapping(Oids.uniqueIdentifier, ASN1BitString.class);
        mappings.addMapping(Oids.dnQualifier, PrintableString.class);
        mappings.addMapping(Oids.emailAddress, IA5String.class);
        mappings.addMapping(Oids.unstructuredName, IA5String.class);
        mappings.addMapping(Oids.unstructuredAddress, DirectoryString.class);
    }

    /**
     * Builds an empty pair for decoding; the attributeValue component gets this sequence, the
     * sibling name "attributeType" and the mapping table, so its value type follows whatever OID
     * attributeType holds.
     */
    public AttributeTypeAndValue() {
        addComponent(new ASN1ObjectIdentifier(), "attributeType");
        addComponent(new ASN1AnyDefinedBy(this, "attributeType", mappings), "attributeValue");
    }

    /**
     * Same two components, then fills them from text such as "O=Example Org"; a null or empty
     * string leaves both unset without error.
     */
    public AttributeTypeAndValue(String ava) throws CertificateException {
        addComponent(new ASN1ObjectIdentifier(), "attributeType");
        addComponent(new ASN1AnyDefinedBy(this, "attributeType", mappings), "attributeValue");
        this.parse(ava);
    }

    /**
     * Both arguments are required; a null type or value throws IllegalArgumentException before
     * anything changes.
     */
    public void setAttributeValue(AttributeOid type, ASN1TaggedObject value) throws CertificateException {
        if (type == null) {
            throw new IllegalArgumentException("AttributeValueAssertion.setAttributeValue(AttributeOid, ASN1IsATaggedInterface) - The supplied AttributeOid is null.");
        } else if (value == null) {
            throw new IllegalArgumentException("AttributeValueAssertion.setAttributeValue(AttributeOid, ASN1IsATaggedInterface) - The supplied ASN1IsATaggedInterface is null.");
        } else {
            ((ASN1ObjectIdentifier) this.getComponent("attributeType")).setOid(type);
            // The OID is already stored at this point, so a value rejected below still leaves the
            // new OID in attributeType.
            ASN1AnyDefinedBy attributeValue = (ASN1AnyDefinedBy) this.getComponent("attributeValue");
            // The check uses exact class equality, not instanceof: once a DirectoryString is
            // wrapped, a PrintableString or even a subclass of DirectoryString throws
            // CertificateException.
            if (attributeValue.getWrapped() != null && !attributeValue.getWrapped().getClass().equals(value.getClass())) {
                throw new CertificateException("AttributeValueAssertion.setAttributeValue(String, ASN1Object) - You cannot set the attributeValue type with a different ASN1Object than expected.");
            } else {
                attributeValue.setWrapped(value);
            }
        }
    }

    /**
     * Returns this attributes oid.
     */
    public Oid getOid() {
        return ((ASN1ObjectIdentifier) this.getComponent("attributeType")).oid;
    }

    /**
     * Returns this attributes value as a string.
     */
    public String getValueString() {
        // Uses the toString of the value's primitive as it is, with none of the quoting that
        // toRfc1779String applies.
        return this.getComponent("attributeValue").getPrimitive().toString();
    }

    public String toString() {
        // Passing null turns off the type filter, so the attribute is always printed.
        return this.toRfc1779String(null);
    }

    public String toRfc1779String(X500AttributeOid type) {
        Oid attributeType = ((ASN1ObjectIdentifier) this.getComponent("attributeType")).oid;
        // A non-null type acts as a filter: an attribute with any other OID prints as the empty
        // string.
        if (type != null && !type.equals(attributeType)) {
            return "";
        }
        // When getAttribute yields a name, the pair prints as name=value, with the value quoted by
        // formatAttributeValue if needed.
        String attribute = Oids.getAttribute(attributeType);
        String stringValue = this.getComponent("attributeValue").getPrimitive().toString();
        StringBuffer ava = new StringBuffer();
        if (attribute != null) {
            ava.append(attribute);
            ava.append('=');
            ava.append(formatAttributeValue(stringValue));
        } else {
            // An OID with no name prints as its string form followed by =# and the hex of the
            // value's US-ASCII bytes; a value "ab" gives the hex of bytes 0x61 and 0x62.
            ava.append(attributeType);
            ava.append('=');
            ava.append('#');
            byte[] stringValueBytes;
            try {
                stringValueBytes = stringValue.getBytes("US-ASCII");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support US-ASCII, so this fallback to an empty hex part
                // is not expected to run.
                stringValueBytes = new byte[0];
            }
            ava.append(new ByteArray(stringValueBytes).toHexString());
        }
        return ava.toString();
    }

    private void parse(String ava) throws CertificateException {
        // Only null and the empty string return quietly; a string of spaces trims to empty, finds
        // no '=', and throws.
        if (ava == null || ava.equals("")) {
            return;
        }
        String avaStr = ava.trim();
        // Only the first '=' splits key from value, so "CN=a=b" gives key "CN" and value "a=b",
        // which then fails in parseRfc1779Value because '=' is a special character.
        int indexEquals = avaStr.indexOf('=');
        if (indexEquals == -1) {
            throw new CertificateException(new StringBuffer().append("AttributeValueAssertion.parseAVA(String) - The attribute value must contain an equals. The actual value was ").append(ava).toString());
        }
        String key = avaStr.substring(0, indexEquals).trim();
        String value = avaStr.substring(indexEquals + 1).trim();
        AttributeOid attributeType = parseAttributeKey(key);
        ASN1TaggedObject attributeValue;
        try {
            // getInstanceOf creates a new object of the class mapped to the OID, and the two
            // exceptions from that creation are rethrown as CertificateException with their
            // message kept.
            attributeValue = mappings.getInstanceOf(attributeType);
            parseAttributeValue(attributeValue, value);
        } catch (InstantiationException e) {
            throw new CertificateException(new StringBuffer().append("AttributeValueAssertion.parseAVA(String) - ").append(e.getMessage()).toString());
        } catch (IllegalAccessException e) {
            throw new CertificateException(new StringBuffer().append("AttributeValueAssertion.parseAVA(String) - ").append(e.getMessage()).toString());
        }
        // OID and value are stored only after the value parsed fully, so a parse error leaves both
        // components as the constructor set them up.
        this.setAttributeValue(attributeType, attributeValue);
    }

    /**
     * Accepts a name or a dotted OID, each optionally prefixed by "OID." in any case; a key that
     * is just "OID." throws, and an empty key makes charAt throw StringIndexOutOfBoundsException.
     */
    private static AttributeOid parseAttributeKey(String key) throws CertificateException {
        if (key == null) {
            throw new IllegalArgumentException("AttributeValueAssertion.parseAttributeKey(String) - The supplied String is null.");
        } else {
            int i = 0;
            boolean prefixed = key.toLowerCase().startsWith("oid.");
            if (prefixed) {
                if (key.length() > 4) {
                    i += 4;
                } else {
                    throw new CertificateException(new StringBuffer().append("Invalid attribute key: ").append(key).toString());
                }
            }

            StringBuffer attributeType = new StringBuffer();
            char c = key.charAt(i);
            Oid attributeOid;
            // A name is letters, digits and '-' up to the first other character; the rest of the
            // key is not examined, so "CN x" is looked up as "CN".
            if (Character.isLetter(c)) {
                do {
                    if (!Character.isLetterOrDigit(c) && c != '-') {
                        break;
                    }

                    attributeType.append(c);
                    ++i;
                    if (i >= key.length()) {
                        break;
                    }

                    c = key.charAt(i);
                } while (true);

                // A null result or an Oid that is not an AttributeOid throws CertificateException.
                attributeOid = Oids.getOIDMapping(attributeType.toString());
                if (attributeOid instanceof AttributeOid) {
                    return (AttributeOid) attributeOid;
                } else {
                    throw new CertificateException(new StringBuffer().append("AttributeValueAssertion.parseAttributeType(String) - attributeType '").append(key).append("' must be an AttributeOid.").toString());
                }
            } else if (Character.isDigit(c)) {
                do {
                    if (!Character.isDigit(c) && c != 46) {
                        break;
                    }

                    attributeType.append(c);
                    ++i;
                    if (i >= key.length()) {
                        break;
                    }

                    c = key.charAt(i);
                } while (true);

                String oidStr = attributeType.toString();
                // X500 validity is tested before PKCS #9, and a string neither accepts still
                // becomes a plain AttributeOid, so any dotted OID is accepted here.
                if (X500AttributeOid.isValid(oidStr)) {
                    return new X500AttributeOid(oidStr);
                } else {
                    return Pkcs9AttributeOid.isValid(oidStr) ? new Pkcs9AttributeOid(oidStr) : new AttributeOid(oidStr);
                }
            } else {
                throw new CertificateException(new StringBuffer().append("AttributeValueAssertion.parseAttributeType(String) - Invalid attributeType '").append(key).append("'.").toString());
            }
        }
    }

    /**
     * Every supported branch first unescapes the RFC 1779 text, then stores it the way the value
     * type expects; DirectoryString is tested before the general AbstractString case so it gets
     * its own setValue, and any other type throws CertificateException.
     */
    private static void parseAttributeValue(ASN1Interface value, String avaValue) throws CertificateException {
        if (value == null) {
            throw new IllegalArgumentException("AttributeValueAssertion.parseAttributeValue(ASN1Interface, String) - The supplied ASN1Interface is null.");
        } else if (avaValue == null) {
            throw new IllegalArgumentException("AttributeValueAssertion.parseAttributeValue(ASN1Interface, String) - The supplied String is null.");
        } else {
            String primitiveValue;
            if (value instanceof DirectoryString) {
                primitiveValue = parseRfc1779Value(avaValue);
                ((DirectoryString) value).setValue(primitiveValue);
            } else if (value instanceof AbstractString) {
                primitiveValue = parseRfc1779Value(avaValue);
                ((AbstractString) value).setValue(primitiveValue, false);
            } else if (value instanceof ASN1BitString) {
                // Bit strings and ASN1Any receive the bytes of the unescaped text in the platform
                // default charset.
                primitiveValue = parseRfc1779Value(avaValue);
                ((ASN1BitString) value).setValue(new ByteArray(primitiveValue.getBytes()), 0);
            } else if (value instanceof ASN1Any) {
                primitiveValue = parseRfc1779Value(avaValue);
                ((ASN1Any) value).setValue(new ByteArray(primitiveValue.getBytes()));
            } else {
                throw new CertificateException("AttributeValueAssertion.parseAVA(String) - The attributeValue is an unsupported type.");
            }
        }
    }

    /**
     * Returns the plain text of one RFC 1779 value, choosing its form by the first character: an
     * unquoted run of string characters and escape pairs, '#' followed by hex digits, or a
     * double-quoted string. An empty value is returned unchanged, and any other leading character
     * throws.
     */
    private static String parseRfc1779Value(String attributeValue) throws CertificateException {
        if (attributeValue == null) {
            throw new IllegalArgumentException("AttributeValueAssertion.parseRFC1779AttributeValue(String) - The supplied String is null.");
        } else if (attributeValue.length() == 0) {
            return attributeValue;
        } else {
            int index = 0;
            StringBuffer stringValue = new StringBuffer();
            char c = attributeValue.charAt(0);
            if (!isStringChar(c) && !isPair(attributeValue, 0)) {
                char endQuote;
                // Hex form: the digits after '#' are copied up to the first non-hex character and
                // returned as hex text rather than decoded, so "#0a1b" yields "0a1b".
                if (c == 35) {
                    ++index;
                    while (index < attributeValue.length()) {
                        endQuote = attributeValue.charAt(index++);
                        if (!isHexDigit(endQuote)) {
                            break;
                        }

                        stringValue.append(endQuote);
                    }
                } else {
                    // Quoted form: characters are copied up to the first '"' not preceded by a
                    // backslash; such a backslash stays in the output and anything after the
                    // closing quote is ignored, so "x,y" in quotes gives x,y.
                    if (c != 34) {
                        throw new CertificateException("AttributeValueAssertion.parseRFC1779AttributeValue(String) - The attributeValue is not a valid RFC 1779 encoded value, ");
                    }

                    ++index;
                    // endQuote holds the previous character here, starting at 0 so the first
                    // character is never treated as escaped.
                    endQuote = 0;
                    char quotedChar;
                    while (index < attributeValue.length()) {
                        quotedChar = attributeValue.charAt(index++);
                        if (!isUnquotedOk(quotedChar, endQuote)) {
                            break;
                        }

                        stringValue.append(quotedChar);
                        endQuote = quotedChar;
                    }
                }
            } else {
                // Unquoted form walks the whole value: plain string characters are copied, escape
                // pairs are resolved, and an unescaped special character or quote throws, so "a,b"
                // fails on the comma.
                for (index = 0; index < attributeValue.length(); ++index) {
                    c = attributeValue.charAt(index);
                    if (isStringChar(c)) {
                        stringValue.append(c);
                    } else if (isPair(attributeValue, index)) {
                        // Consecutive backslash-hex pairs are gathered and decoded together as
                        // UTF-8, so a character spread over several bytes survives: \C3\A9 becomes
                        // é.
                        if (isHexPair(attributeValue, index + 1)) {
                            StringBuffer hexValue = new StringBuffer();
                            do {
                                hexValue.append(attributeValue.charAt(index + 1));
                                hexValue.append(attributeValue.charAt(index + 2));
                                index += 3;
                            } while (index < attributeValue.length() && attributeValue.charAt(index) == '\\' && isHexPair(attributeValue, index + 1));
                            // index is past the last hex pair; step back so the loop increment lands on the next char
                            --index;
                            try {
                                stringValue.append(new String(Utils.fromHex(hexValue.toString()).getBytes(), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                throw new CertificateException("AttributeValueAssertion.parseRFC1779AttributeValue(String) - Unsuported encoding exception.");
                            }
                        } else {
                            char escaped = attributeValue.charAt(index + 1);
                            // An escaped special character, backslash or quote is copied without
                            // its backslash, and index moves past the escaped character.
                            if (isSpecialChar(escaped)) {
                                stringValue.append(escaped);
                                ++index;
                            } else if (escaped != 92 && escaped != 34) {
                                throw new CertificateException(new StringBuffer().append("AttributeValueAssertion.parseRFC1779AttributeValue(String) - unsupported escaped pair '\\").append(escaped).append("'").toString());
                            } else {
                                stringValue.append(escaped);
                                ++index;
                            }
                        }
                    } else if (c == 92) {
                        // an escaped space keeps the space; any other lone backslash is skipped
                        if (index + 1 < attributeValue.length()) {
                            char escaped = attributeValue.charAt(index + 1);
                            if (escaped == 32) {
                                stringValue.append(' ');
                                ++index;
                            }
                        }
                    } else {
                        throw new CertificateException("AttributeValueAssertion.parseRFC1779AttributeValue(String) - expected 'stringchar / pair'.");
                    }
                }
            }

            return stringValue.toString();
        }
    }

    /**
     * Spaces and every other character count as string characters; only the special set, '"' (34)
     * and backslash (92) do not.
     */
    private static boolean isStringChar(char c) {
        return !isSpecialChar(c) && c != 34 && c != 92;
    }

    /**
     * True when a backslash at index is followed by a special character, a backslash, a quote or
     * two hex digits; with fewer than two characters left it returns false.
     */
    private static boolean isPair(String value, int index) {
        if (value == null) {
            throw new IllegalArgumentException("AttributeValueAssertion.isPair(String, int) - The supplied String is null.");
        } else if (index < 0) {
            throw new IllegalArgumentException("AttributeValueAssertion.isPair(String, int) - The supplied index < 0.");
        } else if (value.length() - index < 2) {
            return false;
        } else {
            char c0 = value.charAt(index);
            char c1 = value.charAt(index + 1);
            return c0 == 92 && (isSpecialChar(c1) || c1 == 92 || c1 == 34 || isHexPair(value, index + 1));
        }
    }

    /**
     * Both characters at index and index+1 must be hex digits; a string that ends too early gives
     * false rather than an exception.
     */
    private static boolean isHexPair(String value, int index) {
        if (value == null) {
            throw new IllegalArgumentException("AttributeValueAssertion.isHexPair(String, int) - The supplied String is null.");
        } else if (index < 0) {
            throw new IllegalArgumentException("AttributeValueAssertion.isHexPair(String, int) - The supplied index < 0.");
        } else if (value.length() - index < 2) {
            return false;
        } else {
            char c0 = value.charAt(index);
            char c1 = value.charAt(index + 1);
            return isHexDigit(c0) && isHexDigit(c1);
        }
    }

    /**
     * Accepts whatever Character.isDigit accepts, plus a to f in either case.
     */
    private static boolean isHexDigit(char c) {
        if (Character.isDigit(c)) {
            return true;
        } else {
            c = Character.toLowerCase(c);
            return c >= 'a' && c <= 'f';
        }
    }

    /**
     * These characters end an unquoted value with an exception unless escaped; carriage return is
     * in the set.
     */
    private static boolean isSpecialChar(char c) {
        switch (c) {
            case '#':
            case '+':
            case ',':
            case ';':
            case '<':
            case '=':
            case '>':
            case '\r':
                return true;
            default:
                return false;
        }
    }

    /**
     * False only for a '"' whose previous character is not a backslash, which is what ends a
     * quoted value.
     */
    private static boolean isUnquotedOk(char c, char prevChar) {
        return !(c == 34 && prevChar != 92);
    }

    private static String formatAttributeValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("AttributeValueAssertion.formatAttributeValues(String) - The supplied String is null.");
        } else {
            // Quotes the value if it contains a space, comma, plus, quote, backslash, '<', '>',
            // ';' or '=', or starts with '#'; the characters inside are left as they are, so
            // Smith, J prints inside double quotes.
            if (value.indexOf(32) != -1 || value.indexOf(44) != -1 || value.indexOf(43) != -1 || value.indexOf(34) != -1 || value.indexOf(92) != -1 || value.indexOf(60) != -1 || value.indexOf(62) != -1 || value.indexOf(59) != -1 || value.indexOf(61) != -1 || value.indexOf(35) == 0) {
                StringBuffer attributeValue = new StringBuffer(value);
                attributeValue.insert(0, '"');
                attributeValue.append('"');
                value = attributeValue.toString();
            }

            return value;
        }
    }

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError with the
     * original as its cause, so callers face no checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }
}
