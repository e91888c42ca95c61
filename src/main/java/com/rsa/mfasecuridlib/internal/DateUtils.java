/*
 * Returns the current instant from a Calendar set to the UTC time zone.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static Date getUtcDate() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }
}
