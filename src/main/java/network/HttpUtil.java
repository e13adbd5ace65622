package network;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;

import okhttp3.MediaType;

/**
 * Short forms of the app's POST requests over OkHttpUtils (20 s timeouts, as the verification
 * request of BaseDjmActivity).
 */
public class HttpUtil {

    private static final long TIMEOUT = 20000L;

    /** POSTs a JSON body. */
    public static void postJson(String url, String json, StringCallback callback) {
        OkHttpUtils.postString()
                .url(url)
                .mediaType(MediaType.parse("application/json;charset=utf-8"))
                .content(json)
                .build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(callback);
    }

    /** POSTs the params as a form. */
    public static void postForm(String url, Map<String, String> params, StringCallback callback) {
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addParams(param.getKey(), param.getValue());
        }
        builder.build()
                .connTimeOut(TIMEOUT)
                .readTimeOut(TIMEOUT)
                .writeTimeOut(TIMEOUT)
                .execute(callback);
    }
}
