package au.gov.briravik.clapi.crypto;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class CertificateFileTransfer {

    /*
     * Copies the given certificates from the key store into a new key store
     * and writes that to the given file.
     */
    public static void exportCertificates(Object caller, Collection cers, File fileout) throws CertificateEncodingException, IOException {
        // The caller is checked before any store is opened, so a rejected caller never writes a
        // file.
        CallerGuard.checkCaller(caller);

        CsiKeyStore sourceStore = CsiKeyStore.getInstance();
        // Entries are copied into a fresh store, so the file holds only the listed certificates
        // and not the whole shared store.
        CsiKeyStore exportStore = CsiKeyStore.newInstance();

        for (Iterator i = cers.iterator(); i.hasNext();) {
            // Every element of cers must be a CsiCertificate; anything else throws
            // ClassCastException.
            CsiCertificate cer = (CsiCertificate) i.next();

            sourceStore.copyEntryTo(cer, exportStore);
        }  //for (Iterator i = cers.iterator(); i.hasNext();) {

        // This runs even for an empty collection, so the file is written holding an empty store.
        exportStore.saveTo(fileout);
    }  //public static void exportCertificates(Object caller, Collection cers, File fileout) {

    /**
	 * Reads in the specified file and returns its certificates.
	 */
    public static Collection importCertificates(Object caller, File certFile) throws IOException, CertificateException {
        CallerGuard.checkCaller(caller);

        CsiKeyStore fileStore = CsiKeyStore.newInstance();

        // Load errors surface as IOException or CertificateException before any certificate is
        // read.
        fileStore.loadFrom(certFile);

        Collection cers = new LinkedList();

        // Certificates come back in the order the store yields its aliases.
        for (Iterator i = fileStore.aliases(); i.hasNext();) {
            String alias = (String) i.next();

            cers.add(fileStore.getCertificate(alias));
        }

        return cers;
    }  //public static Collection importCertificates(Object caller, File certFile) throws IOException, CertificateException {

    /**
	 * Reads in the specified file and puts the given certificates of it, with
	 * their keys, into the CSI store.
	 */
    public static void saveCertificates(Object caller, Collection certs, File certFile) throws IOException, CertificateException {
        CallerGuard.checkCaller(caller);

        // A new store is loaded from the file first, so importEntries works against that file's
        // entries.
        CsiKeyStore fileStore = CsiKeyStore.newInstance();

        fileStore.loadFrom(certFile);
        fileStore.importEntries(certs);
    }

    /**
     * Reads fred.txt from the current working directory and prints each line numbered from 1; an
     * IOException is printed, not thrown.
     */
    public static void printFileLines() {
        try {
            FileOutputStream fos = null;
            FileInputStream fis = null;
            File fred = new File("fred.txt");
            FileInputStream fstream = new FileInputStream(fred);

            BufferedInputStream bis = new BufferedInputStream(fstream);
            DataInputStream dis = new DataInputStream(bis);
            String s = null;
            int lineCount = 0;

            while ((s = dis.readLine()) != null) {
                lineCount++;
                System.out.println(lineCount + ": " + s);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }  //try
    }  //public static void printFileLines() {
}  //public class CertificateFileTransfer {
