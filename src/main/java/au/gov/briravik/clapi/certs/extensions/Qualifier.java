package au.gov.briravik.clapi.certs.extensions;

/**
 * encapsulates ASN1 Qualifier ASN_ANY type as per RFC3280.
 */
public interface Qualifier
{

}
