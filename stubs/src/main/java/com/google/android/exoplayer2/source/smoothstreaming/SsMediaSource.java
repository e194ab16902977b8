// Stand-in for ExoPlayer r2.2's SsMediaSource: loads the manifest; plays no fragments.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.UriMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class SsMediaSource extends UriMediaSource {

    public SsMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
            DefaultSsChunkSource.Factory chunkSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, manifestDataSourceFactory, eventHandler, eventListener);
    }

    @Override
    protected void load(Listener listener) throws IOException {
        // Gives no tracks or duration, where the library parses the manifest into its streams and
        // tracks.
        loadManifest(listener, "SmoothStreamingMedia");
    }
}
