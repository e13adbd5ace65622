package util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the app's own version name.
 */
public class AppVersionUtil {

    /**
     * @return the versionName of this package, or "" if it cannot be read
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
