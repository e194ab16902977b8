// Stand-in for ExoPlayer r2.2's DataSpec: what to load, with an optional POST body.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;
    public final byte[] postBody;

    public DataSpec(Uri uri) {
        this(uri, null);
    }

    public DataSpec(Uri uri, byte[] postBody) {
        this.uri = uri;
        this.postBody = postBody;
    }
}
