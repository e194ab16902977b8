// Stand-in for ExoPlayer r2.2's AdaptiveVideoTrackSelection: measures no bandwidth, so it stays,
// deterministically, on the first of its tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveVideoTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        public Factory(BandwidthMeter bandwidthMeter) {
        }

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new FixedTrackSelection(group, tracks[0]);
        }
    }

    private AdaptiveVideoTrackSelection() {
    }
}
