package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.common.utils.ArrayUtils;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.common.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.util.Properties;
import java.util.StringTokenizer;

/*
 * This class is a singleton.
 *
 * This class stores certificate passwords in a local password file.
 */
public final class ServerPasswords {

    private static ServerPasswords instance = null;
    private Properties properties = null;
    private File file = null;
    private boolean loaded = false;

    /**
     * Lazy creation; the lock is taken only while instance is still null.
     */
    public static ServerPasswords getInstance() {
        if (instance == null) {
            //First test-check passed.  It should be safe to lock only in the event
            //of retrieving otherwise inconsistent/erroneous initial object state.
            synchronized (ServerPasswords.class) {
                //Second test-check
                if (instance == null) {
                    instance = new ServerPasswords();
                }
            }
        }
        return instance;
    }  //public static ServerPasswords getInstance() {

    /**
     * Replaces the singleton with one that rereads the file; unsaved changes held by the old
     * instance are not carried over.
     */
    public static ServerPasswords reset() {
        synchronized (ServerPasswords.class) {
            instance = new ServerPasswords();
        }
        return instance;
    }

    private ServerPasswords() {
        this.properties = new Properties();
        this.file = new File(CsiPreferences.getInstance().getServerPasswordFile());

        // A missing or unreadable file leaves properties empty and loaded false.
        if (this.file.canRead()) {
            this.load();
        }
    }

    private void load() {
        try {
            FileInputStream in = new FileInputStream(this.file);
            this.properties.load(in);
            in.close();
            // loaded becomes true only after a complete read; an IOException leaves it false.
            this.loaded = true;
        } catch (IOException ioe) {
            Logs.log(CsiLogCategory.FILE_ACCESS, "ServerPasswords: Unexpected IOException reading in the password file (" + this.file.getAbsolutePath() + ").", ioe);
        }
    }  //private void load() {

    /**
     * Overwrites the whole file with the current properties, including entries read at load.
     */
    public synchronized void save() throws IOException {
        FileOutputStream out = new FileOutputStream(this.file);

        //Restrict write access to the same owner as read access?
        this.properties.store(out, "This file contains settings for the Common Use Signing Interface library.  Modifications to " + "the contents are likely to cause software failure and/or improper operation.");
        out.close();
    }  //public synchronized void save() throws IOException {

    public synchronized void saveTo(File destinationFile) throws IOException {
        FileOutputStream out = new FileOutputStream(destinationFile);

        //Restrict write access to the same owner as read access?
        this.properties.store(out, "This file contains settings for the Common Use Signing Interface library.  Modifications to " + "the contents are likely to cause software failure and/or improper operation.");
        out.close();
    }  //public synchronized void saveTo(File destinationFile) throws IOException {

    public synchronized void setPassword(CsiCertificate cer, char[] password) {
        // A password that fails verification is dropped without notice; nothing is stored or
        // removed.
        if (!this.checkPassword(cer, password)) {
            return;
        }  //if (!this.checkPassword(cer, password)) {

        String storageKey = this.storageKey(cer);

        //Remove old password if there is one.
        this.removePassword(cer);

        // The value is xored with a stream derived from the storage key, so it decrypts only under
        // that same key.
        String encryptedPw = this.encrypt(password, storageKey);
        this.properties.setProperty(storageKey, encryptedPw);
    }  //public synchronized void setPassword(CsiCertificate cer, char[] password) {

