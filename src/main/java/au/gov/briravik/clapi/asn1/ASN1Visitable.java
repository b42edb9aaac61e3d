package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;

/**
 * Each implementation calls the visit overload for its own type, which gives double dispatch.
 */
public interface ASN1Visitable
{

    /**
     * Accept an {@link ASN1Visitor} to visit this Object.
     * 
     * @param visitor
     *            The {@link ASN1Visitor} to visit this object.
     * 
     * @exception IOException
     *              if an I/O exception occurs.
     * @exception CoderException
     *              if a logic exception occurs.
     */
    public void accept(ASN1Visitor visitor) throws IOException, CoderException;
}
