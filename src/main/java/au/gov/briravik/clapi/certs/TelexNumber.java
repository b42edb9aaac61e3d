/*
 * Models a telex number as a sequence of three PrintableString fields: number, country code and
 * answerback.
 */
package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.PrintableString;

public final class TelexNumber extends ASN1Sequence {

    public TelexNumber() {
        this.addComponent(new PrintableString(), "telexNumber");
        this.addComponent(new PrintableString(), "countryCode");
        this.addComponent(new PrintableString(), "answerBack");
    }

    public String toString() {
        // Only the telexNumber field is shown; country code and answerback are left out.
        return ((PrintableString)this.getComponent("telexNumber")).value;
    }

}