    public boolean checkPassword(CsiCertificate cer, char[] password) {
        try {
            // Every check, pass or fail, takes at least 100 ms; an interrupt returns false.
            Thread.sleep(100);  //Pause before each password check

            CertificateStoreType storeType = cer.getStoreType();

            if (storeType.equals(CertificateStoreType.CSI_STORE)) {
                String alias = CsiKeyStore.getInstance().getAlias(cer);

                //If the password does not match the key's password,
                //an UnrecoverableKeyException is thrown.
                CsiKeyStore.getInstance().getPrivateKey(alias, password);

                return true;

            } else if (storeType.equals(CertificateStoreType.PKCS11_STORE)) {
                //Hardware/hybrid token
                String[] pkcs11Libraries = CsiPreferences.getInstance().getPkcs11LibraryNames();
                for (int lib = 0; lib < pkcs11Libraries.length; lib++) {  //Every configured library, as Pkcs11Token lists them
                // Entries are split on ':' and only the first token, the library path, is used.
                StringTokenizer st = new StringTokenizer(pkcs11Libraries[lib], ":");
                String libraryPath = st.nextToken();

                try {
                    PKCS11Module module = PKCS11Module.getInstance(libraryPath);

                    //Cycle through slots until we find the right slot
                    int slotCount = module.getNumberOfSlots();

                    // Slots are scanned in order; the first slot holding a byte-equal certificate
                    // decides the result.
                    for (int i = 0; i < slotCount; i++) {
                        PKCS11Slot slot = module.getPKCS11Slot(i);

                        //Open a session if none is open yet.
                        if (!slot.getSessionOpened()) {
                            slot.openSession();
                        }  //if (!slot.getSessionOpened()) {

                        try {
                            byte[] certBytes = cer.getEncoded();
                            int certCount = slot.getNumberOfCertificates();

                            for (int certIndex = 0; certIndex < certCount; certIndex++) {
                                byte[] bytes = slot.getCertificate(certIndex).toBytes();

                                if (ArrayUtils.arrayEquals(bytes, certBytes)) {
                                    try {
                                        // Any return code other than FAILED_ON_LOGIN counts as a
                                        // correct password.
                                        long loginReturnCode = slot.testPKCS11Password(password);

                                        if (loginReturnCode == PKCS11Slot.FAILED_ON_LOGIN) {
                                            return false;
                                        } else {
                                            return true;
                                        }
                                    } catch (UserCancelledSignatureException ucse) {  //Cancelled; the password is not verified.
                                        return false;
                                    }
                                }  //if (ArrayUtils.arrayEquals(bytes, certBytes)) {
                            }  //for (int certIndex = 0; certIndex < certCount; certIndex++) {
                        } catch (CertificateEncodingException cee) {
                            return false;
                        }  //try

                        // Reached only when no certificate in this slot matched; a match returns
                        // above with the session still open.
                        if (slot.getSessionOpened()) {
                            slot.closeSession();
                        }

                    }  //for (int i = 0; i < slotCount; i++) {

                } catch (PKCS11Exception pke) {
                    //This library cannot be used; try the next one.
                }  //try
                }  //for (int lib = 0; lib < pkcs11Libraries.length; lib++) {

                // No configured library or slot held this certificate.
                return false;
            } else {
                //Other store types are not checked here

                return true;
            }  //if (storeType.equals(CertificateStoreType.CSI_STORE)) {

        } catch (UnrecoverableKeyException uke) {
            //Wrong password

            return false;
        } catch (InterruptedException ie) {
            return false;
        }  //try

    }  //public boolean checkPassword(CsiCertificate cer, char[] password) {

    public synchronized void removePassword(CsiCertificate cer) {
        // The key is removed only when present, so removing twice has no effect.
        boolean hasPw = this.hasPassword(cer);

        if (hasPw) {
            String storageKey = this.storageKey(cer);
            this.properties.remove(storageKey);
        }
    }  //public synchronized void removePassword(CsiCertificate cer) {

    /**
	 * The cer argument may be of a different type than what was originally
	 * entered by the end user.  That wouldn't matter, as long as all cert types
	 * implement CsiCertificate and the methods are implemented properly.
	 * @param cer
	 * @return
	 */
    public boolean hasPassword(CsiCertificate cer) {
        // A null certificate, or one whose key cannot be built, has no password.
        if (cer == null) {
            return false;
        }

        String storageKey = this.storageKey(cer);

        if (storageKey == null) {
            return false;
        }

        return this.properties.containsKey(storageKey);
    }

