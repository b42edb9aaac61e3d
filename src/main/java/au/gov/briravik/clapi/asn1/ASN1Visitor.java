package au.gov.briravik.clapi.asn1;

import au.gov.briravik.clapi.asn1.coders.CoderException;

import java.io.IOException;

/**
 * One overload per ASN.1 type. The overload is chosen from the static type of this in each accept
 * method, so a new type needs a new overload here and in every visitor. ASN1InputVisitor and
 * ASN1OutputVisitor inherit all of them unchanged.
 */
public interface ASN1Visitor
{
    /**
     * Visit a {@link ASN1TaggedProvider} object.
     */
    public void visit(ASN1TaggedProvider object) throws IOException, CoderException;

    /**
     * Visit a {@link Null} object.
     */
    public void visit(Null object)       		 throws IOException, CoderException;

    /**
     * Visit a {@link ASN1Boolean} object.
     */
    public void visit(ASN1Boolean object)    	 	  throws IOException, CoderException;

    /**
     * Visit a {@link ASN1ObjectIdentifier} object.
     */
    public void visit(ASN1ObjectIdentifier object) throws IOException, CoderException;

    /**
     * Visit a {@link ASN1BitString} object.
     */
    public void visit(ASN1BitString object)		  throws IOException, CoderException;

    /**
     * Visit a {@link Asn1Integer} object.
     */
    public void visit(Asn1Integer object)         		 throws IOException, CoderException;

    /**
     * Visit a {@link Enumerated} object.
     */
    public void visit(Enumerated object)         		 throws IOException, CoderException;

    /**
     * Visit a {@link AbstractString} object.
     */
    public void visit(AbstractString object)    		 throws IOException, CoderException;

    /**
     * Visit a {@link AbstractTime} object.
     */
    public void visit(AbstractTime object)    			  throws IOException, CoderException;

    /**
     * Visit a {@link ASN1Element} object.
     */
    public void visit(ASN1Element object)		  throws IOException, CoderException;

    /**
     * Visit a {@link ASN1Explicit} object.
     */
    public void visit(ASN1Explicit object)		  throws IOException, CoderException;

    /**
     * Visit a {@link ASN1Implicit} object.
     */
    public void visit(ASN1Implicit object)        throws IOException, CoderException;

    /**
     * Visit a {@link Optional} object.
     */
    public void visit(Optional object)          throws IOException, CoderException;

    /**
     * Visit a {@link ASN1Default} object.
     */
    public void visit(ASN1Default object)  		  throws IOException, CoderException;
    
    /**
     * Visit a {@link Choice} object.
     */
    public void visit(Choice object)         throws IOException, CoderException;
    
    /**
     * Visit a {@link ASN1AnyDefinedBy} object.
     */
    public void visit(ASN1AnyDefinedBy object)    throws IOException, CoderException;

    /**
     * Visit a {@link ASN1Any} object.
     */
    public void visit(ASN1Any object)   throws IOException, CoderException;
}
