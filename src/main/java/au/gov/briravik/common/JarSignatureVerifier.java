/*
 * Decides whether the jar that CsiProvider was loaded from is signed, entry by entry, by a
 * certificate chain that reaches one built-in trusted certificate. verify() parses the built-in
 * certificate, finds the jar file from the class resource URL, and passes the jar's path to
 * verifyJar, which reads every entry and checks the signer certificates that JarFile reports for
 * it. hasMatchingCertificate cuts each entry's signer list into per-signer chains by issuer and
 * subject names, and isTrustedChain checks the signatures along one chain. The boolean outcome is
 * cached in two static fields shared by all callers.
 */
package au.gov.briravik.common;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.crypto.CsiCertificate;
import au.gov.briravik.clapi.crypto.InvalidConfigurationException;
import au.gov.briravik.clapi.crypto.provider.CsiProvider;
import au.gov.briravik.common.utils.base64.Base64;
import au.gov.briravik.common.utils.Utils;
import au.gov.briravik.common.utils.Logs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Verifies that the jar containing CsiProvider is signed by a trusted certificate.
 */
public final class JarSignatureVerifier {

    /**
     * Set once any call to verify() has stored a result; read and written only while holding the
     * class lock.
     */
    private static boolean verified = false;
    /**
     * The stored outcome, meaningful only once verified is true.
     */
    private static boolean verificationResult = false;

    /**
     * Verifies the signature of the jar containing CsiProvider. The result is computed
     * once and cached for later calls.
     */
    public static boolean verify() {
        // Runs before the cache check, so a certificate that cannot be parsed makes every call
        // throw InvalidConfigurationException instead of returning false.
        X509Certificate[] trustedCerts = loadTrustedCertificates();
        synchronized (JarSignatureVerifier.class) {
            if (verified) {
                return verificationResult;
            }
        }

        URL fileUrl = getJarUrl(CsiProvider.class);
        // A missing jar URL counts as unverified. The local name shadows the static field, which
        // is why the stores below qualify the fields with the class name.
        boolean verified = (fileUrl == null) ? false : verifyJar(fileUrl.getFile(), trustedCerts);

        // The check and the store are in separate locked blocks, so concurrent first callers can
        // each run the jar check, and whichever stores last sets the cached result.
        synchronized (JarSignatureVerifier.class) {
            JarSignatureVerifier.verified = true;
            JarSignatureVerifier.verificationResult = verified;
        }
        
        return verified;
    }

