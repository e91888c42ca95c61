/*
 * Defines the analytics callback the SDK reports through: an implementer receives an integer event
 * id and a Bundle of extras in logEvent. The event ids cover four database migration outcomes.
 * EVENT_DETAILS_INFO names a Bundle key, and the nested DetailsInfo class holds integer codes
 * describing why a migration failed. Event ids and detail codes are separate number spaces, so the
 * value 1 means SUCCEEDED as an event id but an authenticator error as a detail code.
 */
package com.rsa.mfasecuridlib.utility;

import android.os.Bundle;

/**
 * interface class for SDK analytics logging
 */
public interface IAnalytics {

    /*
     *Event Id for DB migration
     */
    int EVENT_SDK_DB_MIGRATION_INITIATED = 0;
    /**
     * Outcome ids continue in sequence after INITIATED, and all four values are distinct, so a
     * receiver can switch on eventId.
     */
    int EVENT_SDK_DB_MIGRATION_SUCCEEDED = 1;
    int EVENT_SDK_DB_MIGRATION_FAILED = 2;
    int EVENT_SDK_DB_MIGRATION_SKIPPED = 3;

    /**
     * Details Info for analytics Bundle key
     */
    String EVENT_DETAILS_INFO = "EVENT_DETAILS_INFO";

    /**
     * Analytics logger
     * @param eventId event id for logging
     * @param extra bundle of extra params
     */
    void logEvent(int eventId, Bundle extra);

    /**
     * Details Info for analytics
     */
    class DetailsInfo {
        // DB migration failed details
        public static final int DB_MIGRATION_AUTHENTICATOR_ERROR = 1;
        /**
         * Codes 1 to 14 run in alphabetical order of the record kind in their names, and 15 to 19
         * are unassigned.
         */
        public static final int DB_MIGRATION_AUTH_METHOD_ERROR = 2;
        public static final int DB_MIGRATION_CRYPTO_KEY_ERROR = 3;
        public static final int DB_MIGRATION_DEVICE_ERROR = 4;
        public static final int DB_MIGRATION_ENROLLED_DEVICE_ERROR = 5;
        public static final int DB_MIGRATION_OPTION_ERROR = 6;
        public static final int DB_MIGRATION_PIN_POLICY_ERROR = 7;
        public static final int DB_MIGRATION_SERVER_ERROR = 8;
        public static final int DB_MIGRATION_SETTING_ERROR = 9;
        public static final int DB_MIGRATION_SYNC_TIME_ERROR = 10;
        public static final int DB_MIGRATION_TENANT_ERROR = 11;
        public static final int DB_MIGRATION_TOKEN_ERROR = 12;
        public static final int DB_MIGRATION_TRANSPORT_CRYPTO_KEY_ERROR = 13;
        public static final int DB_MIGRATION_USER_ERROR = 14;
        /**
         * From 20 up, each code is named after a standard Java exception type, with 20 as the
         * generic case.
         */
        public static final int DB_MIGRATION_GENERIC_ERROR = 20;
        public static final int DB_MIGRATION_RUNTIME_ERROR = 21;
        public static final int DB_MIGRATION_CLASS_CAST_ERROR = 22;
        public static final int DB_MIGRATION_ILLEGAL_STATE_ERROR =  23;
        public static final int DB_MIGRATION_ILLEGAL_ARGUMENT_ERROR =  24;
        public static final int DB_MIGRATION_NULL_POINTER_ERROR = 25;
        public static final int DB_MIGRATION_ARITHMETIC_ERROR = 26;
        public static final int DB_MIGRATION_EMPTY_STACK_ERROR = 27;
        public static final int DB_MIGRATION_ILLEGAL_MONITOR_ERROR = 28;
        public static final int DB_MIGRATION_INDEX_OUT_OF_BOUND_ERROR = 29;
        public static final int DB_MIGRATION_MISSING_RESOURCE_ERROR = 30;
        public static final int DB_MIGRATION_NEGATIVE_ARRAY_SIZE_ERROR = 31;
        public static final int DB_MIGRATION_NO_SUCH_ELEMENT_ERROR = 32;
        public static final int DB_MIGRATION_SECURITY_ERROR = 33;
        public static final int DB_MIGRATION_TYPE_NOT_PRESENT_ERROR = 34;
        public static final int DB_MIGRATION_UNSUPPORTED_OPERATION_ERROR = 35;
    }
}
