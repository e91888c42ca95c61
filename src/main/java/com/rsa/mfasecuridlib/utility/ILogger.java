package com.rsa.mfasecuridlib.utility;

/**
 * interface class for app debugging information
 * This will provide logging from SDK level or detail crypto operation error
 *
 */
public interface ILogger {

    /**
     * A custom debug log
     *
     * @param log of interest
     */
    void logInfo(String log);

    /**
     * A custom verbose log
     *
     * @param log of interest
     */
    void logVerbose(String log);

    /**
     * Custom logging with warning type
     *
     * @param log of interest
     */
    void logWarn(String log);

    /**
     * Custom logging for error reporting
     *
     * @param log of interest
     */
    void logError(String log);


    /**
     * Implementations that do not override this report HIGH.
     */
    default SecurityLevel getSecurityLevel() {
        return SecurityLevel.HIGH;
    }

    /**
     * Only two levels exist; new callers must handle both.
     */
    enum SecurityLevel {
        LOW,
        HIGH
    }

}
