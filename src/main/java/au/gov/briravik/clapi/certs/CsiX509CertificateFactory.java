package au.gov.briravik.clapi.certs;

import au.gov.briravik.clapi.asn1.ASN1RuntimeException;
import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.crypto.CertificateCollection;
import au.gov.briravik.clapi.packaging.cms.full.ContentInfo;
import au.gov.briravik.clapi.packaging.cms.full.SignedData;
import au.gov.briravik.common.utils.DelimiterInputStream;
import au.gov.briravik.common.utils.base64.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public final class CsiX509CertificateFactory extends CertificateFactorySpi {

    /**
     * Reads a X509 certificate from the supplied input stream.
     *
     * @param in the stream to read the certificate from.
     * @throws CertificateException if the certificate cannot be read.
     */
    public Certificate engineGenerateCertificate(InputStream in)
        throws CertificateException{
        try {
            //In order to carry out some tests before decoding
            //the certificate, we need to make sure the supplied
            //stream supports mark(int) and reset() (i.e. not all
            //streams do).  We will therefore wrap the stream in a
            //buffered input stream if necessary.
            if (!in.markSupported()) {
                in = new BufferedInputStream(in);
            }

            //Mark this position in the stream with the given read
            //ahead limit.  This should be larger than the maximum
            //length we expect to read in from the stream before the
            //end of the certificate is read.
            final int readAheadLimit = 10*1024;
            in.mark(readAheadLimit);

            boolean isBase64Encoded = false;

            //Checks for the presence of the certificate "header" line.
            //If it is present we know that the certificate is base64
            //encoded.
            byte[] head = new byte[readAheadLimit];
            int headLength = in.readNBytes(head, 0, readAheadLimit);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(head, 0, headLength)));
            for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.equals("-----BEGIN CERTIFICATE-----")) {
                    isBase64Encoded = true;
                    break;
                }
            }

            //Resets the input stream.
            in.reset();

            //If the certificate is base64 encoded, un-base64 the stream.
            Object object = in;
            if (isBase64Encoded) {
                object =  new Base64InputStream(new DelimiterInputStream(in, "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----"));
            }
            //Pass the stream to the CsiX509Certificate constructor.
            return new CsiX509Certificate((InputStream) object);
        }

        catch (IOException e) {
            throw new CertificateException("CsiX509CertificateFactory.engineGenerateCertificate(InputStream) - " + e.getMessage());
        }
    }

    /**
     * Reads X509 certificate(s) from the supplied input stream.
     *
     * @param in the stream to read the certificate(s) from.
     * @throws CertificateException if the certificate(s) cannot be read.
     */
    public Collection engineGenerateCertificates(InputStream in)
        throws CertificateException {


            try {
                //In order to carry out some tests before decoding
                //the certificate, we need a stream that supports
                //mark(int) and reset() back to its start: a bundle can be
                //larger than any read ahead limit, so hold it all.
                in = new ByteArrayInputStream(in.readAllBytes());

                Collection certs = new ArrayList();

                //Read certificates one after another until the stream ends
                //or holds no further certificate.
                while (in.available() > 0) {
                    try {
                        //Mark this position in the stream with the given read
                        //ahead limit.  This should be larger than the maximum
                        //length we expect to read in from the stream before the
                        //end of the certificate is read.
                        final int readAheadLimit = 10*1024;
                        in.mark(readAheadLimit);

                        Certificate cert = engineGenerateCertificate(in);
                        certs.add(cert);
                    } catch (CertificateException ce) {
                        in.reset();
                        break;
                    }
                }

                if (certs.isEmpty()){
                    //A PKCS#7 bundle is a ContentInfo holding the SignedData.
                    ContentInfo ci = new ContentInfo();
                    ci.decode(in);
                    SignedData sd = (SignedData) ci.getContent();
                    CertificateCollection bundle = sd.getCertificates();
                    Iterator i = bundle == null ? Collections.EMPTY_LIST.iterator() : bundle.iterator();
                    while (i.hasNext()){
                    	Object cert = i.next();
                    	certs.add(cert);

                    }
                }
                return certs;
            } catch (IOException e) {
                throw new CertificateException("CsiX509CertificateFactory.engineGenerateCertificates(InputStream) - " + e.getMessage());
            } catch (CoderException e) {
                throw new CertificateException("CsiX509CertificateFactory.engineGenerateCertificates(InputStream) - " + e.getMessage());
            } catch (ASN1RuntimeException e) {
                throw new CertificateException("CsiX509CertificateFactory.engineGenerateCertificates(InputStream) - " + e.getMessage());
			}
    }

    /**
     * Reads a X509 CRL from the supplied input stream.
     *
     * @param in the stream to read the CRL from.
     * @throws CRLException if the CRL cannot be read.
     */
    public CRL engineGenerateCRL(InputStream in) throws CRLException {
        return new CsiX509CRL(in);
    }

    /**
     * Reads X509 CRL(s) from the supplied input stream.
     *
     * @param in the stream to read the CRL(s) from.
     * @throws CRLException if the CRL(s) cannot be read.
     */
    public Collection engineGenerateCRLs(InputStream in)
        throws CRLException {

        try {
            //In order to carry out some tests before decoding
            //the CRL, we need a stream that supports mark(int) and
            //reset() back to its start: a bundle can be larger than
            //any read ahead limit, so hold it all.
            in = new ByteArrayInputStream(in.readAllBytes());

            Collection crls = new ArrayList();

            //Read CRLs one after another until the stream ends or holds
            //no further CRL.
            while (in.available() > 0) {
                try {
                    final int readAheadLimit = 10*1024;
                    in.mark(readAheadLimit);

                    CRL crl = engineGenerateCRL(in);
                    crls.add(crl);
                } catch (CRLException ce) {
                    in.reset();
                    break;
                }
            }

            if (crls.isEmpty()){
                ContentInfo ci = new ContentInfo();
                ci.decode(in);
                SignedData sd = (SignedData) ci.getContent();

                crls = sd.getCrls();
            }

            return crls;
        } catch (IOException e) {
            throw new CRLException("CsiX509CertificateFactory.engineGenerateCRL(InputStream) - " + e.getMessage());
        } catch (CoderException e) {
            throw new CRLException("CsiX509CertificateFactory.engineGenerateCRL(InputStream) - " + e.getMessage());
        } catch (ASN1RuntimeException e) {
            throw new CRLException("CsiX509CertificateFactory.engineGenerateCRL(InputStream) - " + e.getMessage());
        }
    }

}
