/*
 * ASN.1 UTCTime value kept as text and converted to and from java.util.Date. parse picks one of
 * four SimpleDateFormat patterns by string length alone: 11 chars (no seconds, literal Z), 13
 * (seconds, literal Z), 15 (no seconds, numeric offset such as +0130) and 17 (seconds and offset).
 * format always produces the 13-character UTC form. Equality and hashing both go through the
 * parsed instant.
 */
package com.rsa.sslj.handshake;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public final class UtcTime extends TimeValue {

    // 1950-01-01T00:00:00Z: two-digit years are read as 1950..2049
    private static final Date CUTOFF_DATE = new Date(-631152000000L);
    private static final String FORMAT_NO_SECONDS = "yyMMddHHmm";
    private static final String SECONDS_PATTERN = "ss";
    private static final String ZONE_MARK = "Z";
    private static final int ZONE_LENGTH = ZONE_MARK.length();
    private static final String ZULU_LITERAL = "'" + ZONE_MARK + "'";

    private static final int BASE_LENGTH = FORMAT_NO_SECONDS.length();
    private static final int SECONDS_LENGTH = SECONDS_PATTERN.length();

    private static final String INVALID_FORMAT_MESSAGE = "Invalid UTCTime string: ";

    private static final String FORMAT_NO_SECONDS_ZULU = FORMAT_NO_SECONDS + ZULU_LITERAL;
    private static final String FORMAT_WITH_SECONDS_ZULU = FORMAT_NO_SECONDS + SECONDS_PATTERN + ZULU_LITERAL;

    private static final int LENGTH_NO_SECONDS_ZULU = BASE_LENGTH + ZONE_LENGTH;
    private static final int LENGTH_WITH_SECONDS_ZULU = BASE_LENGTH + SECONDS_LENGTH + ZONE_LENGTH;

    private static final String FORMAT_NO_SECONDS_OFFSET = FORMAT_NO_SECONDS + "Z";
    private static final String FORMAT_WITH_SECONDS_OFFSET = FORMAT_NO_SECONDS + "ss" + "Z";

    /**
     * The unquoted Z pattern letter reads an RFC 822 offset of five characters, hence BASE_LENGTH
     * + 5.
     */
    private static final int LENGTH_NO_SECONDS_OFFSET = BASE_LENGTH + 5;
    private static final int LENGTH_WITH_SECONDS_OFFSET = BASE_LENGTH + SECONDS_LENGTH + 5;

    private static final SimpleTimeZone UTC_ZONE = new SimpleTimeZone(0, "UTC");

    public UtcTime(String text) {
        super(UtcTimeType.INSTANCE, text);
    }

    public UtcTime(Date d) {
        super(UtcTimeType.INSTANCE, format(d));
    }

    public UtcTime(byte[] bytes) {
        super(UtcTimeType.INSTANCE, bytes);
    }

    public UtcTime(UtcTimeType t, String text) {
        super(t, text);
    }

    public UtcTime(UtcTimeType t, Date d) {
        super(t, format(d));
    }

    UtcTime(UtcTimeType t, byte[] bytes) {
        super(t, bytes);
    }

    static String format(Date d) {
        // Creates a new formatter on each call because SimpleDateFormat instances are not
        // thread-safe. For example, Date 0 formats as "700101000000Z".
        SimpleDateFormat parser = new SimpleDateFormat(FORMAT_WITH_SECONDS_ZULU);
        parser.setTimeZone(UTC_ZONE);
        return parser.format(d);
    }

    static Date parse(String s) {
        SimpleDateFormat parser = null;

        int length = s.length();

        if (length == LENGTH_NO_SECONDS_ZULU) {
            parser = new SimpleDateFormat(FORMAT_NO_SECONDS_ZULU);
            // Only the literal-Z forms need an explicit UTC zone; the offset forms take their zone
            // from the text.
            parser.setTimeZone(UTC_ZONE);
        } else if (length == LENGTH_WITH_SECONDS_ZULU) {
            parser = new SimpleDateFormat(FORMAT_WITH_SECONDS_ZULU);
            parser.setTimeZone(UTC_ZONE);
        } else if (length == LENGTH_NO_SECONDS_OFFSET) {
            parser = new SimpleDateFormat(FORMAT_NO_SECONDS_OFFSET);
        } else if (length == LENGTH_WITH_SECONDS_OFFSET) {
            parser = new SimpleDateFormat(FORMAT_WITH_SECONDS_OFFSET);
        } else {
            throw new TlsRuntimeException(INVALID_FORMAT_MESSAGE + s);
        }

        // With this start, "491231235959Z" parses to year 2049 and "500101000000Z" to year 1950.
        parser.set2DigitYearStart(CUTOFF_DATE);

        try {
            return parser.parse(s);
        } catch (ParseException e) {
            throw new TlsRuntimeException(INVALID_FORMAT_MESSAGE + s, e);
        }
    }

    @Override
    Asn1Value withType(TaggedType t) {
        // Rewraps the same inherited value under the new tag type.
        return new UtcTime((UtcTimeType) t, value);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != UtcTime.class)
            return false;

        // When the inherited comparison fails, falls back to comparing instants, so "4912312359Z"
        // and "491231235900Z" compare equal. Unparseable text makes this throw
        // TlsRuntimeException.
        if (super.equals(other))
            return true;

        UtcTime otherUtcTime = (UtcTime) other;

        return getDate().equals(otherUtcTime.getDate());
    }

    @Override
    public Date getDate() {
        // Re-parses the toString() text on every call; nothing is cached.
        Date date = parse(this.toString());
        return date;
    }

    @Override
    public int hashCode() {
        // Hashes the parsed instant, which keeps hashCode consistent with the instant comparison
        // in equals.
        return getDate().hashCode();
    }
}
