/*
 * Turns a date string from a feed or a track resource into a Date. It tries a fixed list of
 * US-locale patterns in order and takes the first one that reads the whole trimmed text. Nothing
 * is shared between calls: each pattern gets a fresh SimpleDateFormat.
 */
package teldedor.radiovietnam;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds and the track resources carry: RFC 822 dates with or without the
 * weekday and the seconds, ISO 8601 date-times, plain dates and bare years.
 */
public final class DateParser {

    /** Tried in this order; a pattern counts only when it reads the whole text. */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm zzz",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss zzz",
        "d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm zzz",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy"
    };

    private DateParser() {
    }

    /**
     * @return the date the text names, or null for null, empty or unreadable text
     */
    public static Date parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format;
            try {
                // A new format for each pattern and each call, so no SimpleDateFormat is shared
                // between threads; Locale.US makes month and weekday names read as English.
                format = new SimpleDateFormat(pattern, Locale.US);
            } catch (IllegalArgumentException e) {
                // Older platforms do not know the ISO zone letter X.
                continue;
            }
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // Parsing with a ParsePosition stops at the first character it cannot read, so the
            // index check rejects a partial match: "2020" with "yyyy-MM-dd" fails, and the loop
            // reaches "yyyy", which reads it whole.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
