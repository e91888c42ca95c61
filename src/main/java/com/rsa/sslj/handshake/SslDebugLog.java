package com.rsa.sslj.handshake;

import com.rsa.jsse.LoggingConfig;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Debug log settings. They are passed on through system properties read by
 * com.rsa.jsse.LoggingConfig.
 */
public final class SslDebugLog
{
    private static int logLevel;

    private static boolean splitLog = false;

    private static String logFile = null;

    /**
     * Gets the current log level.
     *
     * @return The log level, where 0 means no logging.
     */
    public static synchronized int getLogLevel()
    {
        return logLevel;
    }

    /**
     * Sets the log level. The bit 8 enables multithreaded logging; of the
     * remaining value, 1 selects SSL handshake tracing and any other non-zero
     * value full SSL tracing.
     *
     * @param logLevel The log level.
     *
     * @see System#getProperties()
     */
    public static synchronized void setLogLevel(int logLevel)
    {
        // Each change rewrites the system properties at once.
        SslDebugLog.logLevel = logLevel;
        applySystemProperties();
    }

    /**
     * Sets the name of the file to write log messages to.
     *
     * @param logFile Name of the file to use for writing log messages, or
     * <code>null</code> for no log file.
     * @param splitLog Whether the log is split.
     *
     * @exception FileNotFoundException Thrown if the file could not be opened for
     * append.
     */
    public static synchronized void setLogFile(String logFile, boolean splitLog)
        throws FileNotFoundException
    {
        // Opening for append checks the file first. If it fails, the previous file and split
        // settings are kept.
        if (null != logFile)
        {
            // throws a FileNotFoundException if the file cannot be opened for append
            FileOutputStream check = new FileOutputStream(logFile, true);
            try
            {
                check.close();
            }
            catch (IOException e)
            {
                // the file could be opened, which is all that is checked here
            }
        }
        SslDebugLog.logFile = logFile;
        SslDebugLog.splitLog = splitLog;
        applySystemProperties();
    }

    /**
     * Closes the current log file if any.
     */
    public static void closeLog()
    {
        LoggingConfig.closeLogStream();
    }

    private static void applySystemProperties()
    {
        Properties props = System.getProperties();

        // All four properties are cleared first, so an option now off does not keep a value from
        // an earlier call.
        props.remove("com.rsa.jsse.logFile");
        props.remove("com.rsa.jsse.split");
        props.remove("com.rsa.jsse.multithreaded");
        props.remove("javax.net.debug");

        // The properties are stored back before the new values are added below.
        System.setProperties(props);
        
        if (logFile != null)
        {
            System.setProperty("com.rsa.jsse.logFile", logFile);
        }
        if (splitLog)
        {
            System.setProperty("com.rsa.jsse.split", "true");
        }
        // bit 8 selects multithreaded logging
        if ((SslDebugLog.logLevel & 8) != 0)
        {
            System.setProperty("com.rsa.jsse.multithreaded", "true");
        }

        String javaxDebug = null;
        // Bit 8 is masked off before choosing the trace. Level 9 gives multithreaded logging with
        // "ssl handshake", level 8 gives multithreaded logging with no javax.net.debug, and level
        // 2 gives "ssl".
        int actualLevel = SslDebugLog.logLevel & ~8;

        if (actualLevel == 1)
        {
            javaxDebug = "ssl handshake";
        }
        else if (actualLevel != 0)
        {
            javaxDebug = "ssl";
        }

        if (javaxDebug != null)
            System.setProperty("javax.net.debug",javaxDebug);

        // LoggingConfig re-reads the properties only after all of them are set.
        LoggingConfig.reInitializeLogProperties();
    }

}
