package util;

/**
 * Guards against double taps: a click within a second of the last accepted one is a fast click.
 */
public class ClickGuard {

    private static final long MIN_INTERVAL_MS = 1000;

    private static long lastClickTime;

    /**
     * @return true when this click follows the last accepted one too closely and must be ignored
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < MIN_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