    char[] getPassword(CsiCertificate cer) {
        if (cer == null) {
            return null;
        }

        String storageKey = this.storageKey(cer);

        // When the file was not loaded, nothing is returned, not even passwords set since in this
        // instance.
        if (!this.loaded) {
            String msg = "ServerPasswords.getPassword: The server password file (" + this.file.getAbsolutePath() + ") has not been loaded.";

            if (!this.file.exists()) {
                msg += "  The file does not exist.";
            } else if (!this.file.canRead()) {
                msg += "  The file exists but cannot be read.";
            }

            Logs.log(CsiLogCategory.FILE_ACCESS, msg);

            return null;
        }  //if (!this.loaded) {

        String encryptedPw = this.properties.getProperty(storageKey);
        // A missing entry yields null from decrypt.
        char[] password = this.decrypt(encryptedPw, storageKey);

        if (password == null) {
            return null;
        } else if (password.length < 1) {
            return null;
        } else {
            for (int i = 0; i < password.length; i++) {
                // An undefined char means a wrong key or a changed value, so the whole password is
                // discarded.
                if (!Character.isDefined(password[i])) {
                    String msg = "A corrupted passsword was retrieved from the password management file " + "(subject cn = " + cer.getSubjectCommonName() + ", issuer cn = " + cer.getIssuerCommonName() + ", serial #" + cer.getSerialNumber().toString() + ").  The password was ignored.";

                    Logs.log(CsiLogCategory.DATA_INTEGRITY, msg);

                    return null;
                }
            }  //for (int i = 0; i < password.length; i++) {

            return password;
        }  //if (password == null) {

    }  //char[] getPassword(CsiCertificate cer) {

    /**
	 * <p>The point of this method is to abstract the details of how passwords for
	 * certificates are stored on disk.</p>
	 *
	 * <p>Each cert is identified by a hex digest of its certificate store type
	 * and its SHA-1 fingerprint.</p>
	 */
    private String storageKey(CsiCertificate cer) {
        // Key = hex of SHA-1(store type string + SHA-1 fingerprint), so one certificate under two
        // store types gets two keys.
        CertificateStoreType cst;
        byte[] fingerprint;

        try {
            cst = cer.getStoreType();
            fingerprint = cer.getFingerprint(Oids.sha1);
        } catch (CertificateEncodingException cee) {
            Logs.log(CsiLogCategory.UNEXPECTED_ERROR, "ServerPasswords.getPassword(CsiCertificate): Unexpected " + "CertificateEncodingException", cee);

            return null;
        }  //try

        MessageDigest md = Providers.getDigest(Oids.sha1);

        md.reset();
        // getBytes uses the platform default charset.
        md.update(cst.toString().getBytes());
        md.update(fingerprint);
        fingerprint = md.digest();

        return Utils.toHex(fingerprint);
    }  //private String storageKey(CsiCertificate cer) {

    /**
	 * <p>The password is padded to a multiple of 16 characters with values as
	 * per PKCS#7, so the output does not reveal the exact length of the
	 * input.  The padded password is xored with a sequence that depends on the
	 * key.  Then it is converted to a hexadecimal representation.</p>
	 *
	 * @param password A character array representing the password.
	 * @param key The storage key of the certificate.
	 * @return the hexadecimal representation of the encrypted password
	 */
    private String encrypt(char[] password, String key) {
        final int padding;
        char[] paddedPass;

        //Padding - PKCS#7-like
        padding = 16 - password.length % 16;
        paddedPass = new char[password.length + padding];

        for (int i = 0; i < password.length; i++) {
            paddedPass[i] = password[i];
        }  //for (int i = 0; i < password.length; i++) {

        //Store padding in the last num bytes.
        for (int i = password.length; i < password.length + padding; i++) {
            // Each pad char holds the pad count, which decrypt reads back from the last char.
            paddedPass[i] = (char) padding;
        }  //for (int i = password.length; i < password.length + padding; i++) {

        //Encryption - do an xor with a sequence derived from a hash of the key.
        char[] xootPass = this.xorKeystream(paddedPass, key);

        //Encryption - convert to hex.
        return this.toHex(xootPass);
    }  //private String encrypt(char[] password, String key) {

