package com.rsa.jsse;

import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.VersionInfo;
import com.rsa.sslj.handshake.FipsStatus;

/**
 * Provides information on the product version.
 */
public final class SSLJVersion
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
    public static final String SPLIT_OPTION_PROP = "com.rsa.jsse.split";

    /**
     * The name of the system property which is set to control the generation of
     * multithreaded log data.
     */
    public static final String MULTITHREADED_PROP = "com.rsa.jsse.multithreaded";
    
    /**
     * Static utility class that is never instantiated.
     */
    private SSLJVersion()
    {
        // Empty
    }

    /**
     * Returns the product build date as a string.
     *
     * @return The product build date.
     */
    public static String getBuiltOn()
    {
        return VersionInfo.getBuildDate();
    }

    /**
     * Returns the full product id, version, and build date.
     *
     * @return The full product id, version, and build date.
     */
    public static String getProductID()
    {
        return VersionInfo.getFullVersionString();
    }
    
    /**
     * Gets the SSL/J version.
     * 
     * @return the SSL/J version
     */
    public static String getVersionString(){
        return VersionInfo.getVersion();
    }
    

    /**
     * Queries the version of the product to see if it is an evaluation version.
     *
     * @return true if this is an evaluation version; otherwise, false.
     */
    public static boolean isEval()
    {
        // Hard-coded, so this build always reports itself as a production toolkit.
        return false;
    }
    
    /**
     * Queries the product to determine whether it is FIPS 140 compliant.
     *
     * @return true if the product is FIPS 140 compliant.
     * @throws SecurityException if the check fails.
     */
    public static boolean isFIPS140Compliant()
    {
        // Any failure in the status check, including an Error, is rethrown as a SecurityException
        // with the cause attached. A failed check therefore never reads as "not compliant".
        try {
            return FipsStatus.isFipsEnabled();
        } catch(Throwable e) {
            throw new SecurityException(e);
        }
    }
    
    /**
     * Main method. Print information about the SSL/J version.
     * 
     * @param args
     *     Command line arguments
     */
    public static void main(final String[] args) {
        System.out.println(getProductID());
        
        // A SecurityException from the check ends main after the product ID has been printed.
        if (isFIPS140Compliant()) {
            System.out.println("FIPS 140 compliant crypto available");
        } else {
            System.out.println("Non-FIPS 140 compliant crypto available");
        }
        
        // Printed unconditionally, which matches isEval always returning false.
        System.out.println("Production (non-evaluation) toolkit");
    }

    /**
     * Reinitializes the logging from the current system properties.
     */
    public static void reInitializeLogProperties()
    {
        // Same effect as LoggingConfig.reInitializeLogProperties.
        Debug.debugInitialize();
    }
}
