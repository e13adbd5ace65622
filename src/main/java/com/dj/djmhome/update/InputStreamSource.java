package com.dj.djmhome.update;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a firmware file: a path on the device, or else an asset of that name.
 */
public class InputStreamSource {

    public InputStream getStream(Context context, String url) throws IOException {
        if (url.startsWith("/")) {
            return new FileInputStream(url);
        }
        return context.getAssets().open(url);
    }
}
