// Stand-in for ExoPlayer r2.2's AdaptiveMediaSourceEventListener: the load error the stand-in reports.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * Only onLoadError here; the library interface declares other load callbacks too.
 */
public interface AdaptiveMediaSourceEventListener {

    void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
            IOException error, boolean wasCanceled);
}
