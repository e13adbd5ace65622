package util;

import java.util.Locale;

/**
 * Formats a number of seconds as "mm:ss" (minutes are not wrapped into hours, e.g. 5400 -> "90:00").
 */
public class TimeFormatter {

    public static String format(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
