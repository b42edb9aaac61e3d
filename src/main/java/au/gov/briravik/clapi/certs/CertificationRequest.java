package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1BitString;
import au.gov.briravik.clapi.asn1.ASN1Sequence;
import au.gov.briravik.clapi.asn1.Null;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.common.AlgorithmIdentifier;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.Providers;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;

/**
 * A PKCS #10 certification request, signed with SHA-1 and the subject's
 * private key (RSA or DSA).
 *
 * <pre>
 * CertificationRequest ::= SEQUENCE {
 *      certificationRequestInfo CertificationRequestInfo,
 *      signatureAlgorithm       AlgorithmIdentifier,
 *      signature                BIT STRING }
 * </pre>
 */
public final class CertificationRequest extends ASN1Sequence {

    /**
     * Creates and signs the request.
     *
     * @param requestInfo the request information to sign.
     * @param privateKey the private key matching the requested public key.
     * @throws IOException if the request information cannot be encoded.
     * @throws CoderException if the request information cannot be encoded.
     * @throws CertificateException if the request cannot be signed.
     */
    public CertificationRequest(final CertificationRequestInfo requestInfo, final PrivateKey privateKey)
            throws IOException, CoderException, CertificateException {

        if (requestInfo == null) {
            throw new IllegalArgumentException("CertificationRequest(CertificationRequestInfo, PrivateKey) - "
                    + "The supplied CertificationRequestInfo is null.");
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("CertificationRequest(CertificationRequestInfo, PrivateKey) - "
                    + "The supplied PrivateKey is null.");
        }

        final AlgorithmIdentifier signatureAlgorithm;
        final String signatureName;
        // Any key whose algorithm is not "DSA" is taken as RSA. A key of some other type makes
        // initSign fail, which is reported as CertificateException.
        if (privateKey.getAlgorithm().equals("DSA")) {
            signatureAlgorithm = new AlgorithmIdentifier(Oids.dsaWithSHA1);
            signatureName = "SHA1withDSA";
        } else {
            // The RSA identifier carries an explicit NULL parameter, while the DSA one has no
            // parameters.
            signatureAlgorithm = new AlgorithmIdentifier(Oids.sha1WithRSAEncryption, new Null());
            signatureName = "SHA1withRSA";
        }

        final byte[] signatureValue;
        try {
            final Signature signature = Providers.getSignature(signatureName);
            signature.initSign(privateKey);
            // The signature covers this encoding of requestInfo, so requestInfo must not change
            // afterwards or the signature no longer matches.
            signature.update(requestInfo.encode().getBytes());
            signatureValue = signature.sign();
        } catch (final GeneralSecurityException e) {
            throw new CertificateException("CertificationRequest(CertificationRequestInfo, PrivateKey) - "
                    + "The request cannot be signed: " + e.getMessage());
        }

        // Components are added only after signing succeeds, in the order of the ASN.1 definition.
        addComponent(requestInfo, "certificationRequestInfo");
        addComponent(signatureAlgorithm, "signatureAlgorithm");
        addComponent(new ASN1BitString(new ByteArray(signatureValue), 0), "signature");
    }
}
