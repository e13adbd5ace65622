// Stand-in for the okhttputils library (com.zhy:okhttputils), written from the app's calls.
package com.zhy.http.okhttp.callback;

import okhttp3.Response;

/**
 * A callback that gets the reply body as text.
 */
public abstract class StringCallback extends Callback<String> {
    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        return response.body().string();
    }
}
