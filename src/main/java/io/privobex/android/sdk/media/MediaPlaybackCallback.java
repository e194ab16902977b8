/*
 * Drives one ExoPlayer instance for a media session: it builds the player with optional DRM, picks
 * a media source by content type (DASH, SmoothStreaming, HLS, or a generic extractor that also
 * reads RTMP), and turns player states and errors into PlaybackStateCompat updates. It also
 * handles audio focus and the becoming-noisy broadcast, pausing, ducking or resuming the player as
 * focus changes. Several instances live in service.mVideoPlaybackMap, and custom actions pick one
 * by key and make it the session callback. Every state is published through
 * setPlaybackStateForCallback, so only the current callback's state reaches the session. A new
 * item goes through onPlayFromUri: release the old player, initPlayer, prepare, then prepareMedia
 * for seeking, listeners, surface and play-when-ready.
 */
package io.privobex.android.sdk.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.ModifyHlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.ikala.android.httptask.iKalaHttpUtils;

import io.privobex.android.sdk.base.internal.Configuration;
import io.privobex.android.sdk.media.rtmp.RtmpExtractorsFactory;
import io.privobex.android.sdk.media.datasource.RtmpDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

abstract class MediaPlaybackCallback extends MediaSessionCompat.Callback implements
        AudioManager.OnAudioFocusChangeListener,
        ExoPlayer.EventListener,
        SimpleExoPlayer.VideoListener {

    /**
     * Static, so every instance feeds one estimate; adaptive track selection reads it, and so do
     * the data source factories built with useBandwidthMeter true.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    private final AudioManager audioManager;

    // 0: no focus, 1: focus lost but may duck, 2: focused
    private int audioFocusState = 0;
    /**
     * Set by prepareMedia and by a non-duckable focus loss while playing; applyFocusState starts
     * playback and clears it once focus is 1 or 2.
     */
    private boolean playWhenFocusGained;
    /**
     * Guards both directions so the receiver is registered at most once; unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private volatile boolean receiverRegistered;

    /**
     * Built once in the constructor with the bandwidth meter; used for media segments and chunks,
     * while DASH and SmoothStreaming manifests get a fresh factory without the meter.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Bound to the looper of the thread that builds this object; media source and DRM events are
     * delivered on it.
     */
    private Handler handler = new Handler();

    /**
     * Replaced on every initPlayer; attachSurface and the format commands must use the selector
     * that belongs to the current player.
     */
    private MappingTrackSelector trackSelector;

    final PrivobexMediaService service;
    SimpleExoPlayer player;
    private Surface surface;

    /**
     * Reused for every published state, so fields set earlier (actions, error message, extras)
     * carry over into later builds unless a call overwrites them.
     */
    PlaybackStateCompat.Builder stateBuilder;
    /**
     * Last session state this object computed; onAudioFocusChange reads it to tell whether
     * playback was running.
     */
    int playbackState;

    /**
     * Only created when Configuration.ENABLE_LOG is on; otherwise null goes to the media sources
     * and the DRM manager as their event listener.
     */
    private PlaybackEventLogger debugListener;

    private final IntentFilter noisyIntentFilter = new IntentFilter(
            AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Pauses through onPause, so mShouldPause is also set and a later prepareMedia will not
     * restart playback on its own.
     */
    private final BroadcastReceiver becomingNoisyReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        onPause();
                    }
                }
            };

    /**
     * Publishes STATE_NONE at position 0; the session only takes it if this instance is already
     * its callback.
     */
    MediaPlaybackCallback(PrivobexMediaService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        playbackState = PlaybackStateCompat.STATE_NONE;

        stateBuilder = new PlaybackStateCompat.Builder()
                .setState(playbackState, 0, 1.0f);
        this.service.mMediaSession.setPlaybackStateForCallback(this, stateBuilder.build());

        // true attaches the shared bandwidth meter to both the default and the HTTP factory.
        dataSourceFactory = createDataSourceFactory(true);
    }

    @Override
    public void onCommand(String command, Bundle extras, ResultReceiver cb) {
        if (!service.mMediaSession.isActive()) {
            return;
        }
        switch (command) {
            case "COMMAND_GET_VIDEO_FORMATS": {
                Bundle bundle = player != null?
                        Utils.buildVideoFormatBundle(player, trackSelector) : new Bundle();
                cb.send(0, bundle);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        if (!service.mMediaSession.isActive()) {
            return;
        }
        switch (action) {
            case "ACTION_ATTACH_SURFACE": {
                Surface playerSurface = extras.getParcelable("PLAYER_SURFACE");
                // SURFACE_TAG is the map key, so a surface can be given to the ad or the content
                // instance regardless of which one is current.
                MediaPlaybackCallback surfaceCallback = service.mVideoPlaybackMap.get(extras.getString("SURFACE_TAG"));
                surfaceCallback.attachSurface(playerSurface);
                break;
            }
            case "ACTION_DETACH_SURFACE": {
                MediaPlaybackCallback surfaceCallback = service.mVideoPlaybackMap.get(extras.getString("SURFACE_TAG"));
                surfaceCallback.attachSurface(null);
                break;
            }
            case "ACTION_PLAY_AD":
            case "ACTION_PLAY_CONTENT": {
                // The action string itself is the map key, so ACTION_PLAY_AD and
                // ACTION_PLAY_CONTENT each select their own instance.
                final MediaPlaybackCallback callback = service.mVideoPlaybackMap.get(action);

                // Switched before playing so the states the chosen callback publishes next pass
                // the session's callback check.
                service.mMediaSession.setCallback(callback);
                // With AD_TAG the tag is loaded as a new URI through onPlayFromUri; without it the
                // existing player of that instance is resumed.
                if (extras != null && extras.containsKey("AD_TAG")) {
                    callback.onPlayFromUri(Uri.parse(extras.getString("AD_TAG")), extras);
                } else {
                    callback.onPlay();
                }
                break;
            }
            case "ACTION_STOP_AD": {
                // The ad instance is fully released, which drops its player, focus and receiver.
                MediaPlaybackCallback adCallback = service.mVideoPlaybackMap.get("ACTION_PLAY_AD");

                adCallback.releasePlayer();
                break;
            }
            case "ACTION_STOP_CONTENT": {
                MediaPlaybackCallback contentCallback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");

                // Content only pauses through pausePlayback, which keeps its player and position
                // and leaves mShouldPause unchanged.
                contentCallback.pausePlayback();
                break;
            }
            // A pending postroll turns off automatic skipping; ACTION_ALL_ADS_COMPLETED then turns
            // it back on and skips once. Example: HAS_POSTROLL sets false, ALL_ADS_COMPLETED sets
            // true and advances content, and a second ALL_ADS_COMPLETED returns early.
            case "ACTION_HAS_POSTROLL":
                service.mShouldPlaylistAutoSkipToNext = false;
                break;
            case "ACTION_ALL_ADS_COMPLETED":
                if (service.mShouldPlaylistAutoSkipToNext) {
                    return;
                } else {
                    service.mShouldPlaylistAutoSkipToNext = true;
                }
                MediaPlaybackCallback contentCallback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
                contentCallback.onSkipToNext();
                break;
            case "SET_FORMAT_INDEX":
                // Applies to this instance's own player, not to one from the map.
                if (player != null && extras.containsKey("CURRENT_VIDEO_FORMAT_INDEX")) {
                    Utils.applyVideoFormatSelection(extras, player, trackSelector);
                } else {
                    return;
                }
                break;
            case "KEY_IDENTITY": {
                // The identity is stored before createCmsService runs, so that call sees the new
                // value.
                service.mIdentity = extras.getParcelable("KEY_IDENTITY");
                service.createCmsService();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPlay() {
        service.mShouldPause = false;
        requestAudioFocus();
        registerNoisyReceiver();
        if (player != null) {
            player.setPlayWhenReady(audioFocusState == 2);
        }
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
        // Drops any previous player, focus and receiver first, so one instance never holds two
        // players.
        releasePlayer();

        // -1 means no type was given; createMediaSource then infers it from the URI's last path
        // segment.
        int contentType = -1;
        DrmSessionManager drmSessionManager = null;

        if (extras != null) {
            if (extras.containsKey("CONTENT_TYPE")) {
                contentType = extras.getInt("CONTENT_TYPE");
            }
            drmSessionManager = buildDrmSessionManager(extras);
        }

        initPlayer(drmSessionManager);

        player.prepare(createMediaSource(contentType, uri));
        // Null metadata keeps prepareMedia from building a second player; it only handles focus,
        // state, seek, listeners, surface and play-when-ready.
        prepareMedia(null, extras);
    }

    /**
     * Returns null when no scheme UUID is given, below API 18, or when the scheme is unsupported,
     * and playback then goes on without DRM; a malformed UUID string throws
     * IllegalArgumentException from UUID.fromString.
     */
    private DrmSessionManager buildDrmSessionManager(Bundle extras) {
        DrmSessionManager drmSessionManager = null;
        String drmScheme = extras.getString("drm_scheme_uuid");
        if (!TextUtils.isEmpty(drmScheme)) {
            UUID drmSchemeUuid = UUID.fromString(drmScheme);

            Map<String, String> keyRequestPropertiesMap = null;
            String[] keyRequestProperties = extras.getStringArray("drm_key_request_properties");
            // Properties come as a flat name, value, name, value array; a trailing odd entry is
            // dropped. Example: ["A","1","B"] runs the loop only for i = 0 and gives {A=1}.
            if (keyRequestProperties != null && keyRequestProperties.length >= 2) {
                keyRequestPropertiesMap = new HashMap<>();
                for (int i = 0; i < keyRequestProperties.length - 1; i += 2) {
                    keyRequestPropertiesMap.put(keyRequestProperties[i], keyRequestProperties[i + 1]);
                }
            }
            try {
                drmSessionManager = createDrmSessionManager(drmSchemeUuid,
                        extras.getString("drm_license_url"),
                        keyRequestPropertiesMap);
            } catch (UnsupportedDrmException e) {
                e.printStackTrace();
            }
        }
        return drmSessionManager;
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        service.mShouldPause = true;
    }

    /**
     * Unless metadata carries a media URI, player must already exist when this is called, because
     * the seek, listener and play steps use it directly.
     */
    protected void prepareMedia(@Nullable MediaMetadataCompat metadata, @Nullable Bundle extras) {
        // Focus and the noisy receiver are only taken when playback is meant to start.
        if (!service.mShouldPause) {
            playWhenFocusGained = true;
            requestAudioFocus();
            registerNoisyReceiver();
        }

        playbackState = PlaybackStateCompat.STATE_BUFFERING;
        // Clears the error message and extras a previous onPlayerError left on the shared builder.
        PlaybackStateCompat state = stateBuilder.setState(playbackState, 0, 1.0f)
                .setBufferedPosition(PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN)
                .setErrorMessage(null)
                .setExtras(null)
                .build();
        service.mMediaSession.setPlaybackStateForCallback(this, state);

        if (metadata != null && !TextUtils.isEmpty(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))) {

            DrmSessionManager drmSessionManager;
            int contentType = -1;
            // CONTENT_TYPE is only read when the extras also carry DRM data; otherwise the type
            // stays -1 and the DRM settings come from the metadata's own bundle.
            if (extras != null && extras.containsKey("drm_scheme_uuid")) {
                if (extras.containsKey("CONTENT_TYPE")) {
                    contentType = extras.getInt("CONTENT_TYPE");
                }
                drmSessionManager = buildDrmSessionManager(extras);
            } else {
                drmSessionManager = buildDrmSessionManager(metadata.getBundle());
            }
            initPlayer(drmSessionManager);

            player.prepare(createMediaSource(contentType,
                    Uri.parse(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))));
        }

        if (extras != null && extras.containsKey("PLAY_OPTION_SEEK_TIME")) {
            long seekTime = extras.getLong("PLAY_OPTION_SEEK_TIME");
            // Zero and negative seek times are ignored, so playback starts from the default
            // position.
            if (seekTime > 0) {
                player.seekTo(seekTime);
            }
        }

        player.addListener(this);
        player.setVideoListener(this);
        if (debugListener != null) {
            player.addListener(debugListener);
            player.setAudioDebugListener(debugListener);
            player.setVideoDebugListener(debugListener);
            player.setMetadataOutput(debugListener);
        }
        // A new player has no surface, so one stored earlier by attachSurface is attached again
        // here.
        if (surface != null) {
            attachSurface(surface);
        }

        // Starts only when focus is held and nothing asked for a pause; otherwise a later focus
        // gain or onPlay starts it.
        player.setPlayWhenReady(audioFocusState == 2 && !service.mShouldPause);

        // Keeps the service in the started state while media is prepared; STATE_ENDED and
        // STATE_IDLE later call stopSelf.
        service.startService(new Intent(service.getApplicationContext(), PrivobexMediaService.class));
    }

    /**
     * Does not release an existing player; onPlayFromUri releases it first.
     */
    private void initPlayer(DrmSessionManager drmSessionManager) {
        AdaptiveVideoTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);

        if (Configuration.ENABLE_LOG) {
            debugListener = new PlaybackEventLogger(trackSelector);
        }

        player = ExoPlayerFactory.newSimpleInstance(service, trackSelector, new DefaultLoadControl(), drmSessionManager);
    }

    private DrmSessionManager createDrmSessionManager(UUID uuid, String licenseServerUrl,
            Map<String, String> keyRequestPropertiesMap) throws UnsupportedDrmException {
        // Framework MediaDrm only exists from API 18, so older devices get no DRM manager.
        if (Util.SDK_INT < 18) {
            return null;
        }
        // License requests use an HTTP factory without the bandwidth meter, so license traffic
        // does not affect the bandwidth estimate.
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseServerUrl,
                createHttpDataSourceFactory(false), keyRequestPropertiesMap);

        return new DefaultDrmSessionManager(uuid,
                FrameworkMediaDrm.newInstance(uuid), drmCallback, null, handler, debugListener);
    }

    /**
     * Unknown types throw IllegalStateException out to the caller. Example: a URI ending in
     * master.m3u8 infers TYPE_HLS and gets a ModifyHlsMediaSource.
     */
    private MediaSource createMediaSource(int contentType, Uri uri) {
        if (contentType == -1) {
            contentType = Util.inferContentType(uri.getLastPathSegment());
        }
        switch (contentType) {
            case C.TYPE_DASH:
                // The manifest is loaded through a fresh factory without the meter; chunks go
                // through the shared metered factory.
                return new DashMediaSource(uri, createDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(dataSourceFactory), handler, debugListener);
            case C.TYPE_SS:
                return new SsMediaSource(uri, createDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(dataSourceFactory), handler, debugListener);
            case C.TYPE_HLS:
                return new ModifyHlsMediaSource(uri, dataSourceFactory, handler, debugListener);
            case C.TYPE_OTHER: {
                DataSource.Factory factory = dataSourceFactory;
                // Only the rtmp scheme swaps in the RTMP data source; the RtmpExtractorsFactory
                // extractor set is used for every TYPE_OTHER URI.
                if (TextUtils.equals(uri.getScheme(), "rtmp")) {
                    factory = new RtmpDataSource.RtmpDataSourceFactory();
                }
                return new ExtractorMediaSource(uri, factory,
                        new RtmpExtractorsFactory(), handler, debugListener);
            }
            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        // DefaultDataSourceFactory serves local, asset and content URIs itself and hands http and
        // https to the OkHttp factory; the meter is attached to both or to neither.
        return new DefaultDataSourceFactory(service,
                useBandwidthMeter ? bandwidthMeter : null,
                createHttpDataSourceFactory(useBandwidthMeter));
    }

    private HttpDataSource.Factory createHttpDataSourceFactory(
            boolean useBandwidthMeter) {
        // The user agent is built from the app's package name.
        String userAgent = Util.getUserAgent(service, service.getPackageName());

        return new OkHttpDataSourceFactory(
                iKalaHttpUtils.getOkHttpClient(), userAgent, useBandwidthMeter ? bandwidthMeter : null);
    }

    @Override
    public void onPause() {
        // mShouldPause makes a later prepareMedia leave playback stopped until onPlay clears the
        // flag.
        service.mShouldPause = true;
        pausePlayback();
    }

    /**
     * Gives up focus and the noisy receiver even when there is no player.
     */
    protected void pausePlayback() {
        abandonAudioFocus();
        unregisterNoisyReceiver();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onFastForward() {
        if (player != null) {
            // Steps 5000 ms and skips the seek if it would reach or pass the end. Example: at
            // 58000 ms of 60000 the target is 63000, so nothing happens. An unknown duration is
            // reported as C.TIME_UNSET, which is negative, so no seek happens then either.
            long seekPosition = player.getCurrentPosition() + 5000;
            if (seekPosition < player.getDuration()) {
                onSeekTo(seekPosition);
            }
        }
    }

    @Override
    public void onRewind() {
        if (player != null) {
            long seekPosition = player.getCurrentPosition() - 5000;
            // Clamped at 0. Example: at 3000 ms the target is -2000, which becomes 0.
            seekPosition = seekPosition > 0 ? seekPosition : 0;
            onSeekTo(seekPosition);
        }
    }

    @Override
    public void onSeekTo(long pos) {
        if (player != null) {
            player.seekTo(pos);
            // Publishes the new position right away instead of waiting for the next player state
            // change.
            updatePlaybackState();
        }
    }

    private void updatePlaybackState() {
        if (player == null) {
            return;
        }
        // Keeps the actions left on the builder by the last onPlayerStateChanged.
        PlaybackStateCompat state = stateBuilder
                .setBufferedPosition(player.getBufferedPosition())
                .setState(playbackState, player.getCurrentPosition(), 1.0f).build();
        service.mMediaSession.setPlaybackStateForCallback(this, state);
    }

    public void releasePlayer() {
        if (player != null) {
            // attachSurface(null) also clears the stored surface, so the next prepareMedia
            // attaches none until ACTION_ATTACH_SURFACE arrives again.
            if (surface != null) {
                attachSurface(null);
            }
            player.release();
            player = null;

            // STATE_NONE with buffered position 0 tells the session nothing is loaded.
            playbackState = PlaybackStateCompat.STATE_NONE;
            PlaybackStateCompat state = stateBuilder.setBufferedPosition(0)
                    .setState(playbackState, 0, 1.0f).build();
            service.mMediaSession.setPlaybackStateForCallback(this, state);
        }

        // Runs even without a player, so focus and the receiver are always dropped.
        abandonAudioFocus();
        unregisterNoisyReceiver();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        boolean hasPrevious = false;
        boolean hasNext = false;
        List<MediaSessionCompat.QueueItem> queue = service.mMediaSession.getController().getQueue();
        if (queue != null) {
            hasPrevious = service.mPlaylistCurrentIndex > 0;
            hasNext = service.mPlaylistCurrentIndex < queue.size() - 1;
        }

        switch (state) {
            case ExoPlayer.STATE_BUFFERING: {
                playbackState = PlaybackStateCompat.STATE_BUFFERING;
                // While buffering, play, pause, seek and the 5000 ms steps stay allowed so
                // controls remain usable.
                long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND
                        | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
                if (hasPrevious) {
                    actions = actions | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }
                if (hasNext) {
                    actions = actions | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }
                PlaybackStateCompat stateCompat = stateBuilder
                        .setState(playbackState, player.getCurrentPosition(), 1f)
                        .setActions(actions)
                        .setBufferedPosition(player.getBufferedPosition())
                        .build();
                service.mMediaSession.setPlaybackStateForCallback(this, stateCompat);
                break;
            }
            case ExoPlayer.STATE_ENDED: {
                playbackState = PlaybackStateCompat.STATE_STOPPED;
                // At the end only seek, rewind and loading a new item are offered, and the service
                // is stopped.
                long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_REWIND;
                if (hasPrevious) {
                    actions = actions | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }
                if (hasNext) {
                    actions = actions | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }
                PlaybackStateCompat stateCompat = stateBuilder
                        .setState(playbackState, player.getCurrentPosition(), 1f)
                        .setActions(actions)
                        .setBufferedPosition(player.getBufferedPosition())
                        .build();
                service.mMediaSession.setPlaybackStateForCallback(this, stateCompat);
                service.stopSelf();
                break;
            }
            case ExoPlayer.STATE_IDLE: {
                playbackState = PlaybackStateCompat.STATE_NONE;
                // Idle allows only loading a new item plus queue skips, and also stops the
                // service.
                long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
                if (hasPrevious) {
                    actions = actions | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }
                if (hasNext) {
                    actions = actions | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }
                PlaybackStateCompat stateCompat = stateBuilder
                        .setState(playbackState, player.getCurrentPosition(), 1f)
                        .setActions(actions)
                        .setBufferedPosition(player.getBufferedPosition())
                        .build();
                service.mMediaSession.setPlaybackStateForCallback(this, stateCompat);
                service.stopSelf();
                break;
            }
            case ExoPlayer.STATE_READY: {
                // STATE_READY is reported as playing or paused from playWhenReady, and only the
                // opposite toggle action is added.
                playbackState = playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

                long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND
                        | PlaybackStateCompat.ACTION_SEEK_TO;
                actions = actions | (playWhenReady? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY);
                if (hasPrevious) {
                    actions = actions | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
                }
                if (hasNext) {
                    actions = actions | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                }
                PlaybackStateCompat stateCompat = stateBuilder
                        .setState(playbackState, player.getCurrentPosition(), 1f)
                        .setActions(actions)
                        .setBufferedPosition(player.getBufferedPosition())
                        .build();
                service.mMediaSession.setPlaybackStateForCallback(this, stateCompat);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        String errorCode;

        switch (error.type) {
            case ExoPlaybackException.TYPE_RENDERER:
            case ExoPlaybackException.TYPE_UNEXPECTED:
                errorCode = "INTERNAL_ERROR";
                break;
            case ExoPlaybackException.TYPE_SOURCE:
                // InvalidResponseCodeException is a subclass of HttpDataSourceException, so it
                // must be tested first. Example: an HTTP 404 gives TEMPORARILY_UNAVAILABLE, while
                // a connection failure gives NETWORK_ERROR.
                IOException cause = error.getSourceException();
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    errorCode = "TEMPORARILY_UNAVAILABLE";
                } else if (cause instanceof HttpDataSource.HttpDataSourceException) {
                    errorCode = "NETWORK_ERROR";
                } else {
                    errorCode = "INTERNAL_ERROR";
                }
                break;
            default:
                errorCode = "INTERNAL_ERROR";
        }

        playbackState = PlaybackStateCompat.STATE_ERROR;
        Bundle extras = new Bundle();
        extras.putString("EVENT_PLAYER_ERROR_MESSAGE", Utils.message(error));
        // After an error only loading a new item is offered; the message goes to the extras under
        // EVENT_PLAYER_ERROR_MESSAGE and stays there until prepareMedia clears it.
        PlaybackStateCompat stateCompat = stateBuilder
                .setState(playbackState, player.getCurrentPosition(), 1f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setBufferedPosition(player.getBufferedPosition())
                .setErrorMessage(errorCode)
                .setExtras(extras)
                .build();
        service.mMediaSession.setPlaybackStateForCallback(this, stateCompat);
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    private void attachSurface(Surface surface) {
        // Stored even without a player so that prepareMedia can attach it later.
        this.surface = surface;
        if (player != null) {
            int index = Utils.findVideoRendererIndex(player, trackSelector);
            // The renderer is disabled when the surface goes away and re-enabled when one
            // arrives.
            boolean enabled = !trackSelector.getRendererDisabled(index);
            if (surface == null && enabled) {
                trackSelector.setRendererDisabled(index, true);
            }
            if (surface != null && !enabled) {
                trackSelector.setRendererDisabled(index, false);
            }
            player.setVideoSurface(surface);
        }
    }

    private void requestAudioFocus() {
        // Skipped when focus is already held; a refused request leaves the state unchanged.
        if (audioFocusState != 2) {
            int result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusState = 2;
            }
        }
    }

    private void abandonAudioFocus() {
        // The state returns to 0 only if the system confirms; otherwise the old value stays.
        int result = audioManager.abandonAudioFocus(this);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusState = 0;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Values not matched below are stored as given, and applyFocusState treats any value other
        // than 0 or 1 as full focus.
        audioFocusState = focusChange;
        if (focusChange ==  AudioManager.AUDIOFOCUS_GAIN) {
            audioFocusState = 2;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            audioFocusState = canDuck ? 1 : 0;

            boolean playing = playbackState == PlaybackStateCompat.STATE_PLAYING;
            // Only a non-duckable loss during playback marks playback to resume. Example: a
            // transient loss while playing sets state 0 and the flag and pauses; a later
            // AUDIOFOCUS_GAIN sets state 2, full volume, and play again.
            if (playing && !canDuck) {
                playWhenFocusGained = true;
            }
        }
        applyFocusState();
    }

    private void applyFocusState() {
        // 0 pauses, 1 ducks to volume 0.2 and keeps playing, and any other value restores volume
        // 1.0.
        if (audioFocusState == 0) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        } else {
            if (audioFocusState == 1) {
                if (player != null) {
                    player.setVolume(0.2f);
                }
            } else {
                if (player != null) {
                    player.setVolume(1.0f);
                }
            }
            if (playWhenFocusGained) {
                if (player != null) {
                    player.setPlayWhenReady(true);
                }
                // The flag is used up even when no player exists, so a later player does not start
                // on its own from an old focus gain.
                playWhenFocusGained = false;
            }
        }
    }

    private void registerNoisyReceiver() {
        if (!receiverRegistered) {
            service.registerReceiver(becomingNoisyReceiver, noisyIntentFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            service.unregisterReceiver(becomingNoisyReceiver);
            receiverRegistered = false;
        }
    }
}
