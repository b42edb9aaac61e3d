package au.gov.briravik.clapi.packaging.cms.full;

import au.gov.briravik.clapi.asn1.ASN1Interface;
import au.gov.briravik.clapi.asn1.SetOf;
import au.gov.briravik.clapi.crypto.CsiCertificate;

import java.security.cert.CertificateException;
import java.util.Iterator;

/**
<au.gov.briravik.clapi.packaging.cms.full.SignerInfos> is a container for one or more <demo.SignerInfo>.
It is simply a <au.gov.briravik.clapi.asn1.SetOf>. Signer infos are added via
#addSignerInfo(SignerInfo).

The class also provides the
#findSignerInfo(au.gov.briravik.clapi.crypto.CsiCertificate)
method allowing a signerinfo to be looked up by certificate.
*/

public class SignerInfos extends SetOf 
{
    //----------------------------------------------------------------
    // ASN.1 DEFINITION:
    //au.gov.briravik.clapi.packaging.cms.full.SignerInfos ::= SET OF SignerInfo
    //----------------------------------------------------------------     
    
    /**
    Constructor for use by ASN.1 runtime.
    */
    public SignerInfos()
    {
        super(SignerInfo.class);
    }
    
    /**
    Adds a SignerInfo
    */
    public void addSignerInfo(SignerInfo component)
    {
        addComponent((ASN1Interface) component);
    }
    
    /**
    Tries to find and return the matching signerinfo object.
    @return The matching signerinfo iff present, else null.
    */
    public SignerInfo findSignerInfo(CsiCertificate cert) throws CertificateException
    {
        // The certificate's identifier is built once and compared by equals; the first match in
        // iteration order wins, otherwise null. Certificate errors propagate.
        Identifier selectedId = new Identifier(cert);
        
        Iterator i = iterator();
        while (i.hasNext())
        {
            SignerInfo si = (SignerInfo) i.next();
            
            if (si.getIdentifier().equals(selectedId))
            {
                return si;
            }
        }
        return null;
    }
    
    /**
    Counts the components and returns result.
    @return The components count (the number of components present in the SETOF, NOT the max permitted).
    */
    public int count() 
    {
        // Counts entries present, not the permitted maximum.
        return countComponents();
    }
    
} // end of class SignerInfos
