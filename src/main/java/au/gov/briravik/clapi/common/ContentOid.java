/*
 * Oid subtype for content types, constructible only within this package or subclasses.
 */
package au.gov.briravik.clapi.common;

public class ContentOid extends Oid{
    protected ContentOid(String oid){
        super(oid);
    }
}
