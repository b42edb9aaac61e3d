/*
 * Keeps a map from alias to either an encrypted private key with its certificate chain or a lone
 * certificate, and persists it in a binary file whose trailing SHA-1 digest is seeded from a fixed
 * key and string. The system instance rereads the file whenever its modification time differs from
 * the one recorded at the last load or save. Writers hold an exclusive LockedFile across the whole
 * reload, modify and save cycle so that changes from other processes are not lost. Each successful
 * save rewrites the store and then copies it to a backup file. A failed load restores that backup
 * once, and a second failure deletes both files. Reading a private key re-encrypts it into the
 * format that matches client or server mode.
 */
package au.gov.briravik.clapi.crypto;

import au.gov.briravik.clapi.asn1.coders.CoderException;
import au.gov.briravik.clapi.certs.CsiLogCategory;
import au.gov.briravik.clapi.common.Oids;
import au.gov.briravik.clapi.pkcs12.bags.ShroudedKeyBag;
import au.gov.briravik.common.ByteArray;
import au.gov.briravik.common.utils.CsiPreferences;
import au.gov.briravik.common.utils.LockedFile;
import au.gov.briravik.common.utils.Logs;
import au.gov.briravik.common.utils.OptionDialogs;
import au.gov.briravik.common.utils.Providers;
import au.gov.briravik.common.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JOptionPane;

/**
 * The CSI's own key store.
 * Private keys are encrypted and stored as PKCS#8 EncryptedPrivateKeyInfo.
 */
final class CsiKeyStore {
    /*
      the integrityKey is used to calculate a checksum on the csistore to ensure it has not been modified by anyone else
     */
    private static final char[] integrityKey = "INTEGRITY_KEY_PLACEHOLDER".toCharArray();

    // the system store, backed by the csistore file
    private static final CsiKeyStore instance = new CsiKeyStore(true);

    /**
     * whether this is the system instance, ie the file loaded is the csistore
     */
    private final boolean primary;

    /**
     * all entries keyed by alias, it cannot be null
     */
    private Map entries = new HashMap();

    /**
     * whether the CSI is running in server mode
     */
    private boolean serverMode;

    /**
     * this is the last modified date of the csistore
     */
    private long lastModified;

    /**
     * a backup csistore is maintained in case a failure occurs with the csistore.
     * 0: the backup is available, 1: the backup has been restored, 2: the backup is also corrupted
     */
    private int recoveryStage = 0;

    /**
     * 1 while a read only store has been reopened for writing during recovery
     */
    private int lockState = 0;

    /**
     * Creates an KeyStore instance based on CSI initialisation preferences.
     */
    private CsiKeyStore(boolean isSystemStore) {
        // Only a primary instance ever reads the csistore file in loadStore; other instances get
        // entries from loadFrom or from copyEntryTo calls made on the system store.
        this.primary = isSystemStore;
        // Read once here; it picks the cipher setKeyEntry uses and the direction in which
        // getPrivateKey migrates stored keys.
        serverMode = CsiPreferences.getInstance().isServerModeEnabled();
        // lastModified is still 0 here, so a missing csistore (whose File.lastModified is 0)
        // counts as unchanged and leaves the map empty, while an existing file is read.
        this.ensureLoaded();
    }

    /**
     * Retrieves the system CsiKeyStore.
     */
    static CsiKeyStore getInstance() {
        // Created during class initialisation, so the csistore is first read when this class is
        // first used.
        return instance;
    }

    /**
     * Returns a new CsiKeyStore instance that will not be the system store
     */
    static CsiKeyStore newInstance() {
        return new CsiKeyStore(false);
    }

    /**
     * Reloads this store if needed and returns the system store
     */
    CsiKeyStore loadedInstance() {
        // Reloads this instance, which does nothing unless it is primary, but always returns the
        // system instance.
        this.ensureLoaded();
        return instance;
    }


