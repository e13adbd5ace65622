/*
 * Reads and writes string and int values in one private SharedPreferences file, fetched from the
 * application instance on every call rather than held. Each write is committed synchronously, so a
 * value put here can be read back at once, even from a different screen.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dj.djmhome.app.BaseApplication;

/**
 * The app's one key-value store; an absent key reads as "" (or 0 for the int values).
 */
public class SharedPrefs {

    private static final String NAME = "djm_home";

    private static SharedPreferences prefs() {
        return BaseApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key) {
        return prefs().getString(key, "");
    }

    public static void put(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }
}
