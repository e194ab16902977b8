// Stand-in for ExoPlayer r2.2's TrackSelector: selects tracks, and tells the player to select again.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {

    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    /** Stand-in: one selection (or null) per renderer, renderers given by their track types. */
    public abstract TrackSelectionArray selectTracks(int[] rendererTypes, TrackGroupArray groups);

    protected final void invalidate() {
        if (listener != null) {
            listener.onTrackSelectionsInvalidated();
        }
    }
}
