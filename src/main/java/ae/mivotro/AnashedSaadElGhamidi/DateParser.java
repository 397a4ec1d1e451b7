/*
 * Turns feed date text into a Date by trying fixed RFC 822 and ISO 8601 patterns in order and
 * taking the first one that consumes the whole trimmed text.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feed items: RFC 822 (RSS pubDate) or ISO 8601.
 */
public final class DateParser {

    /**
     * Order matters, because the first full match wins. Numeric zones (Z) come before zone names
     * (zzz), and forms with seconds come before the ones without.
     */
    private static final String[] PATTERNS = {
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEE, dd MMM yyyy HH:mm Z",
        "EEE, dd MMM yyyy HH:mm zzz",
        "dd MMM yyyy HH:mm:ss Z",
        "dd MMM yyyy HH:mm:ss zzz",
        "dd MMM yyyy HH:mm Z",
        "dd MMM yyyy HH:mm zzz",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when the text fits none of the formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format for each pattern and call, so no SimpleDateFormat state is shared
            // between threads. Locale.US makes day and month names parse in English on any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // parse(String, ParsePosition) stops at the first character it can't use. Without the
            // length check, yyyy-MM-dd would accept just the date part of a full ISO timestamp and
            // drop the time.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
