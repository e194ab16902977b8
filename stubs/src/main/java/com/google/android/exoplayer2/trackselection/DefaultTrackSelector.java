// Stand-in for ExoPlayer r2.2's DefaultTrackSelector: adaptive video over the first video group,
// otherwise the first track of the first group.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

public class DefaultTrackSelector extends MappingTrackSelector {

    private final TrackSelection.Factory adaptiveVideoTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
        this.adaptiveVideoTrackSelectionFactory = adaptiveVideoTrackSelectionFactory;
    }

    @Override
    protected TrackSelection selectTrack(int rendererType, TrackGroupArray groups) {
        // Only the first group is considered and no parameters or renderer capabilities are
        // checked, unlike the library, which weighs every group.
        TrackGroup group = groups.get(0);
        if (rendererType == C.TRACK_TYPE_VIDEO && group.length > 1
                && adaptiveVideoTrackSelectionFactory != null) {
            int[] tracks = new int[group.length];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = i;
            }
            return adaptiveVideoTrackSelectionFactory.createTrackSelection(group, tracks);
        }
        return new FixedTrackSelection(group, 0);
    }
}