    /**
     * Load the trusted signing certificate.
     */
    private static X509Certificate[] loadTrustedCertificates() {
        // The trust anchor is embedded as Base64 text, so nothing is read from disk or the
        // classpath to obtain it.
        StringBuffer cert = new StringBuffer();
        cert.append("MIIDwDCCA36gAwIBAgIBEDALBgcqhkjOOAQDBQAwgZAxCzAJBgNVBAYTAlVTMQsw");
        cert.append("CQYDVQQIEwJDQTESMBAGA1UEBxMJUGFsbyBBbHRvMR0wGwYDVQQKExRTdW4gTWlj");
        cert.append("cm9zeXN0ZW1zIEluYzEjMCEGA1UECxMaSmF2YSBTb2Z0d2FyZSBDb2RlIFNpZ25p");
        cert.append("bmcxHDAaBgNVBAMTE0pDRSBDb2RlIFNpZ25pbmcgQ0EwHhcNMDEwNDI1MDcwMDAw");
        cert.append("WhcNMjAwNDI1MDcwMDAwWjCBkDELMAkGA1UEBhMCVVMxCzAJBgNVBAgTAkNBMRIw");
        cert.append("EAYDVQQHEwlQYWxvIEFsdG8xHTAbBgNVBAoTFFN1biBNaWNyb3N5c3RlbXMgSW5j");
        cert.append("MSMwIQYDVQQLExpKYXZhIFNvZnR3YXJlIENvZGUgU2lnbmluZzEcMBoGA1UEAxMT");
        cert.append("SkNFIENvZGUgU2lnbmluZyBDQTCCAbcwggEsBgcqhkjOOAQBMIIBHwKBgQDrrzcE");
        cert.append("HspRHmldsPKP9rVJH8akmQXXKb90t2r1Gdge5Bv4CgGamP9wq+JKVoZsU7P84ciB");
        cert.append("jDHwxPOwi+ZwBuz3aWjbg0xyKYkpNhdcO0oHoCACKkaXUR1wyAgYC84Mbpt29wXj");
        cert.append("5/vTYXnhYJokjQaVgzxRIOEwzzhXgqYacg3O0wIVAIQlReG6ualiq3noWzC4iWsb");
        cert.append("/3t1AoGBAKvJdHt07+5CtWpTTTvdkAZyaJEPC6Qpdi5VO9WuTWVcfio6BKZnptBx");
        cert.append("qqXXt+LBcg2k0aoeklRMIAAJorAJQRkzALLDXK5C+LGLynyW2BB/N0Rbqsx4yNdy");
        cert.append("djdrQJmoVWb6qAMei0oRAmnLTLglBhygd9LJrNI96QoQ+nZwt/vcA4GEAAKBgC0J");
        cert.append("mFysuJzHmX7uIBkqNJD516urrt1rcpUNZvjvJ49Esu0oRMf+r7CmJ28AZ0WCWweo");
        cert.append("VlY70ilRYV5pOdcudHcSzxlK9S3Iy3JhxE5v+kdDPxS7+rwYZijC2WaLei0vwmCS");
        cert.append("SxT+WD4hf2hivmxISfmgS16FnRkQ+RVFURtx1PcLo2YwZDARBglghkgBhvhCAQEE");
        cert.append("BAMCAAcwDwYDVR0TAQH/BAUwAwEB/zAfBgNVHSMEGDAWgBRl4vSGydNO8JFOWKJq");
        cert.append("9dh4WprBpjAdBgNVHQ4EFgQUZeL0hsnTTvCRTliiavXYeFqawaYwCwYHKoZIzjgE");
        cert.append("AwUAAy8AMCwCFCr3zzyXXfl4tgjXQbTZDUVM5LScAhRFzXVpDiH6HdazKbLp9zMd");
        cert.append("M/38SQ==");

        byte [] bytes = Base64.decode(cert.toString()).getBytes();
        // The array holds one certificate; isTrustedChain accepts a chain that contains any
        // element of this array or whose last certificate is signed by one.
        try {
            return new X509Certificate[] {
                    new CsiCertificate(new ByteArrayInputStream(bytes))
            };

        } catch(CertificateEncodingException e) {
                // Encoding failures are logged and turned into InvalidConfigurationException,
                // which verify() does not catch.
                String logMessage = "Could not get the trusted certificate chain.";
                Logs.log(CsiLogCategory.ERROR, logMessage, e);
                throw new InvalidConfigurationException(logMessage);
        }
    }

    /**
     * Asks the class's own loader for its .class file, so the URL reflects where that class was
     * actually loaded from.
     */
    private static URL getClassResource(Class clazz) {
        String resourceName = getClassResourceName(clazz);
        ClassLoader classLoader = clazz.getClassLoader();
        return classLoader.getResource(resourceName);
    }

    /**
     * Example: au.gov.briravik.clapi.crypto.provider.CsiProvider becomes
     * au/gov/briravik/clapi/crypto/provider/CsiProvider.class, the path a class loader resolves.
     */
    private static String getClassResourceName(Class clazz) {
        String className = clazz.getName();
        String convertedName = className.replace('.','/');
        return new StringBuffer().append(convertedName).append(".class").toString();
    }

