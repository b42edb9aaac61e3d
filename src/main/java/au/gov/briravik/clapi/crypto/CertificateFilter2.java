package au.gov.briravik.clapi.crypto;

import java.util.Collection;

public final class CertificateFilter2 {

    /**
     * Hands the collection and soft password to the token manager only after the caller is
     * accepted.
     */
    public static Collection filterCertificates(Object caller, CertificateCollection cc, char[] softPassword) throws TokenStoreException {
        CallerGuard.checkCaller(caller);

        return CertificateTokenManager.getInstance().filterCertificates(cc, softPassword);
    }  //public static Collection filterCertificates(Object caller, CertificateCollection cc, char[] softPassword) throws TokenStoreException {
}  //public final class CertificateFilter2 {
