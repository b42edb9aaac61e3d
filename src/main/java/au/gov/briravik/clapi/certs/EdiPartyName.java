/*
 * Models an EDI party name as an ASN.1 sequence with an optional nameAssigner and a required
 * partyName, each a DirectoryString under explicit tags 0 and 1, and prints them for display.
 */
package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1Explicit;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Optional;

public final class EdiPartyName extends ASN1Sequence {

    public EdiPartyName(){
        this.addComponent(new Optional(new ASN1Explicit(new DirectoryString(), 0)), "nameAssigner");

        this.addComponent(new ASN1Explicit(new DirectoryString(), 1), "partyName");
    }

    public String getNameAssigner(){
        Optional opt = (Optional) this.getComponent("nameAssigner");
        // An absent nameAssigner gives null, which toString uses to leave that part out.
        if (opt.exists){
            return opt.getPrimitive().toString();
        }
        return null;
    }

    public String getPartyName(){
        return this.getComponent("partyName").getPrimitive().toString();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        //Output the name assigner.
        String nameAssigner = this.getNameAssigner();
        if (nameAssigner != null){
            sb.append("nameAssigner = ");
            sb.append(nameAssigner);
            sb.append(" ");
        }

        //Output the party name.
        sb.append("partyName = ");
        sb.append(this.getPartyName());

        return sb.toString();
    }
}
