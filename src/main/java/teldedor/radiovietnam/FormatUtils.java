/*
 * Static formatting helpers for the screens: durations, byte sizes filled into format strings, and
 * a KiB scale for progress bars.
 */
package teldedor.radiovietnam;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Turns times and byte counts into the text and numbers the screens show.
 */
final class FormatUtils {
    private FormatUtils() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour up: 65000 gives "1:05". */
    static String formatTime(int milliseconds) {
        return formatSeconds(milliseconds / 1000);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour up: 3723 gives "1:02:03". */
    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // Minutes within the hour: 3723 / 60 is 62, and 62 % 60 is 2.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** The format filled with both sizes, for example "Downloading 1.5 MB of 3.0 MB". */
    static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        // formatFileSize chooses the unit and uses the device's locale; format must hold two %s,
        // one for each size.
        return String.format(format, Formatter.formatFileSize(context, progressBytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /** The format filled with the size, for example "Downloading 1.5 MB". */
    static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Bytes as a ProgressBar value, in KiB so large files do not overflow an int. */
    static int bytesToProgress(long bytes) {
        // Truncates, so 1500 bytes give 1; an int counted in KiB reaches about 2 TiB.
        return (int) (bytes / 1024);
    }
}
