// Stand-in for ExoPlayer r2.2's TrackGroupArray.
package com.google.android.exoplayer2.source;

import java.util.Arrays;

public final class TrackGroupArray {

    public final int length;
    private final TrackGroup[] trackGroups;

    public TrackGroupArray(TrackGroup... trackGroups) {
        this.trackGroups = trackGroups;
        length = trackGroups.length;
    }

    public TrackGroup get(int index) {
        return trackGroups[index];
    }

    @Override
    public boolean equals(Object obj) {
        // Groups compare by identity here, since this TrackGroup has no equals, unlike the
        // library's, which compares formats.
        return obj instanceof TrackGroupArray
                && Arrays.equals(trackGroups, ((TrackGroupArray) obj).trackGroups);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(trackGroups);
    }
}
