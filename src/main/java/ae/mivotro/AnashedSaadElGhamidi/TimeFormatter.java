/*
 * Formats play times and download progress for display. Times are built in a fixed locale so
 * digits and separators stay ASCII. Progress texts take their size units from the platform
 * formatter, and scaleBytes gives the int units used by progress bars.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download progress.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour up; a negative time reads "0:00". */
    public static String formatTime(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Example: 3723000 ms gives 3723 s, so 1 hour, (62 % 60) = 2 minutes and 3 seconds,
        // formatted as "1:02:03"; 65000 ms gives "1:05".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        // Minutes wrap at 60 only because hours are printed separately; below an hour they are the
        // full count.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public static String formatDuration(int seconds) {
        // Converts seconds to ms and formats them with formatTime.
        return formatTime(seconds * 1000);
    }

    /** fmt takes the bytes done and the total, each as a short size text. */
    public static String formatProgress(Context context, long done, long total, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** fmt takes the bytes done as a short size text. */
    public static String formatProgress(Context context, long done, String fmt) {
        return String.format(fmt, Formatter.formatShortFileSize(context, done));
    }

    /** Bytes as KB, the unit of the download progress bars (max and progress alike). */
    public static int scaleBytes(long bytes) {
        // Integer division truncates: 1536 bytes gives 1, and anything under 1024 gives 0.
        return (int) (bytes / 1024);
    }
}