    /**
     * Get the url of the jar the given class was loaded from. The jar location is taken from
     * the class resource found through the class's classloader. Returns null if no valid URL
     * could be formed.
     */
    private static URL getJarUrl(Class clazz) {
        URL fileUrl = getClassResource(clazz);
        String filePath = fileUrl.getFile();
        String classResourceName = getClassResourceName(clazz);
        // Example: for a jar URL the file part looks like
        // file:/lib/x.jar!/au/gov/briravik/clapi/crypto/provider/CsiProvider.class, and cutting at
        // the class resource name leaves file:/lib/x.jar!/.
        int classIndex = filePath.indexOf(classResourceName);
        String jarPath = filePath.substring(0,classIndex);

        // Cut off anything after the last ".jar" (such as the "!/" jar URL separator)
        int endOfJarIndex = jarPath.lastIndexOf(".jar") + ".jar".length();
        // Continuing the example, lastIndexOf(".jar") + 4 keeps file:/lib/x.jar, which parses as a
        // file URL whose getFile() is /lib/x.jar.
        String jarUrl = jarPath.substring(0,endOfJarIndex);
        URL jarFileUrl = null;

        try {
            jarFileUrl = new URL(jarUrl);

        } catch (MalformedURLException e) {
            // On a malformed URL the warning is logged and null is returned, which verify() treats
            // as unverified.
            String logMessage =
                    new StringBuffer()
                    .append("Could not find the library locaton of the class ")
                    .append(clazz.getName())
                    .append(" the invalid URL found was ")
                    .append(jarUrl).toString();

            Logs.log(CsiLogCategory.WARNING, logMessage, e);
        }

        return jarFileUrl;
    }

