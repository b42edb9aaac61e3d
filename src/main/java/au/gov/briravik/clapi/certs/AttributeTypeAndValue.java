package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1AnyDefinedByMapping;
import au.gov.briravik.clapi.asn1.ASN1AnyDefinedBy;
import au.gov.briravik.clapi.asn1.ASN1ObjectIdentifier;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.BitString;
import au.gov.briravik.clapi.asn1.IA5String;
import au.gov.briravik.clapi.asn1.PrintableString;
import au.gov.briravik.clapi.common.Oid;
import au.gov.briravik.clapi.common.Oids;

/**
 * Represents an attribute in an X509 distinguished name.
 */
public final class AttributeTypeAndValue extends ASN1Sequence {

    static private final ASN1AnyDefinedByMapping mappings;

    static {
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
        mappings.addMapping(Oids.uniqueIdentifier, BitString.class);
        mappings.addMapping(Oids.dnQualifier, PrintableString.class);
        mappings.addMapping(Oids.emailAddress, IA5String.class);
        mappings.addMapping(Oids.unstructuredName, IA5String.class);
        mappings.addMapping(Oids.unstructuredAddress, DirectoryString.class);
    }

    /**
     * Constructs an X509 distinguished name attribute.
     *
     * The constructed attribute will have 2 named components:
     * 1. A component named "id" which will maintain the oid for
     *    the attributes type.
     * 2. A Component named "value" which will represent the value
     *    for this attribute.
     */
    public AttributeTypeAndValue() {
        this.addNamedComponent(new ASN1ObjectIdentifier(), "id");
        this.addNamedComponent(new ASN1AnyDefinedBy(this, "id", mappings), "value");
    }

    /**
     * Returns this attributes oid.
     */
    public Oid getOid() {
        return ((ASN1ObjectIdentifier) this.getNamedComponent("id")).oid;
    }

    /**
     * Returns this attributes value as a string.
     */
    public String getValueString() {
        return this.getNamedComponent("value").getPrimitive().toString();
    }

    /**
     * Returns this attributes value as a string.
     */
    public String toString() {
        return this.getValueString();
    }

}
