// Stand-in for the okhttputils library (com.zhy:okhttputils), written from the app's calls.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Outcome of a request, delivered on the main thread: onResponse with the parsed 2xx reply, or
 * onError (network failure, cancel, non-2xx status, or a parse failure).
 */
public abstract class Callback<T> {

    /** Turns the reply into T; runs on okhttp's thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