    /**
     * Returns the key in decrypted form, hence in pkcs8.PrivateKeyInfo
     *
     * @param alias
     * @param password
     * @return PrivateKey, null if the alias is not a key entry
     */
    PrivateKey getPrivateKey(String alias, char[] password) throws UnrecoverableKeyException {
        // Entries are stored under lower-case aliases by putEntry and setKeyEntry, so lookups must
        // be lowered too.
        alias = alias.toLowerCase();
        final CsiPreferences csiPrefs = CsiPreferences.getInstance();
        LockedFile csiStore = null;

        try {
            try {
                // Opened exclusively, not with the shared flag that ensureLoaded uses, so the
                // format migration below can save within the same lock.
                csiStore = new LockedFile(csiPrefs.getCsiStoreFile(), false);
                this.loadStore(csiStore);
            } catch (IOException loadError) {
                // A failed load is only logged, and the lookup continues on the entries already in
                // memory.
                Logs.log(CsiLogCategory.INFO, "Could not load the CSI key store.", loadError);
            }

            // Certificate entries and unknown aliases both fall through to the null return.
            Object object = this.entries.get(alias);
            if (object != null && object instanceof CsiKeyStore.KeyEntry) {
                CsiKeyStore.KeyEntry keyEntry = (CsiKeyStore.KeyEntry) object;
                ByteArray keyToDecrypt = keyEntry.key;

                ShroudedKeyBag shroudedKeyBag;
                try {
                    shroudedKeyBag = new ShroudedKeyBag();
                    // The stored bytes must decode as EncryptedPrivateKeyInfo. Decode failures
                    // become UnrecoverableKeyException, with the cause logged but not attached.
                    shroudedKeyBag.decode(keyToDecrypt);
                } catch (IOException ioError) {
                    String e1 = "Private key not stored as PKCS#8 EncryptedPrivateKeyInfo.";
                    Logs.log(CsiLogCategory.INFO, e1, ioError);
                    throw new UnrecoverableKeyException(e1);
                } catch(CoderException coderError) {
                    String e = "Private key not stored as PKCS#8 EncryptedPrivateKeyInfo";
                    Logs.log(CsiLogCategory.INFO, e, coderError);
                    throw new UnrecoverableKeyException(e);
                }

                // The encryption algorithm OID selects the cipher. In client mode a server-format
                // key is re-protected with KeyProtector and saved, so the next read takes the
                // KeyProtector branch. If that rewrite fails it is only logged, and the decrypted
                // key is still returned.
                if (shroudedKeyBag.getEncryptionAlgorithm().getAlgorithmOID().equals(ServerKeyCipher.pbeAlgorithm)) {
                    byte[] decryptedKeyBlock = (new ServerKeyCipher(password)).recover(shroudedKeyBag);
                    PrivateKey privateKey = this.decodePrivateKey(decryptedKeyBlock);
                    if(!serverMode) {
                        KeyProtector keyProtector = new KeyProtector(password);

                        try {
                            keyEntry.key = keyProtector.protect(privateKey);
                            // keyEntry.key is already replaced at this point. deleteEntry removes
                            // the alias and saves, then putEntry re-adds the updated object and
                            // saveStore writes the file again.
                            this.deleteEntry(csiStore, alias);
                            this.putEntry(alias, keyEntry);
                            this.saveStore(csiStore);
                        } catch (Exception updateError) {
                            Logs.log(CsiLogCategory.INFO, new StringBuffer().append("KeyStore.engineGetKey: error trying to update csistore entry to use CSI client format.\nThe originating error is ").append(updateError.toString()).toString(), updateError);
                        }
                    }
                    return privateKey;
                } else if (shroudedKeyBag.getEncryptionAlgorithm().getAlgorithmOID().equals(KeyProtector.pbeAlgorithm)) {
                    KeyProtector keyProtector = new KeyProtector(password);
                    byte[] decryptedKeyBlock = keyProtector.recover(shroudedKeyBag);
                    PrivateKey privateKey = this.decodePrivateKey(decryptedKeyBlock);
                    if(serverMode) {
                        ServerKeyCipher cipher = new ServerKeyCipher(password);

                        try {
                            keyEntry.key = cipher.protect(privateKey);
                            this.deleteEntry(csiStore, alias);
                            this.putEntry(alias, keyEntry);
                            this.saveStore(csiStore);
                        } catch (Exception updateError) {
                            Logs.log(CsiLogCategory.INFO, new StringBuffer().append("KeyStore.engineGetKey: error trying to update csistore entry to use CSI server format.\nThe originating error is ").append(updateError.toString()).toString(), updateError);
                        }
                    }
                    return privateKey;
                } else {
                    // Any other OID is logged with its text and refused.
                    Logs.log(CsiLogCategory.WARNING, new StringBuffer().append("Unknown key format encountered in key store. The unknown format is ").append(shroudedKeyBag.getEncryptionAlgorithm().getAlgorithmOID().toString()).toString());
                    throw new UnrecoverableKeyException("Private key not stored using a known format");
                }
            } else {
                return null;
            }
        } finally {
            // Releases the exclusive lock on every path, including the exceptions thrown above.
            if (csiStore != null) {
                csiStore.releaseAndClose();
            }
        }
    }

