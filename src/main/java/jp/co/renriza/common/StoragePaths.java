/*
 * Shared storage path fragments, each beginning with the file separator, plus five Long token-type
 * codes numbered 1 to 5.
 */
package jp.co.renriza.common;

import java.io.File;

public class StoragePaths {
    public static final String databasesDir = File.separator + "databases";
    /**
     * Appending this to an app data directory yields <dataDir>/databases/otp.db.
     */
    public static final String otpDbPath = databasesDir + File.separator + "otp.db";
    public static final String sharedPrefsDir = File.separator + "shared_prefs";

    public static final Long tokenTypeA = 1L;
    public static final Long tokenTypeB = 2L;
    public static final Long tokenTypeC = 3L;
    public static final Long tokenTypeD = 4L;
    public static final Long tokenTypeE = 5L;
}
