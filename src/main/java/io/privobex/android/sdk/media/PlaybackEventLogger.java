/*
 * A single object that can be registered as the listener for the player, the audio and video
 * renderers, metadata output, the DRM session manager and both kinds of media source. Each
 * callback writes one Log line under one tag: failures go out at error level with their throwable,
 * everything else at debug. The only state is the track selector given at construction.
 * onTracksChanged reads it to pair each renderer's mapped tracks with that renderer's current
 * selection.
 */
package io.privobex.android.sdk.media;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

/**
 * Logs the events of the player, its renderers, the DRM session manager and the media sources
 * while Configuration.ENABLE_LOG is on.
 */
final class PlaybackEventLogger implements ExoPlayer.EventListener, AudioRendererEventListener,
        VideoRendererEventListener, MetadataRenderer.Output, DefaultDrmSessionManager.EventListener,
        ExtractorMediaSource.EventListener, AdaptiveMediaSourceEventListener {

    private static final String TAG = "PlaybackEventLogger";

    /**
     * Per-renderer grouping for the track listing comes from this selector's current mapped info,
     * not from the callback's trackGroups argument.
     */
    private final MappingTrackSelector trackSelector;

    PlaybackEventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playbackState is ExoPlayer's raw int state constant, logged unmapped.
        Log.d(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        Log.d(TAG, "timelineChanged");
    }

    @Override
    public void onPositionDiscontinuity() {
        Log.d(TAG, "positionDiscontinuity");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "playerFailed", error);
    }

    /** Lists every mapped track, marking the selected ones with [X]. */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Null until the selector has mapped tracks; in that case a single line is logged.
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        if (info == null) {
            Log.d(TAG, "tracks [none mapped]");
            return;
        }
        // r is the renderer index, and trackSelections is indexed by that same renderer index.
        for (int r = 0; r < info.length; r++) {
            TrackGroupArray groups = info.getTrackGroups(r);
            // Null when this renderer has no selection, and then each of its tracks prints [ ].
            TrackSelection selection = trackSelections.get(r);
            for (int g = 0; g < groups.length; g++) {
                TrackGroup group = groups.get(g);
                for (int t = 0; t < group.length; t++) {
                    Format format = group.getFormat(t);
                    // Compared by reference: a track is marked only if it is the very Format
                    // object the selection reports as current. For example, with renderer 0
                    // holding one group of three formats and the selection on the second, the
                    // lines read track 0 [ ], track 1 [X], track 2 [ ].
                    boolean selected = selection != null && selection.getSelectedFormat() == format;
                    Log.d(TAG, "renderer " + r + " group " + g + " track " + t
                            + (selected ? " [X] " : " [ ] ") + format);
                }
            }
        }
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        Log.d(TAG, "audioFormatChanged " + format);
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        Log.d(TAG, "videoFormatChanged " + format);
    }

    @Override
    public void onDrmKeysLoaded() {
        Log.d(TAG, "drmKeysLoaded");
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        Log.e(TAG, "drmSessionManagerError", e);
    }

    @Override
    public void onLoadError(IOException error) {
        // The extractor-source overload carries no DataSpec, so only the exception is logged.
        Log.e(TAG, "loadError", error);
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
            IOException error, boolean wasCanceled) {
        // Of the many arguments, only the URI of the failed load is logged.
        Log.e(TAG, "loadError " + dataSpec.uri, error);
    }
}
