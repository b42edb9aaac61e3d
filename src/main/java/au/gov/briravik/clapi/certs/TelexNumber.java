package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.PrintableString;

public final class TelexNumber extends ASN1Sequence {

    public TelexNumber() {
        this.addNamedComponent(new PrintableString(), "telexNumber");
        this.addNamedComponent(new PrintableString(), "countryCode");
        this.addNamedComponent(new PrintableString(), "answerBack");
    }

    public String toString() {
        return ((PrintableString)this.getNamedComponent("telexNumber")).value;
    }

}
