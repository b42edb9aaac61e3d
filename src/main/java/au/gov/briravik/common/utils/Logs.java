package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Writes CSI log messages through <code>java.util.logging</code>, falling
 * back to standard out when logging fails.
 */
public class Logs {
    
    private static Logger logger = null;
    private static String buildVersion;
    
    private static void configure() {
        
        FileHandler fHandler = null;
        
        CsiPreferences preferences = CsiPreferences.getInstance();
        
        // The maximum log size is shared across the four rotating files. For example, a maximum of
        // 1000 gives each file 250, and integer division drops any remainder.
        int filesLogSize = preferences.getMaxLogSize() / 4;
        int numLogFiles = 4;   // Hard coded for the moment.
        String loggerName = "au.gov.briravik";
        // The "%g" is the FileHandler generation number, so the rotating files are named csi0.log
        // to csi3.log in the log folder.
        String logPattern = new StringBuffer().append(preferences.getLogLocation()).append('/').append("csi%g.log").toString();
        
        buildVersion = preferences.getVersion();
        Logger localLogger = Logger.getLogger(loggerName);
        
        // A log file.
        try {
            File dir = new File(preferences.getLogLocation());
            if (!dir.exists()) {
                // A folder that cannot be created is only reported here. Whether the default
                // location is used is decided by the handler creation below.
                boolean created = dir.mkdirs();
                if (!created) {
                    System.out.println(new StringBuffer().append("Couldn't create the Log Folder ").append(dir).toString());
                }
            }
            
            fHandler = new java.util.logging.FileHandler(logPattern, filesLogSize, numLogFiles);
        }
        catch (java.io.IOException ioe) {
            
            // If this fails then try the default log location.
            try {
                logPattern = new StringBuffer().append(CsiPreferences.defaultSettings.getLogLocation()).append('/').append("csi%g.log").toString();
                fHandler = new java.util.logging.FileHandler(logPattern, filesLogSize, numLogFiles);
            }
            catch (java.io.IOException ioe2) {
                // Neither location could be used.
                fHandler = null;
                // No file handler is attached at this point, so this message reaches only the
                // handlers the logger inherits.
                localLogger.log(Level.SEVERE, "Could not associate the log with the log file specified in the user preferences. The log will be directed to standard out instead.");
            }
        }
        
        if (fHandler != null) {
            // The handler filters by the preference level. Each message is logged at the level of
            // its own category.
            fHandler.setLevel(levelFor(preferences.getLogLevel()));
            fHandler.setFormatter(new SimpleFormatter());
            localLogger.addHandler(fHandler);
        }
        
        // Console.
        if (preferences.isDebugMode()) {
            // In debug mode this is added alongside any file handler. No level is set, so
            // ConsoleHandler's own default level applies.
            ConsoleHandler cHandler = new ConsoleHandler();
            localLogger.addHandler(cHandler);
        }
    }
    
    
    /**
     * Maps a numeric log level from the preferences to a logging level.
     * @param logLevel the numeric log level.
     * @return the matching logging level.
     */
    private static Level levelFor(int logLevel) {
        
        // Levels 3 to 5 all map to SEVERE. Any other value, including 0 or a negative number, maps
        // to ALL and lets everything through.
        switch (logLevel) {
            case 1: return Level.INFO;
            case 2: return Level.WARNING;
            case 3: return Level.SEVERE;
            case 4: return Level.SEVERE;
            case 5: return Level.SEVERE;
            default: return Level.ALL;
        }
    }
    
    private static Level levelFor(CsiLogCategory category) {
        return Logs.levelFor(category.level);
    }
    
    public static void log(CsiLogCategory category, String message) {
        
        Logs.log(category, message, null);
    }
    
    /**
     * Logs the given message, prefixed with the CSI version, at the level of
     * the given category. If logging fails the details are printed to
     * standard out instead.
     *
     * @param category the category of the message being logged.
     * @param message a message describing the context of the call.
     * @param t the exception that prompted the call to the log, or
     * <code>null</code> if there is none.
     */
    public static void log(CsiLogCategory category, String message, Throwable t) {
        try {
            // When the preference turns logging off, nothing is written anywhere, not even to
            // standard out.
            if (CsiPreferences.getInstance().isUseLog()) {
                
                if (logger == null) {
                    // set first: configure() may log (getVersion), and that must not configure again
                    logger = Logger.getLogger("au.gov.briravik");
                    configure();
                }
                
                Level messageLevel = levelFor(category);
                
                if (t != null) {
                    logger.log(messageLevel, new StringBuffer().append("CSI v").append(buildVersion).append(": ").append(message).toString(), t);
                } else {
                    logger.log(messageLevel, new StringBuffer().append("CSI v").append(buildVersion).append(": ").append(message).toString());
                }
            }
        }
        catch (Throwable t2) {
            // Last ditch effort: write the details to standard out.
            System.out.println("--------------------------------------");
            System.out.println(category.name);
            System.out.println(message);
            if (t != null) {
                System.out.println("\t\t-------Stack Trace-------");
                t.printStackTrace();
                System.out.println("\t\t-------End Stack Trace---");
            }
            System.out.println("--------------------------------------");
            
        }
    }
}
