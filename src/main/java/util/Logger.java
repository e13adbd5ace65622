package util;

import android.util.Log;

/**
 * Log wrapper used across the app.
 */
public class Logger {

    private static final String TAG = "DJM";

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
