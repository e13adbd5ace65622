package util;

import com.zhy.http.okhttp.OkHttpUtils;

/**
 * Cancels the app's HTTP requests: every call queued or running on the shared okhttp client.
 */
public class RequestManager {

    public static void cancelAll() {
        OkHttpUtils.getInstance().getOkHttpClient().dispatcher().cancelAll();
    }
}
