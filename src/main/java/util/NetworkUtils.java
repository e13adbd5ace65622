package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connectivity check, and the language test behind the login mode and the Accept-Language
 * header.
 */
public class NetworkUtils {

    /**
     * @return true when the system language is Chinese. The family builds use e-mail login and
     * Accept-Language "1" only when it is false.
     */
    public static boolean isChineseLanguage(Context context) {
        return "zh".equalsIgnoreCase(context.getResources().getConfiguration().locale.getLanguage());
    }

    /**
     * @return true when there is an active, connected network
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
