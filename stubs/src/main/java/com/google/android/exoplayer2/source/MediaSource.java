// Stand-in for ExoPlayer r2.2's MediaSource: loaded by the player on its loading thread.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;

public interface MediaSource {

    /** Stand-in: what a source tells the player while it loads, on the loading thread. */
    interface Listener {
        /** The tracks are known; returns the selections made for them. */
        TrackSelectionArray onTracks(TrackGroupArray groups);

        /** The source can play; durationMs may be C.TIME_UNSET. */
        void onPrepared(long durationMs);

        /** The whole input has been read. */
        void onInputEnded();
    }

    /** Loads the source; returns once it is loaded (or its input read to the end). */
    void prepareSource(Listener listener) throws IOException;

    /** Stops loading; may be called from another thread. */
    void releaseSource();
}