    /**
     * Checks that every non META-INF entry of the jar is signed by one of the trusted
     * certificates.
     */
    private static boolean verifyJar(String jarPath, X509Certificate[] trustedCerts) {

        JarFile jarFile = null;
        // The path from URL.getFile() is still percent-encoded, for example %20 for a space, so it
        // must be decoded before JarFile can open it.
        String jarPathDecoded = URLDecoder.decode(jarPath);

        boolean sigVerified = false;

        try {
            // Opening with verify set to true makes JarFile check each entry's digest against the
            // signature files while the entry is read.
            jarFile = new JarFile(jarPathDecoded, true);

            Manifest manifest = jarFile.getManifest();

            // A jar without a manifest fails here, before any entry is read.
            if (manifest == null) {
                String logMessage = new StringBuffer()
                                .append("There was no manifest file found in the jar ")
                                .append(jarPathDecoded).toString();
                Logs.log(CsiLogCategory.ERROR, logMessage);
                throw new SecurityException(logMessage);
            }

            Enumeration jarEntries = jarFile.entries();

            // First make sure all entries in JAR file are signed.
            // We want to read all files in jar because we need to
            // make sure that a bad guy does not place additional
            // entries that are not signed
            while (jarEntries.hasMoreElements()) {

                JarEntry je = (JarEntry)jarEntries.nextElement();

                // Skip directories.
                if (!je.isDirectory()) {
                    // Skip META-INF contents
                    if(!je.getName().startsWith("META-INF")) {

                        // Drain the input stream in order to verify the signature.
                        InputStream is = jarFile.getInputStream(je);
                        // JarEntry.getCertificates returns null until the entry has been read to
                        // its end, and a digest mismatch surfaces as a SecurityException during
                        // this read.
                        Utils.copy(is, null, true);

                        // Holds the certificates of every signer of this entry, each signer's
                        // chain in order, which hasMatchingCertificate splits apart.
                        Certificate[] certs = je.getCertificates();

                        // Throw an exception if you could not get the certificates for the JAR.
                        if (certs == null) {
                            String logMessage = new StringBuffer()
                                       .append("No signing certs for the jar entry ")
                                       .append(je.getName())
                                       .append(" in the jar file ")
                                       .append(jarPathDecoded).toString();

                             Logs.log(CsiLogCategory.ERROR, logMessage);
                             throw new SecurityException(logMessage);

                        } else {
                            // One trusted chain among the signers is enough; the other signers are
                            // ignored.
                            if (!hasMatchingCertificate(certs, trustedCerts)) {
                                String logMessage = new StringBuffer()
                                        .append("No trusted signing certs found for the entry ")
                                        .append(je.getName())
                                        .append(" in the jar file")
                                        .append(jarPathDecoded)
                                        .append(". The number of signing")
                                        .append(" certificates found for this entry is ")
                                        .append(certs.length).toString();
                                Logs.log(CsiLogCategory.ERROR, logMessage);
                                throw new SecurityException(logMessage);
                            }
                        }
                    }
                }
            }
            // Reached only when every checked entry passed; any SecurityException or IOException
            // above skips it and leaves the result false.
            sigVerified = true;

        } catch (SecurityException e) {	// The signature is bad
            // Catches both the exceptions thrown above and those raised by JarFile itself when an
            // entry's content does not match its signed digest.
            Logs.log(CsiLogCategory.ERROR, new StringBuffer()
                        .append("Failed to verify the signature of the jar file ")
                        .append(jarPathDecoded).toString(), e);

        } catch (IOException ioe) {	// The jar file could not be read
            Logs.log(CsiLogCategory.ERROR, new StringBuffer()
                        .append("Could not verify the jar file ")
                        .append(jarPathDecoded)
                        .append(" because of an IOException.")
                        .toString(), ioe);
        } finally {
            // Closing failures are only logged; they do not change the outcome already set.
            try {
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (IOException ioe) {
                Logs.log(CsiLogCategory.WARNING, new StringBuffer()
                            .append("Could not close jar file ")
                            .append(jarPathDecoded)
                            .append(" after verifying it.").toString(), ioe);
            }
        }
        return sigVerified;
    }

    /**
     * Walks the flat certificate array one chain at a time and returns true at the first chain
     * isTrustedChain accepts. Example: for [A, B, C], where A's issuer name equals B's subject
     * name and B's issuer name does not equal C's subject name, the chains are positions 0 to 1
     * and 2 to 2.
     */
    private static boolean hasMatchingCertificate(
            Certificate[] certs, Certificate[] trustedCerts) {
        // The certificates hold one chain per signer, each starting with the signer.
        int start = 0;
        while (start < certs.length) {
            int end = start;
            // Extends the current chain while each certificate names the next as its issuer; a
            // self-signed certificate always ends a chain because isIssuedBy rejects it.
            while (end + 1 < certs.length && isIssuedBy(certs[end], certs[end + 1])) {
                end++;
            }
            if (isTrustedChain(certs, start, end, trustedCerts)) {
                return true;
            }
            // Moving past end always makes progress, since end is at least start.
            start = end + 1;
        }
        return false;
    }

    /**
     * Compares names only, without checking signatures; it finds chain boundaries, and
     * isTrustedChain checks the signatures.
     */
    private static boolean isIssuedBy(Certificate cert, Certificate issuer) {
        if (!(cert instanceof X509Certificate) || !(issuer instanceof X509Certificate)) {
            return false;
        }
        X509Certificate c = (X509Certificate) cert;
        // A certificate whose issuer equals its own subject is treated as the end of a chain.
        return !c.getIssuerDN().equals(c.getSubjectDN())
                && c.getIssuerDN().equals(((X509Certificate) issuer).getSubjectDN());
    }

    /**
     * Accepts the chain from start to end inclusive when a certificate in it equals a trusted one,
     * or when every link verifies and the last certificate is signed by a trusted one.
     */
    private static boolean isTrustedChain(
            Certificate[] certs, int start, int end, Certificate[] trustedCerts) {
        // Each certificate is compared with the anchors first, so a chain containing an anchor is
        // accepted once that position is reached, and links after it are not checked.
        for (int k = start; k <= end; k++) {
            for (int j = 0; j < trustedCerts.length; j++) {
                if (certs[k].equals(trustedCerts[j])) {
                    return true;
                }
            }
            // Example: for a two-certificate chain [leaf, intermediate] with neither equal to the
            // anchor, k=0 verifies leaf against intermediate, then k=1 is end and intermediate
            // must verify against the anchor.
            if (k == end) {
                for (int j = 0; j < trustedCerts.length; j++) {
                    if (isSignedBy(certs[k], trustedCerts[j])) {
                        return true;
                    }
                }
                return false;
            }
            // A broken link rejects the whole chain, even if a later certificate equals an anchor.
            if (!isSignedBy(certs[k], certs[k + 1])) {
                return false;
            }
        }
        // Reached only if start exceeds end, which hasMatchingCertificate never passes.
        return false;
    }

    /**
     * Returns true only if cert's signature verifies with the issuer's public key.
     */
    private static boolean isSignedBy(Certificate cert, Certificate issuer) {
        try {
            // The JDK's parse of the issuer, so that no CSI provider code runs while the CSI jar is checked.
            cert.verify(CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(issuer.getEncoded())).getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException, including a bad signature, an unsupported algorithm or
            // a failure to encode or parse the issuer, is reported as not signed.
            return false;
        }
    }
}
