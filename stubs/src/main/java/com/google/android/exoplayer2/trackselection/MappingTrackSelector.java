// Stand-in for ExoPlayer r2.2's MappingTrackSelector: maps groups to the video or audio renderer by
// their MIME type, with disabled renderers and selection overrides.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MappingTrackSelector extends TrackSelector {

    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }

        public boolean containsTrack(int track) {
            for (int t : tracks) {
                if (t == track) {
                    return true;
                }
            }
            return false;
        }
    }

    public static final class MappedTrackInfo {
        private static final int ADAPTIVE_SEAMLESS = 16;

        public final int length;
        private final int[] rendererTypes;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] trackGroups) {
            this.rendererTypes = rendererTypes;
            this.trackGroups = trackGroups;
            length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }

        /** Video groups of several tracks adapt; nothing else does. */
        public int getAdaptiveSupport(int rendererIndex, int groupIndex,
                boolean includeCapabilitiesExceededTracks) {
            // The result is fixed by renderer type and group size in this stub and
            // includeCapabilitiesExceededTracks is ignored, where the library asks the renderer's
            // capabilities.
            return rendererTypes[rendererIndex] == C.TRACK_TYPE_VIDEO
                    && trackGroups[rendererIndex].get(groupIndex).length > 1 ? ADAPTIVE_SEAMLESS : 0;
        }
    }

    private final Set<Integer> disabledRenderers = new HashSet<>();
    // Keyed by renderer index and that renderer's track groups.
    private final Map<List<Object>, SelectionOverride> overrides = new HashMap<>();
    private volatile MappedTrackInfo currentMappedTrackInfo;

    public final synchronized void setRendererDisabled(int rendererIndex, boolean disabled) {
        if (disabled ? disabledRenderers.add(rendererIndex) : disabledRenderers.remove(rendererIndex)) {
            invalidate();
        }
    }

    public final synchronized boolean getRendererDisabled(int rendererIndex) {
        return disabledRenderers.contains(rendererIndex);
    }

    public final synchronized void setSelectionOverride(int rendererIndex, TrackGroupArray groups,
            SelectionOverride override) {
        overrides.put(Arrays.asList(rendererIndex, groups), override);
        invalidate();
    }

    public final synchronized SelectionOverride getSelectionOverride(int rendererIndex,
            TrackGroupArray groups) {
        return overrides.get(Arrays.asList(rendererIndex, groups));
    }

    public final synchronized void clearSelectionOverrides() {
        overrides.clear();
        invalidate();
    }

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    @Override
    public final synchronized TrackSelectionArray selectTracks(int[] rendererTypes,
            TrackGroupArray groups) {
        TrackGroupArray[] mapped = new TrackGroupArray[rendererTypes.length];
        TrackSelection[] selections = new TrackSelection[rendererTypes.length];
        for (int r = 0; r < rendererTypes.length; r++) {
            // Any non-video renderer type takes the audio groups, and only a group's first format
            // decides, so a group can reach several renderers or none; the library maps each group
            // to the one renderer whose capabilities support it best.
            String mimeTypePrefix = rendererTypes[r] == C.TRACK_TYPE_VIDEO ? "video/" : "audio/";
            List<TrackGroup> rendererGroups = new ArrayList<>();
            for (int g = 0; g < groups.length; g++) {
                if (String.valueOf(groups.get(g).getFormat(0).sampleMimeType).startsWith(mimeTypePrefix)) {
                    rendererGroups.add(groups.get(g));
                }
            }
            mapped[r] = new TrackGroupArray(rendererGroups.toArray(new TrackGroup[0]));
            SelectionOverride override = getSelectionOverride(r, mapped[r]);
            if (!disabledRenderers.contains(r) && mapped[r].length > 0) {
                selections[r] = override == null ? selectTrack(rendererTypes[r], mapped[r])
                        : override.factory.createTrackSelection(mapped[r].get(override.groupIndex), override.tracks);
            }
        }
        currentMappedTrackInfo = new MappedTrackInfo(rendererTypes, mapped);
        return new TrackSelectionArray(selections);
    }

    /** The selection for a renderer without an override. */
    protected abstract TrackSelection selectTrack(int rendererType, TrackGroupArray groups);
}