    /**
     * Given a pkcs8.PrivateKeyInfo object it create the PrivateKey object
     *
     * @return PrivateKey
     */
    private PrivateKey decodePrivateKey(byte[] decryptedKeyBlock) throws UnrecoverableKeyException {
        // The PKCS#8 structure is decoded only to read its algorithm OID, which Oids maps to a JCA
        // name to choose the KeyFactory. The same decrypted bytes are then given to
        // PKCS8EncodedKeySpec. Any failure becomes UnrecoverableKeyException.
        Pkcs8EncodedPrivateKey pkey = new Pkcs8EncodedPrivateKey();
        Object unusedValue = null;

        try {
            pkey.decode(new ByteArray(decryptedKeyBlock));
            KeyFactory e = Providers.getKeyFactory(Oids.getJCAMapping(pkey.getAlgorithmOid()));
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decryptedKeyBlock);
            return e.generatePrivate(spec);
        } catch (Exception decodeError) {
            String message = "KeyStore: An unexpected error occurred while trying to decode the decrypted private key.";
            Logs.log(CsiLogCategory.SEVERE, message, decodeError);
            throw new UnrecoverableKeyException(message);
        }
    }

    X509Certificate[] getCertificateChain(String alias) {
        alias = alias.toLowerCase();
        this.ensureLoaded();
        Object object = this.entries.get(alias);
        // Returns a clone of the array, so callers cannot reorder the stored chain. Certificate
        // entries and unknown aliases give null.
        return object != null && object instanceof KeyEntry ? ((KeyEntry) object).chain == null ? null : ((KeyEntry) object).chain.clone() : null;
    }

    CsiCertificate getCertificate(String alias) {
        alias = alias.toLowerCase();
        this.ensureLoaded();
        Object object = this.entries.get(alias);
        if (object != null) {
            X509Certificate certificate;
            // For a certificate entry the certificate itself is used. For a key entry the first
            // chain element is used, and a null or empty chain gives a null certificate.
            if (object instanceof CsiKeyStore.CertificateEntry) {
                certificate = ((CsiKeyStore.CertificateEntry) object).certificate;
            } else if (((KeyEntry) object).chain == null || ((KeyEntry) object).chain.length == 0) {
                certificate = null;
            } else {
                certificate = ((KeyEntry) object).chain[0];
            }

            // Entries built by readEntries already hold CsiCertificate and are returned as they
            // are; certificates passed in through setKeyEntry are wrapped.
            return certificate instanceof CsiCertificate ? (CsiCertificate) certificate : new CsiCertificate(certificate);
        } else {
            return null;
        }
    }

    /**
     * The synchronized monitor guards this instance, and the exclusive file lock guards against
     * other processes writing the same csistore.
     */
    synchronized void setKeyEntry(String alias, PrivateKey key, char[] password, X509Certificate[] chain) throws KeyStoreException {
        alias = alias.toLowerCase();
        LockedFile csiStore = null;

        try {
            try {
                csiStore = new LockedFile(CsiPreferences.getInstance().getCsiStoreFile(), false);
                // Reloads under the lock before adding, so the save below keeps entries that
                // another process wrote since the last load.
                this.loadStore(csiStore);
                KeyEntry e = new KeyEntry();
                e.date = new Date();
                KeyCipher cipher;
                // The mode decides the stored format, which is the same format getPrivateKey would
                // migrate the key to.
                if(serverMode) {
                    cipher = new ServerKeyCipher(password);
                } else {
                    cipher = new KeyProtector(password);
                }

                e.key = cipher.protect(key);
                if (chain != null) {
                    // Copies the caller's array. A null chain stays null and is later written with
                    // a count of 0.
                    e.chain = chain.clone();
                }

                // Replaces any existing entry with the same alias.
                this.entries.put(alias, e);
                Object unusedValue = null;
                this.saveStore(csiStore);
            } catch (IOException saveError) {
                String message = "Could not update the CSI key store when setting a new key entry.";
                Logs.log(CsiLogCategory.ERROR, message, saveError);
                // Only the message reaches the caller; the underlying IOException is logged.
                throw new KeyStoreException(message);
            }

        } finally {
            if (csiStore != null) {
                csiStore.releaseAndClose();
            }

        }

    }

    /**
     * Reloads with the caller's lock, then removes and saves. A failed save is swallowed, and
     * removing an absent alias still rewrites the file.
     */
    private void deleteEntry(LockedFile csiStore, String alias) {
        alias = alias.toLowerCase();
        this.loadStore(csiStore);

        try {
            this.entries.remove(alias);
            this.saveStore(csiStore);
        } catch (IOException saveError) {
            Logs.log(CsiLogCategory.INFO, "Could not update the CSI key store when deleting an entry. Will ignore the error.", saveError);
        }

    }

    /**
     * Opens its own exclusive lock and loads before delegating to deleteEntry. Open failures are
     * logged rather than thrown.
     */
    synchronized void removeEntry(String alias) {
        alias = alias.toLowerCase();
        LockedFile csiStore = null;

        try {
            csiStore = new LockedFile(CsiPreferences.getInstance().getCsiStoreFile(), false);
            this.loadStore(csiStore);
            this.deleteEntry(csiStore, alias);
        } catch (IOException openError) {
            Logs.log(CsiLogCategory.INFO, "Could not update the CSI key store when deleting an entry. Will ignore the error.", openError);
        } finally {
            if (csiStore != null) {
                csiStore.releaseAndClose();
            }

        }

    }

    /**
     * Changes only the in-memory map; the caller must call saveStore to persist it.
     */
    private synchronized void putEntry(String alias, KeyEntry entry) {
        alias = alias.toLowerCase();
        this.entries.put(alias, entry);
    }

    Iterator aliases() {
        this.ensureLoaded();
        // Iterates the current map object. A later reload assigns a new map, so this iterator
        // keeps walking the old one.
        return this.entries.keySet().iterator();
    }

    boolean containsAlias(String alias) {
        alias = alias.toLowerCase();
        this.ensureLoaded();
        return this.entries.containsKey(alias);
    }

    /**
     * Finds the alias of the entry whose certificate, or whose first chain certificate, equals the given certificate.
     *
     * @param cert the certificate to look for
     * @return the alias, or null if no entry matches
     */
    String getAlias(X509Certificate cert) {
        // Refreshes outside the monitor and then scans under it. Certificate entries are matched
        // directly and key entries by chain[0]. When several entries hold the same certificate,
        // the first in HashMap order wins.
        this.ensureLoaded();
        synchronized (this) {
            Iterator aliasIter = this.entries.keySet().iterator();

            while (true) {
                while (aliasIter.hasNext()) {
                    String nextAlias = (String) aliasIter.next();
                    Object objectForAlias = this.entries.get(nextAlias);
                    if (objectForAlias instanceof CsiKeyStore.CertificateEntry) {
                        if (((CsiKeyStore.CertificateEntry) objectForAlias).certificate.equals(cert)) {
                            return nextAlias;
                        }
                    } else if (((KeyEntry) objectForAlias).chain != null && ((KeyEntry) objectForAlias).chain.length > 0 && ((KeyEntry) objectForAlias).chain[0].equals(cert)) {
                        return nextAlias;
                    }
                }

                return null;
            }
        }
    }

    /**
     * Copies the store into the backup file.
     */
    private synchronized void copyToStore(LockedFile csiStore) {
        LockedFile outFile = null;
        File backupFile = CsiPreferences.getInstance().getCsiStoreBackupFile();
        if (!backupFile.exists()) {
            backupFile = new File(CsiPreferences.getInstance().getCsiStoreBackupFile().toString());
        }
        try {
            outFile = new LockedFile(backupFile, false);
            // Truncating first stops a shorter store from leaving trailing bytes of an older
            // backup.
            outFile.truncate();
            Utils.copy(csiStore.getInputStream(), outFile.getOutputStream());
            // Runs only after a successful copy, and the finally block releases the file again.
            // Any failure here leaves the previous backup contents as they were.
            outFile.releaseAndClose();
        } catch (Exception e) {
            // a failed backup is ignored
        } finally {
            if (outFile != null) {
                outFile.releaseAndClose();
            }
        }
    }

    /**
     * Copies the store into a ".corrupt" file next to the csistore
     *
     * @param csiStore
     * @throws IOException
     */
    private synchronized void backupStore(LockedFile csiStore) throws IOException {
        // The damaged copy goes to the csistore path plus ".corrupt", which overwrites the copy
        // from any earlier corruption.
        File corruptFile = new File(new StringBuffer().append(CsiPreferences.getInstance().getCsiStoreFile().getAbsolutePath()).append(".corrupt").toString());
        FileOutputStream fileStream = new FileOutputStream(corruptFile);
        Utils.copy(csiStore.getInputStream(), fileStream);
        fileStream.close();
    }

    /**
     * Saves the store as a ".corrupt" file and overwrites it with the backup file, if one exists
     *
     * @param csiStore
     * @throws IOException
     * @throws FileNotFoundException
     */
    private synchronized void restoreFromBackup(LockedFile csiStore) throws IOException, FileNotFoundException {
        LockedFile backupFile = null;
        // The damaged store is copied aside before the backup overwrites it, so its bytes are kept
        // for inspection.
        this.backupStore(csiStore);
        File backupFileLoc = CsiPreferences.getInstance().getCsiStoreBackupFile();
        // With no backup file the csistore is left as it is. The reload in recoverFromBackup then
        // fails again, and that failure reaches showBackupFailure.
        if (backupFileLoc.exists()) {
            try {
                backupFile = new LockedFile(backupFileLoc, false);
                Utils.copy(backupFile.getInputStream(), csiStore.getOutputStream());
            } finally {
                if (backupFile != null) {
                    backupFile.releaseAndClose();
                }
            }

        }
    }

    /**
     * Writes the store to the csistore file, replacing its content, and copies it to the backup file
     */
    private synchronized void saveStore(LockedFile csiStoreFile) throws IOException {
        // With a null argument the method opens and later releases its own exclusive lock. A
        // caller's lock is left held for the caller to release.
        boolean releaseWhenFinished = false;
        boolean saved = false;

        try {
            if (csiStoreFile == null) {
                releaseWhenFinished = true;
                csiStoreFile = new LockedFile(CsiPreferences.getInstance().getCsiStoreFile(), false);
            }

            // Truncating before writing removes stale bytes when the new store is shorter than the
            // old one.
            csiStoreFile.truncate();
            this.writeEntries(csiStoreFile.getOutputStream());
            saved = true;
        } catch (Exception saveError) {
            String e = "Could not save the key store to disk.";
            Logs.log(CsiLogCategory.WARNING, e, saveError);
            IOException err = new IOException(e);
            // Keeps the original failure as the cause, so callers can inspect it.
            err.initCause(saveError);
            throw err;
        } finally {
            try {
                // The backup is refreshed only after a complete write, so a failed save never
                // replaces the last good backup.
                if (saved) {
                    this.copyToStore(csiStoreFile);
                }
            } finally {
                if (releaseWhenFinished) {
                    csiStoreFile.releaseAndClose();
                }

            }
        }

        // Recording the new timestamp keeps this process's own write from looking like an outside
        // change and triggering a needless reload.
        this.lastModified = CsiPreferences.getInstance().getCsiStoreFile().lastModified();
    }

    /**
     * The layout is: magic int, version int 2, entry count, then one record per entry. Tag 1 is
     * alias, date millis, key length and bytes, chain count, then type, length and encoding for
     * each certificate. Tag 2 is alias, date, type, length and encoding. The digest of all
     * preceding bytes comes last.
     */
    private synchronized void writeEntries(OutputStream outputFile) throws IOException, CertificateEncodingException {
        // The digest is pre-seeded by createDigest, and DigestOutputStream feeds it every byte
        // written after that.
        MessageDigest digest = this.createDigest(integrityKey);
        DigestOutputStream digestOutputStream = new DigestOutputStream(outputFile, digest);
        DataOutputStream dataOutput = new DataOutputStream(digestOutputStream);
        dataOutput.writeInt(-17957139);
        dataOutput.writeInt(2);
        dataOutput.writeInt(this.entries.size());
        Iterator aliases = this.entries.keySet().iterator();

        while (aliases.hasNext()) {
            String alias = (String) aliases.next();
            Object keyOrCertEntry = this.entries.get(alias);
            if (keyOrCertEntry instanceof CsiKeyStore.KeyEntry) {
                dataOutput.writeInt(1);
                dataOutput.writeUTF(alias);
                dataOutput.writeLong(((KeyEntry) keyOrCertEntry).date.getTime());
                dataOutput.writeInt(((KeyEntry) keyOrCertEntry).key.length());
                dataOutput.write(((KeyEntry) keyOrCertEntry).key.getBytes());
                // A null chain is written as a count of 0, so after a reload the entry holds an
                // empty array instead of null.
                int certLen = ((KeyEntry) keyOrCertEntry).chain == null ? 0 : ((KeyEntry) keyOrCertEntry).chain.length;
                dataOutput.writeInt(certLen);

                for (int i = 0; i < certLen; ++i) {
                    byte[] certEncoding = ((KeyEntry) keyOrCertEntry).chain[i].getEncoded();
                    dataOutput.writeUTF(((KeyEntry) keyOrCertEntry).chain[i].getType());
                    dataOutput.writeInt(certEncoding.length);
                    dataOutput.write(certEncoding);
                }
            } else {

                dataOutput.writeInt(2);
                dataOutput.writeUTF(alias);
                dataOutput.writeLong(((CertificateEntry) keyOrCertEntry).date.getTime());
                byte[] encoded = ((CertificateEntry) keyOrCertEntry).certificate.getEncoded();
                dataOutput.writeUTF(((CertificateEntry) keyOrCertEntry).certificate.getType());
                dataOutput.writeInt(encoded.length);
                dataOutput.write(encoded);
            }
        }

        // digest() is taken before the hash bytes are appended, so the hash covers exactly the
        // bytes that readEntries will digest.
        dataOutput.write(digest.digest());
        dataOutput.flush();
        // Closing the DataOutputStream also closes the caller's stream.
        dataOutput.close();
    }

    private boolean isChangedOnDisk() {
        // Any difference, including an older file time, counts as changed. For example, the
        // initial value 0 compared with a stored file time forces the first load.
        return this.lastModified != CsiPreferences.getInstance().getCsiStoreFile().lastModified();
    }

    /**
     * Checks if the store is loaded, if not then it loads it
     */
    private void ensureLoaded() {
        this.loadStore(null);
    }

    /**
     * Reloads the entries from the csistore file if it has changed on disk, falling back to the backup copy
     * when the store is corrupted
     *
     * @param csiLockedStore the locked store, or null to open it read only
     */
    private synchronized void loadStore(LockedFile csiLockedStore) {
        // Non-primary stores keep whatever loadFrom or putEntry gave them.
        if (!this.primary) {
            return;
        }
        if (!this.isChangedOnDisk()) {
            return;
        }
        File csiStoreFile = CsiPreferences.getInstance().getCsiStoreFile();
        // A missing file leaves the current entries, which are empty if nothing has been loaded.
        if (!csiStoreFile.exists()) {
            return;
        }
        if (csiLockedStore == null) {
            try {
                // A null argument means a shared lock is opened here, and the finally block
                // releases it.
                csiLockedStore = new LockedFile(csiStoreFile, true);
            } catch (IOException openError) {
                Logs.log(CsiLogCategory.WARNING, "The CSI key store appears to be corrupted. The currently loaded store will not change. If the store has not been loaded then an empty store will be used.", openError);
                return;
            }
        } else if (csiLockedStore.shared) {
            // A caller-supplied lock must be exclusive, because the recovery path below writes
            // through it.
            throw new IllegalArgumentException("load(FileLockHandler) cannot take read only FileLockHandler");
        }

        try {
            // A zero-length file is treated as an empty store, not as corruption.
            if (csiStoreFile.length() > 0L) {
                this.entries = this.readEntries(csiLockedStore.getInputStream());
            } else {
                this.entries = new HashMap();
            }
        } catch(InvalidConfigurationException inc) {
            // Rethrown so that the generic catch below does not start backup recovery; only the
            // message is carried over.
            throw new InvalidConfigurationException(inc.getMessage());
        } catch (Exception loadError) {
            // Restoring the backup writes to the store, so a shared lock is reopened for writing.
            // lockState records that this method must release it.
            try {
                if (csiLockedStore.shared) {
                    csiLockedStore.reopenForWrite();
                    this.lockState = 1;
                }
            } catch (IOException lockError) {
                Logs.log(CsiLogCategory.INFO, "An IO Error occurred while trying to lock/close a file channel.", lockError);
            }

            try {
                // Stage 0 tries the backup once. Stage 1 means this is the reload started by
                // recoverFromBackup, so the failure is reported instead.
                if (this.recoveryStage == 0) {
                    this.recoverFromBackup(csiLockedStore);
                } else if (this.recoveryStage == 1) {
                    this.showBackupFailure();
                }
            } finally {
                if (this.lockState == 1) {
                    csiLockedStore.releaseAndClose();
                    this.lockState = 0;
                }

            }

            // The entries field is assigned only after readEntries returns, so a failed read
            // leaves the previously loaded map in place.
            Logs.log(CsiLogCategory.WARNING, "The CSI key store appears to be corrupted. The currently loaded store will not change. If the store has not been loaded then an empty store will be used.", loadError);
        } finally {
            // Only locks opened by this method are released here.
            if (csiLockedStore.shared) {
                csiLockedStore.releaseAndClose();
            }

            // Stage 2, set by showBackupFailure, deletes both the csistore and its backup.
            if (this.recoveryStage == 2) {
                CsiPreferences.getInstance().getCsiStoreFile().delete();
                CsiPreferences.getInstance().getCsiStoreBackupFile().delete();
            }

        }

        // The timestamp is recorded even after a failed load, so the same file is not reread until
        // it changes again.
        this.recoveryStage = 0;
        this.lastModified = CsiPreferences.getInstance().getCsiStoreFile().lastModified();
    }

    /**
     * Loads an KeyStore from a file which is assumed to be locked
     *
     * @return Map of entries
     */
    private Map readEntries(InputStream csiStoreInputStream) throws IOException, CertificateException {
        // DigestInputStream feeds every byte read into a digest seeded the same way as in
        // writeEntries.
        MessageDigest mdiRead = this.createDigest(integrityKey);
        DataInputStream dconRead_stream = new DataInputStream(new DigestInputStream(csiStoreInputStream, mdiRead));
        int magicNumber = dconRead_stream.readInt();
        int versionNumber = dconRead_stream.readInt();
        // Both the magic number and version 2 must match; anything else is rejected as an invalid
        // format.
        if (magicNumber == -17957139 && versionNumber == 2) {
            int nbEntriesInStore = dconRead_stream.readInt();
            // Aliases are stored exactly as read, because writers only ever store them in lower
            // case.
            HashMap csiStoreMap = new HashMap(nbEntriesInStore + 10);

            for (int entryIndex = 0; entryIndex < nbEntriesInStore; ++entryIndex) {
                int type = dconRead_stream.readInt();
                String alias2;
                byte[] encoded;
                if (type == 1) {
                    CsiKeyStore.KeyEntry keyEntry = new CsiKeyStore.KeyEntry();
                    alias2 = dconRead_stream.readUTF();
                    keyEntry.date = new Date(dconRead_stream.readLong());

                    try {
                        // Lengths come from the file. An out-of-memory allocation becomes an
                        // IOException, so loadStore treats it as corruption and starts recovery.
                        encoded = new byte[dconRead_stream.readInt()];
                        dconRead_stream.readFully(encoded);
                        keyEntry.key = new ByteArray(encoded);
                    } catch (OutOfMemoryError keyTooBig) {
                        throw new IOException("Keysize too big");
                    }

                    try {
                        keyEntry.chain = new CsiCertificate[dconRead_stream.readInt()];
                    } catch (OutOfMemoryError chainTooBig) {
                        throw new IOException("Too many certificates in chain");
                    }

                    for (int i = 0; i < keyEntry.chain.length; ++i) {
                        String certType = dconRead_stream.readUTF();
                        // Only X.509 certificates are accepted, matching what parseCertificate can
                        // build.
                        if (!certType.equals("X.509")) {
                            throw new IOException("KeyStore.engineLoad: csistore contains a non-X.509 certificate.");
                        }

                        try {
                            encoded = new byte[dconRead_stream.readInt()];
                            dconRead_stream.readFully(encoded);
                            keyEntry.chain[i] = parseCertificate(encoded);
                        } catch (OutOfMemoryError certTooBig) {
                            throw new IOException("Certificate too big");
                        }
                    }

                    csiStoreMap.put(alias2, keyEntry);
                } else {
                    // Any tag other than 1 or 2 aborts the whole load.
                    if (type != 2) {
                        throw new IOException("Unrecognized keystore entry");
                    }

                    CsiKeyStore.CertificateEntry certEntry = new CsiKeyStore.CertificateEntry();
                    alias2 = dconRead_stream.readUTF();
                    certEntry.date = new Date(dconRead_stream.readLong());
                    String certType = dconRead_stream.readUTF();
                    if (!certType.equals("X.509")) {
                        throw new IOException("KeyStore.engineLoad: csistore contains a non-X.509 certificate.");
                    }

                    try {
                        encoded = new byte[dconRead_stream.readInt()];
                        dconRead_stream.readFully(encoded);
                        certEntry.certificate = parseCertificate(encoded);
                    } catch (OutOfMemoryError certTooBig) {
                        throw new IOException("Certificate too big");
                    }

                    csiStoreMap.put(alias2, certEntry);
                }
            }

            // The digest is computed before the stored hash is read, so the stored bytes stay out
            // of it. A mismatch raises an IOException, which starts backup recovery.
            byte[] hashCode = mdiRead.digest();
            byte[] storedHashCode = new byte[hashCode.length];
            dconRead_stream.readFully(storedHashCode);
            if (!Arrays.equals(storedHashCode, hashCode)) {
                throw new IOException("Keystore has been tampered with.");
            } else {
                dconRead_stream.close();
                return csiStoreMap;
            }
        } else {
            throw new IOException("Invalid keystore format");
        }
    }

    /**
     *  returns the X509Certificate
     */
    private static CsiCertificate parseCertificate(byte[] certBytes) throws CertificateException {
        // Parses with LightweightCertificate and wraps the result, so every loaded certificate is
        // a CsiCertificate.
        LightweightCertificate cert = new LightweightCertificate(certBytes);
        return new CsiCertificate(cert);
    }

    /**
     * Generates the integrity check digest for the keystore
     */
    private MessageDigest createDigest(char[] password) throws UnsupportedEncodingException {
        // Feeds SHA-1 each password char as two big-endian bytes, then a fixed UTF-8 string. For
        // example, the char 'A' (0x0041) becomes 0x00 then 0x41. The reader and writer must use
        // the same seed, or every existing store fails its check.
        MessageDigest sha = Providers.getDigest(Oids.sha1);
        byte[] key = new byte[password.length * 2];
        int ii = 0;

        int i;
        for (i = 0; i < password.length; ++i) {
            key[ii++] = (byte) (password[i] >> 8);
            key[ii++] = (byte) password[i];
        }

        sha.update(key);

        // Clears the temporary key bytes once they have been fed to the digest.
        for (i = 0; i < key.length; ++i) {
            key[i] = 0;
        }

        sha.update("Mighty Aphrodite".getBytes("UTF8"));
        return sha;
    }

    /**
     * Restore errors are only logged, and the reload below runs either way.
     */
    private void recoverFromBackup(LockedFile csiStoreFile) {
        Object unusedValue = null;

        try {
            this.restoreFromBackup(csiStoreFile);
        } catch (IOException restoreError) {
            Logs.log(CsiLogCategory.WARNING, "IOException while attempting to load the backup csistore", restoreError);
        }

        // The error dialog is shown only in client mode.
        if(serverMode) {
        } else {
            OptionDialogs.showMessage(null, "The CSI store file has been corrupted - the CSI will revert to the last known good copy of the store.", "CSI - Error", JOptionPane.ERROR_MESSAGE);
        }

        synchronized (this) {
            // Setting stage 1 before the reload sends a second failure to showBackupFailure
            // instead of another restore.
            this.recoveryStage = 1;
        }

        // The nested loadStore call sets recoveryStage back to 0 when it finishes.
        this.loadStore(csiStoreFile);
    }

    /**
     * Marks stage 2, which makes loadStore's finally block delete both store files. A dialog is
     * shown only in client mode.
     */
    private void showBackupFailure() {
        Object unusedValue = null;
        if(serverMode) {
        } else {
            OptionDialogs.showMessage(null, "The CSI backup key store also appears to be corrupted.\nThe csistore and the backup store will now be deleted.", "CSI - Error", JOptionPane.ERROR_MESSAGE);
        }

        synchronized (this) {
            this.recoveryStage = 2;
        }
    }

    /**
     * Works only on the system store. It finds the alias that holds cert and puts that entry into
     * toStore's memory, without saving.
     */
    void copyEntryTo(CsiCertificate cert, CsiKeyStore toStore) {
        if (!this.primary) {
            return;
        }

        String alias = this.getAlias(cert);
        toStore.putEntry(alias, (KeyEntry) this.entries.get(alias));
    }

    /**
     * Works only on a non-primary store. Under one exclusive lock it reloads the system store,
     * copies the entry for each certificate into it, and saves once.
     */
    void importEntries(Collection certs) throws IOException {
        if (this.primary) {
            return;
        }

        LockedFile csiStoreFile = null;
        CsiKeyStore csi = getInstance();

        try {
            csiStoreFile = new LockedFile(CsiPreferences.getInstance().getCsiStoreFile(), false);
            csi.loadStore(csiStoreFile);
            Iterator e = certs.iterator();

            while (e.hasNext()) {
                CsiCertificate cert = (CsiCertificate) e.next();
                // The alias is looked up in this store, and the entry is written into the system
                // store under the same alias.
                String alias = this.getAlias(cert);
                csi.putEntry(alias, (KeyEntry) this.entries.get(alias));
            }

            csi.saveStore(csiStoreFile);
        } catch (IOException updateError) {
            // Open or save failures are logged and not rethrown.
            Logs.log(CsiLogCategory.INFO, "Could not update the CSI key store when deleting an entry. Will ignore the error.", updateError);
        } finally {
            if (csiStoreFile != null) {
                csiStoreFile.releaseAndClose();
            }

        }

    }

    /**
     * Writes the same digest-protected format to any file without touching the lock, timestamp or
     * backup.
     */
    void saveTo(File csiUserStoreFile) throws IOException, CertificateEncodingException {
        FileOutputStream csiStoreOutputEntries = new FileOutputStream(csiUserStoreFile);
        try {
            this.writeEntries(csiStoreOutputEntries);
        } finally {
            // writeEntries has already closed the stream on success; this close also covers the
            // failure path.
            csiStoreOutputEntries.close();
        }
    }

    void loadFrom(File csiUserStoreFile) throws IOException, CertificateException {
        FileInputStream csiStoreInputStream = new FileInputStream(csiUserStoreFile);
        // Replaces the entries outright; lastModified is not updated, and the primary check is
        // skipped.
        this.entries = this.readEntries(csiStoreInputStream);
    }

    /**
     * key holds the encrypted EncryptedPrivateKeyInfo bytes. chain may be null when set without a
     * chain, or an empty array after a reload.
     */
    private class KeyEntry {
        Date date;
        ByteArray key;
        X509Certificate[] chain;

        private KeyEntry() {
        }
    }

    /**
     * In this class only readEntries creates these entries.
     */
    private class CertificateEntry {
        Date date;
        X509Certificate certificate;

        private CertificateEntry() {
        }
    }
}
