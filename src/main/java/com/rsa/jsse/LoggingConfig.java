package com.rsa.jsse;

import com.rsa.jsse.engine.util.Debug;

/**
 * Provides run-time access to the SSL/J logging configuration.
 * <p>
 * The logging is configured through the following system properties:
 *
 * <ul>
 * <li><B>com.rsa.jsse.logFile</B> - the path to the log file.</li>
 * <li><B>com.rsa.jsse.split</B> - whether log output is split across
 * several files.</li>
 * <li><B>com.rsa.jsse.multithreaded</B> - whether multithreaded log data
 * is generated.</li>
 * </ul>
 * <p>
 * {@link #reInitializeLogProperties()} may be called to make the logging
 * pick up changed values of these properties.
 */
public final class LoggingConfig
{

    /**
     * The name of the system property which is set to the path of the file to
     * which logging data should be written.
     */
    public static final String LOGFILE_PROP = "com.rsa.jsse.logFile";

    /**
     * The name of the system property which is set to indicate that splitting
     * the log output across multiple logs has been chosen.
     */
    public static final String SPLIT_OPTION_PROP =
        "com.rsa.jsse.split";

    /**
     * The name of the system property which is set to control the generation of
     * multithreaded log data.
     */
    public static final String MULTITHREADED_PROP =
        "com.rsa.jsse.multithreaded";

    /**
     * Private constructor, because the class has only static members and is never instantiated.
     */
    private LoggingConfig()
    {
        // Empty
    }

    /**
     * Closes the current log stream.
     */
    public static void closeLogStream() {
        // Only closes the current stream; the logging properties are not re-read here.
        Debug.close();
    }

    /**
     * Reinitializes the logging from the current system properties.
     */
    public static void reInitializeLogProperties() {
        // Changed values of the logFile, split and multithreaded properties are picked up only
        // through this call.
        Debug.debugInitialize();
    }

}
