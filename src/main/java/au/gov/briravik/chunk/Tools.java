package au.gov.briravik.chunk;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiX509Certificate;
import au.gov.briravik.clapi.certs.CsiX509Provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.X509Certificate;

/**
 * Internal class.
 */
class Tools {
    static {
        // Registered once, when the class loads, so it is in place before any certificate is
        // decoded.
        Security.addProvider(new CsiX509Provider());
    }

    /**
     * Decode a certificate.
     * 
     * @param buf
     *            The ASN.1 DER encoded certificate.
     * @return The X509Certificate.
     * @throws IOException If the certificate cannot be read.
     * @throws CoderException If the certificate cannot be decoded.
     */
    static X509Certificate decodeCertificate(byte[] buf) throws IOException, CoderException {
        // Checked only with assertions enabled. UserId.getCertificate rejects null and empty input
        // before calling.
        assert buf != null;
        assert buf.length != 0;

        CsiX509Certificate cert = new CsiX509Certificate();

        ByteArrayInputStream stream = new ByteArrayInputStream(buf);
        // decode reads the encoding from the stream and decodeFully is then applied to the same
        // object.
        cert.decode(stream);
        cert.decodeFully();

        return cert;
    }
}