    private char[] decrypt(String encryptedHex, String key) {
        if (encryptedHex == null) {
            return null;
        }

        char[] encryptedBin = this.fromHex(encryptedHex);
        char[] xootPass = this.xorKeystream(encryptedBin, key);

        // After the xor, the last char is the pad count; anything outside 1 to length-1 means a
        // wrong key or damaged value.
        char padding = xootPass[xootPass.length - 1];

        if ((padding < 1) || (padding >= xootPass.length)) {
            return null;
        }

        // For example, 32 chars ending in pad 16 give back a 16-char password.
        char[] password = new char[xootPass.length - padding];

        for (int i = 0; i < password.length; i++) {
            password[i] = xootPass[i];
        }

        return password;
    }  //private char[] decrypt(String encryptedHex, String key) {

    private char[] xorKeystream(char[] inarray, String key) {
        if (inarray == null) {
            return inarray;
        } else if (inarray.length < 1) {
            return inarray;
        }

        int numChars = inarray.length;
        char[] outarray = new char[numChars];
        MessageDigest md = Providers.getDigest(Oids.sha1);

        md.reset();
        //Mix in the length.
        md.update((byte) inarray.length);
        md.update(key.getBytes());
        md.update((byte) inarray.length);

        byte[] hash = md.digest();
        int hashLen = hash.length;
        int nextHashByteIdx = 0;

        for (int i = 0; i < numChars; i++) {

            //Derive a new hash from the previous one when the current one is used up.
            if (nextHashByteIdx + 2 >= hashLen) {
                md.reset();
                md.update((byte) inarray.length);
                md.update(hash);
                md.update((byte) inarray.length);
                hash = md.digest();
                nextHashByteIdx = 0;
            }  //if (nextHashByteIdx + 2 >= hashLen) {

            //Construct a 16-bit number from two hash bytes.
            char keystreamChar = (char) (hash[nextHashByteIdx] + (hash[nextHashByteIdx + 1] << 8));

            // Applying the same stream twice restores the input, which is why decrypt calls this
            // method too.
            outarray[i] = (char) (inarray[i] ^ keystreamChar);
            nextHashByteIdx += 2;
        }  //for (int i = 0; i < numChars; i++) {

        return outarray;
    }  //private char[] xorKeystream(char[] inarray, String key) {

    private String toHex(char[] xs) {
        if (xs == null) {
            return null;
        } else if (xs.length < 1) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < xs.length; i++) {
            String hexString = Integer.toHexString((int) xs[i]);

            // Each char becomes exactly 4 hex digits, zero padded: 0x3F becomes "003F".
            if (hexString.length() < 4) {
                for (int j = hexString.length(); j < 4; j++) {
                    sb.append('0');
                }  //for (int j = hexString.length(); j < 4; j++) {
            }  //if (hexString.length() < 4) {

            sb.append(hexString);
        }  //for (int i = 0; i < xs.length; i++) {

        // Upper case only changes letters; fromHex reads either case.
        return sb.toString().toUpperCase();
    }  //private String toHex(char[] xs) {

    private char[] fromHex(String hex) {
        if (hex == null) {
            return null;
        } else if (hex.length() < 1) {
            return null;
        }

        // Input is read in whole groups of 4 hex digits; 1 to 3 trailing digits are ignored.
        int len = hex.length() / 4;
        char[] xs = new char[len];

        for (int i = 0; i < len; i++) {
            String hexString = hex.substring(i * 4, (i + 1) * 4);
            xs[i] = (char) Integer.valueOf(hexString, 16).intValue();
        }  //for (int i = 0; i < len; i++) {

        return xs;
    }  //private char[] fromHex(String hex) {
}  // public final class ServerPasswords
