// Stand-in for ExoPlayer r2.2's FixedTrackSelection: one track.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

public final class FixedTrackSelection implements TrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        @Override
        public FixedTrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            // Extra tracks are ignored here; the library's factory requires exactly one track.
            return new FixedTrackSelection(group, tracks[0]);
        }
    }

    private final TrackGroup group;
    private final int track;

    public FixedTrackSelection(TrackGroup group, int track) {
        this.group = group;
        this.track = track;
    }

    @Override
    public TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public Format getSelectedFormat() {
        return group.getFormat(track);
    }
}
