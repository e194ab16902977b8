// Stand-in for ExoPlayer r2.2's SimpleExoPlayer: loads its source on a thread of its own, selects
// tracks and keeps the state and clock; decodes and renders nothing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * Reports only two renderers, video then audio, and renders nothing, unlike ExoPlayer's
 * SimpleExoPlayer, which also builds text and metadata renderers. Playback here is driven by the
 * wall clock and a timer rather than by decoded media. A load runs on a thread of its own and can
 * end in readiness, in an ended state or in an error.
 */
public class SimpleExoPlayer implements ExoPlayer {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO};

    private final Handler handler;
    private final TrackSelector trackSelector;
    private final DrmSessionManager drmSessionManager;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endRunnable = () -> setState(STATE_ENDED);
    private VideoListener videoListener;
    private AudioRendererEventListener audioDebugListener;
    private VideoRendererEventListener videoDebugListener;

    private MediaSource source;
    private Thread loader;
    // Bumped by every prepare and by release, so that posts of an older load are dropped.
    private int generation;
    private boolean released;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long anchorRealtimeMs;
    private TrackGroupArray trackGroups;
    private Format videoFormat;
    private Format audioFormat;

    SimpleExoPlayer(TrackSelector trackSelector, DrmSessionManager drmSessionManager) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.trackSelector = trackSelector;
        this.drmSessionManager = drmSessionManager;
        trackSelector.init(() -> {
            if (trackGroups != null && !released) {
                selectTracks();
            }
        });
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListener = listener;
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListener = listener;
    }

    public void setMetadataOutput(MetadataRenderer.Output output) {
        // No metadata is read.
    }

    public void setVideoSurface(Surface surface) {
        // Nothing is rendered.
    }

    public void setVolume(float volume) {
        // Nothing is played out.
    }

    public Format getVideoFormat() {
        return videoFormat;
    }

    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    public void prepare(final MediaSource mediaSource) {
        stopLoading();
        final int gen = ++generation;
        durationMs = C.TIME_UNSET;
        trackGroups = null;
        videoFormat = null;
        audioFormat = null;
        setState(STATE_BUFFERING);
        positionMs = 0;
        source = mediaSource;
        notifyListeners(l -> l.onLoadingChanged(true));
        loader = new Thread(() -> load(gen, mediaSource), "StandInPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    // On the loading thread: the DRM keys first, then the source.
    private void load(final int gen, MediaSource mediaSource) {
        ExoPlaybackException error = null;
        try {
            if (drmSessionManager != null) {
                drmSessionManager.acquireSession();
            }
        } catch (Exception e) {
            error = ExoPlaybackException.createForRenderer(e);
        }
        try {
            if (error == null) {
                mediaSource.prepareSource(listener(gen));
            }
        } catch (IOException e) {
            error = ExoPlaybackException.createForSource(e);
        } catch (RuntimeException e) {
            error = ExoPlaybackException.createForUnexpected(e);
        }
        final ExoPlaybackException failure = error;
        post(gen, () -> {
            for (EventListener l : listeners) {
                l.onLoadingChanged(false);
            }
            if (failure != null) {
                // Stops quietly: the error is what the listeners hear.
                advanceClock();
                state = STATE_IDLE;
                handler.removeCallbacks(endRunnable);
                for (EventListener l : listeners) {
                    l.onPlayerError(failure);
                }
            }
        });
    }

    // The source's reports, posted to this player while the load is current.
    private MediaSource.Listener listener(final int gen) {
        return new MediaSource.Listener() {
            @Override
            public TrackSelectionArray onTracks(TrackGroupArray groups) {
                post(gen, () -> {
                    trackGroups = groups;
                    selectTracks();
                });
                return trackSelector.selectTracks(RENDERER_TYPES, groups);
            }

            @Override
            public void onPrepared(long duration) {
                // Readiness comes here with a duration only, and onTimelineChanged is never
                // called, whereas ExoPlayer calls it once a prepared source's timeline arrives.
                post(gen, () -> {
                    durationMs = duration;
                    setState(STATE_READY);
                });
            }

            @Override
            public void onInputEnded() {
                post(gen, () -> {
                    if (durationMs == C.TIME_UNSET && state == STATE_READY) {
                        setState(STATE_ENDED);
                    }
                });
            }
        };
    }

    private void selectTracks() {
        final TrackGroupArray groups = trackGroups;
        final TrackSelectionArray selections = trackSelector.selectTracks(RENDERER_TYPES, groups);
        final Format video = selectedFormat(selections.get(0));
        final Format audio = selectedFormat(selections.get(1));
        final boolean videoChanged = video != null && video != videoFormat;
        final boolean audioChanged = audio != null && audio != audioFormat;
        videoFormat = video;
        audioFormat = audio;
        post(generation, () -> {
            if (videoChanged && videoDebugListener != null) {
                videoDebugListener.onVideoInputFormatChanged(video);
            }
            if (videoChanged && videoListener != null && video.width != Format.NO_VALUE) {
                videoListener.onVideoSizeChanged(video.width, video.height, 0, 1f);
            }
            if (audioChanged && audioDebugListener != null) {
                audioDebugListener.onAudioInputFormatChanged(audio);
            }
            for (EventListener l : listeners) {
                l.onTracksChanged(groups, selections);
            }
        });
    }

    private static Format selectedFormat(TrackSelection selection) {
        return selection == null ? null : selection.getSelectedFormat();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            advanceClock();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            // Heard at once, on the calling thread: a post could land after a failure already posted.
            if (!released) {
                for (EventListener l : listeners) {
                    l.onPlayerStateChanged(playWhenReady, state);
                }
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        // A seek here never buffers: it keeps the state, or goes straight from ended to ready,
        // whereas ExoPlayer goes back to buffering after a seek until data is loaded.
        if (state == STATE_ENDED && durationMs != C.TIME_UNSET && this.positionMs < durationMs) {
            setState(STATE_READY);
        }
        scheduleEnd();
        notifyListeners(EventListener::onPositionDiscontinuity);
    }

    public void release() {
        stopLoading();
        released = true;
        generation++;
        handler.removeCallbacksAndMessages(null);
        advanceClock();
        state = STATE_IDLE;
    }

    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        // The position is wall-clock time since the last anchor, where ExoPlayer takes it from its
        // renderers' media clock.
        long position = positionMs + (isPlaying() ? SystemClock.elapsedRealtime() - anchorRealtimeMs : 0);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /** A known duration means the whole playlist is loaded; else it is loaded up to where it plays. */
    public long getBufferedPosition() {
        return durationMs != C.TIME_UNSET ? durationMs : getCurrentPosition();
    }

    private boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    private void stopLoading() {
        if (source != null) {
            source.releaseSource();
            loader.interrupt();
            source = null;
        }
    }

    // Fixes the position reached so far, before the state or playWhenReady changes.
    private void advanceClock() {
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        advanceClock();
        state = newState;
        scheduleEnd();
        notifyState();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        if (isPlaying() && durationMs != C.TIME_UNSET) {
            // The end comes from a timer set to the remaining duration, where ExoPlayer ends when
            // its renderers reach the end of the stream.
            handler.postDelayed(endRunnable, durationMs - positionMs);
        }
    }

    private void notifyState() {
        final boolean pwr = playWhenReady;
        final int s = state;
        notifyListeners(l -> l.onPlayerStateChanged(pwr, s));
    }

    private void notifyListeners(Consumer<EventListener> event) {
        post(generation, () -> {
            for (EventListener l : listeners) {
                event.accept(l);
            }
        });
    }

    // Listener calls, but for setPlayWhenReady's, go through the handler of the player's looper.
    private void post(final int gen, final Runnable runnable) {
        handler.post(() -> {
            if (gen == generation && !released) {
                runnable.run();
            }
        });
    }
}
