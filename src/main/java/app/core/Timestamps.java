/*
 * Formats and parses millisecond UTC timestamps with a fresh strict SimpleDateFormat on every
 * call; parseMillis accepts the exact form that now produces.
 */
package app.core;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * UTC timestamps in the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
 */
public abstract class Timestamps {

    // A new formatter per call, because SimpleDateFormat is not thread-safe.
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Lenient parsing would roll an impossible day over into the next month instead of
        // failing.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String now() {
        return format().format(new Date(System.currentTimeMillis()));
    }

    /**
     * Returns null unless the whole string is a valid timestamp; an impossible date such as
     * 2023-02-30 is rejected.
     */
    public static Long parseMillis(String value) {
        if (value == null) {
            return null;
        }
        try {
            ParsePosition position = new ParsePosition(0);
            Date date = format().parse(value, position);
            // parse with a ParsePosition returns null instead of throwing on bad input. A full
            // timestamp is 24 characters, so any trailing text leaves the index short of the
            // length.
            if (date == null || position.getIndex() != value.length()) {
                return null;
            }
            return date.getTime();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
