package util;

import java.util.Locale;

/**
 * Writes a handle frequency in Hz as the four data bytes of a frame: eight upper-case hex digits, high byte first.
 */
public class FrequencyFormatter {

    public static String format(int hz) {
        return String.format(Locale.US, "%08X", hz);
    }
}
