/*
 * Turns a millisecond count given as text into a clock-style duration, always with US digits; a
 * non-numeric text makes parseLong throw.
 */
package unnamed;

import java.util.Locale;

/**
 * Formats play times for the player's seek overlay.
 */
public class TimeFormatter {

    /**
     * A millisecond count given as text, as "m:ss" under an hour and "h:mm:ss" from an hour:
     * "65000" gives "1:05", "3725000" gives "1:02:05". A negative count gives "0:00".
     */
    public static String format(String millisText) {
        // Integer division drops the partial second, so "1999" gives 1 second and shows "0:01".
        long seconds = Math.max(0, Long.parseLong(millisText)) / 1000;
        long hours = seconds / 3600;
        // The remainder below an hour, in whole minutes: 3725 seconds leave 125, which gives 2
        // minutes.
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
