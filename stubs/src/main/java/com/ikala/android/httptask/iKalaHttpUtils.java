// Stand-in for the maker's utility library: the shared OkHttp client and its disk cache.
package com.ikala.android.httptask;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class iKalaHttpUtils {

    private static OkHttpClient okHttpClient;

    public static long getAvailableSpace(File dir) {
        return dir == null ? 0 : dir.getUsableSpace();
    }

    public static OkHttpClient.Builder initCache(OkHttpClient.Builder builder, File cacheDir, long maxSize) {
        return builder.cache(new Cache(cacheDir, maxSize));
    }

    public static synchronized void initOkHttpClient(OkHttpClient.Builder builder) {
        okHttpClient = builder.build();
    }

    /** The client set by initOkHttpClient, or a plain one before that. */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }
}
