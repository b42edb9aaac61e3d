package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Derived class that reads and stores preference to a file. <br>
 */
public class PreferencesFile extends AbstractSettings {

    /**
     * This Objects parent Objects defualt values. <br>
     */
    private final Properties properties2;

    /**
     * The pathname of the preferences file. <br>
     */
    private final File file;


    /**
     * The preferences header. <br>
     */
    private final String header;

    /**
     * The date that the preferences file was last modified. <br>
     */
    private long lastModifiedTime;


    /**
     * Create a file backed preferences object. <br>
     */
    protected PreferencesFile(File file, Properties properties,
            String header) {
        super(properties);
        this.file = file;
        this.properties2 = properties;
        this.header = header;
        // lastModifiedTime starts at 0, and File.lastModified() is 0 for a missing file. In that
        // case nothing is loaded and the defaults apply until the file appears.
        loadFromStream(null);
    }

    /** {@inheritDoc} */
    @Override
    protected final void setProperties(Properties props) {
        String msg =
                "DefaultProperties.setProperties() should never be called. "
                        + "For robustness sake this call will be ignored.";
        // Outside calls are ignored on purpose. loadFile reaches the parent through
        // super.setProperties.
        Logs.log(CsiLogCategory.PREFERENCES, msg, new Exception(msg));
    }

    /**
     * If the file was modified by another process then reload the properties.
     */
    public final void reload() {
        loadFromStream(null);
    }

    /**
     * Load the content from a stream, or if the stream is null then from a file. <br>
     * 
     * @param stream
     *        The stream to load from. <br>
     */
    private void loadFromStream(InputStream stream) {
        ensureHomeDirectory();
        // The file is re-read only when its timestamp differs from the last load. Any difference
        // counts, not only a newer time.
        if (isModifiedOnDisk() == true) {
            // The other object also locks. We need to keep them
            // from manipulating the file at the same time.
            synchronized (this) {
                if (stream == null) { // Load from file.
                    LockedFile lockedFile = null;
                    try {
                        lockedFile = new LockedFile(this.file, true);
                        loadFile(lockedFile.getInputStream());
                    } catch (IOException e) {
                        Logs.log(CsiLogCategory.PREFERENCES, "Could not read the CSI "
                                + "preferences file: "
                                + this.file.getAbsolutePath() + ". Will use the "
                                + "default preferences instead.", e);
                    } finally {
                        if (lockedFile != null) {
                            lockedFile.releaseAndClose();
                        }
                    }
                } else { // Load from external stream.
                    loadFile(stream);
                }
            }
        }
    }

    /**
     * Load from stream. <br>
     */
    private void loadFile(InputStream stream) {
        // The loaded values are chained to the defaults, so keys missing from the file fall back
        // to them. The whole set is replaced, not merged.
        Properties temp = new Properties(this.properties2);
        // Must make sure the folder exists before
        // writing the properties files.
        ensureHomeDirectory();

        try {
            temp.load(stream);
            super.setProperties(temp);

            // The timestamp is recorded only after a successful load, so a failed read is retried
            // on the next access.
            lastModifiedTime = this.file.lastModified();

        } catch (IOException exception) {
            Logs.log(CsiLogCategory.PREFERENCES, "Could not read the CSI "
                    + "preferences file: " + this.file.getAbsolutePath()
                    + ". Will use the "
                    + "default prefernces instead.", exception);
        }
    }

    /**
     * Save the content of the properties to a stream. <br>
     * 
     * @param stream
     *        The stream to save too. <br>
     */
    private synchronized void saveToStream(OutputStream stream) {
        ensureHomeDirectory();

        try {
            getProperties().store(stream, header);
        } catch (IOException exception) {
            String msg =
                    "Could not save the CSI preferences file: "
                            + file.getAbsolutePath()
                            + ". Any preferences that" + " were modified in this session"
                            + " may not have been saved.";
            Logs.log(CsiLogCategory.PREFERENCES, msg, exception);
        }
    }

    /**
     * Ensure that the CSI home directory exists. <br>
     */
    private void ensureHomeDirectory() {
        // Must make sure the folder exists before writing the properties files.
        File parent = this.file.getParentFile();
        // A plain file sitting at the home path is deleted so that the folder can be created.
        // Failures here are only logged.
        if (parent.exists() && !parent.isDirectory()) {
            if (!parent.delete()) {
                String msg =
                        "The CSI home is not a folder and it could not be deleted. "
                                + "The offending file is " + parent.getAbsolutePath();
                Logs.log(CsiLogCategory.PREFERENCES, msg);
            }
        }

        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                String msg =
                        "Could not create the CSI home folder: "
                                + parent.getAbsolutePath();
                Logs.log(CsiLogCategory.PREFERENCES, msg);
            }
        }
    }

    /**
     * Has this preferences file been modified on the disk.
     * 
     * @return If this file has been modified after the last load.
     */
    private boolean isModifiedOnDisk() {
        return lastModifiedTime != this.file.lastModified();
    }

    /**
     * Stores a property to the preferences file. <br>
     * 
     * @param name
     *        The name / key of the property to store value under.
     * @param value
     *        The value to be stored.
     */
    protected final synchronized void storeProperty(String name,
            String value) {
        LockedFile lockedFile = null;
        ensureHomeDirectory();

        try {
            lockedFile = new LockedFile(this.file, false);
            // Re-reading through the locked stream picks up changes made by another process before
            // this key is set, provided the file timestamp changed.
            loadFromStream(lockedFile.getInputStream());
            getProperties().setProperty(name, value);
            lockedFile.truncate();
            // Note: the truncate() and saveToStream() are not atomic here.
            saveToStream(lockedFile.getOutputStream());

        } catch (IOException exception) {
            String msg =
                    "Could not write to the preferences file: "
                            + file.getAbsolutePath()
                            + ". Any preferences that" + " were modified in this session"
                            + " may have been saved.";
            Logs.log(CsiLogCategory.PREFERENCES, msg, exception);
        } finally {
            if (lockedFile != null) {
                lockedFile.releaseAndClose();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final String getProperty(String key) {
        // Every read first checks the file timestamp and reloads if it changed.
        loadFromStream(null);
        return super.getProperty(key);
    }
}
