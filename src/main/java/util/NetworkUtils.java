package util;

import android.content.Context;

/**
 * The language test behind the login mode and the Accept-Language header: true when the system
 * language is Chinese. The family builds use e-mail login and Accept-Language "1" only when it is false.
 */
public class NetworkUtils {

    public static boolean isChineseLanguage(Context context) {
        return "zh".equalsIgnoreCase(context.getResources().getConfiguration().locale.getLanguage());
    }
}
