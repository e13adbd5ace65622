// Stand-in for the okhttputils library (com.zhy:okhttputils), written from the app's calls.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Entry point of the okhttputils stand-in: request builders over one shared okhttp3 client,
 * callbacks delivered on the main thread, a non-2xx reply delivered to onError.
 * <p>
 * One setting: when the system property {@code djm.server} holds a base URL (e.g.
 * "http://127.0.0.1:8089"), every request goes to that server, keeping the path and query of the
 * URL the app names; unset, requests go where the app names them.
 */
public class OkHttpUtils {

    /** System property naming the server that all requests are sent to. */
    public static final String SERVER_PROPERTY = "djm.server";

    private static volatile OkHttpUtils instance;

    private final OkHttpClient okHttpClient;
    private final Handler mainHandler;

    private OkHttpUtils() {
        okHttpClient = new OkHttpClient();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static OkHttpUtils getInstance() {
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils();
                }
            }
        }
        return instance;
    }

    /** The shared client; its dispatcher holds every pending call (for cancelling them). */
    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /** A form POST (application/x-www-form-urlencoded). */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** A POST whose body is a string of a given media type. */
    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    /** The URL a request really goes to: the djm.server host when that property is set. */
    public static HttpUrl resolveUrl(String url) {
        HttpUrl named = HttpUrl.get(url);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return named;
        }
        HttpUrl base = HttpUrl.get(server);
        return named.newBuilder()
                .scheme(base.scheme())
                .host(base.host())
                .port(base.port())
                .build();
    }

    /** Runs the call on okhttp's dispatcher and hands the outcome to the callback on the main thread. */
    public void execute(final RequestCall requestCall, final Callback callback, final int id) {
        requestCall.getCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailResultCallback(call, e, callback, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        sendFailResultCallback(call, new IOException("Canceled!"), callback, id);
                        return;
                    }
                    if (!response.isSuccessful()) {
                        sendFailResultCallback(call, new IOException("request failed , reponse's code is : " + response.code()), callback, id);
                        return;
                    }
                    Object o = callback.parseNetworkResponse(response, id);
                    sendSuccessResultCallback(o, callback, id);
                } catch (Exception e) {
                    sendFailResultCallback(call, e, callback, id);
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    private void sendFailResultCallback(final Call call, final Exception e, final Callback callback, final int id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void sendSuccessResultCallback(final Object object, final Callback callback, final int id) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(object, id);
            }
        });
    }

    /** Builds the okhttp3 request for a URL named by the app, with its headers. */
    public static Request.Builder newRequestBuilder(String url, java.util.Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(resolveUrl(url));
        for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        return builder;
    }
}
