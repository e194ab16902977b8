/*
 * Runs a media session for on-demand videos, live broadcasts and playlists. Play and prepare
 * requests first reset the session, then parse the media id. A "|" separates a playlist id from a
 * video id, and a "live:" prefix marks a broadcast. The matching item is fetched over HTTP, and
 * its metadata is passed to the base class's prepareMedia. A live item also opens a websocket
 * whose events go to a Handler, which updates session extras and playback state on the Handler's
 * thread. Each pending request sits in a field so releasePlayer can cancel it. All state about the
 * session, queue, playlist index and flags lives on the service and is shared with the other
 * playbacks it holds.
 */
package io.privobex.android.sdk.media;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.ikala.android.utils.iKalaJSONUtil;
import com.squareup.moshi.JsonDataException;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.privobex.android.sdk.media.api.MediaApi;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The session callback for items fetched from the CMS endpoint. It builds on the base class's
 * player handling and adds queue navigation, live broadcast state and playback tracking.
 */
final class PrivobexPlaybackCallback extends MediaPlaybackCallback {

    /**
     * Each pending request is kept in a field so releasePlayer can cancel it. Response handlers
     * that finish normally set their field back to null.
     */
    private Call<MediaApi.Video> videoCall;
    private Call<MediaApi.Playlist> playlistInfoCall;
    private Call<MediaApi.PlaylistItem[]> playlistCall;
    private Call<MediaApi.Live> liveCall;
    /**
     * The websocket of the live item currently loaded. resetPlayback removes its listeners and
     * disconnects it, but does not clear this field.
     */
    private Socket socket;

    /**
     * Receives start, stop, seek, end and reset notices that mirror the session's playback, and is
     * prepared with each new item and player.
     */
    private PlaybackTracker tracker;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * this callback. The socket listener posts its work here rather than touching the session from
     * the socket's thread. What 1 is the buffered-position poll, 2 a live broadcast event, and 3
     * and 4 the viewer and hit counters.
     */
    private final Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (player != null) {
                        // The last built state supplies the current state code and buffered
                        // position to compare against.
                        PlaybackStateCompat prev = stateBuilder.build();

                        // A new state is published only when buffering has moved. For example, if
                        // the previous state held 12000 ms and the player now reports 15000 ms,
                        // the state is republished with the current position. If both read 15000
                        // ms, nothing is sent.
                        if (player.getBufferedPosition() != prev.getBufferedPosition()) {
                            service.mMediaSession.setPlaybackStateForCallback(
                                    PrivobexPlaybackCallback.this,
                                    stateBuilder
                                            .setBufferedPosition(player.getBufferedPosition())
                                            .setState(prev.getState(), player.getCurrentPosition(), 1.0f)
                                            .build());
                        }

                        // The poll re-arms itself every second while a player exists. It stops
                        // when player is null or when releasePlayer removes all pending messages.
                        sendEmptyMessageDelayed(1, 1000);
                    }
                    break;

                case 2:
                    // The payload is the JSON third argument of a "live_events" socket call. The
                    // metadata travels in the message's data bundle under the "live:" key.
                    JSONObject result = (JSONObject) msg.obj;
                    // The metadata was built from the live response when the socket was connected,
                    // so every event for the same broadcast carries the same metadata.
                    MediaMetadataCompat mediaMetadata = msg.getData().getParcelable("live:");
                    try {
                        handleBroadcastState(result, mediaMetadata);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 3:
                    // arg1 holds the counter value taken from the "live_stat" payload.
                    updateCounterExtra(msg.arg1, "ccu");
                    break;

                case 4:
                    updateCounterExtra(msg.arg1, "hit_count");
                    break;
            }
        }

        // Writes a counter into the session extras and announces it as a session event named after
        // the key, but only when it differs from the stored value. getInt returns 0 for a missing
        // key, so a reported 0 with no stored value is dropped. Example: with ccu defaulted to 1
        // and a reported value of 5, the extras become ccu=5 and an event "ccu" carrying {ccu: 5}
        // is sent.
        private void updateCounterExtra(int value, String key) {
            Bundle extras = service.mMediaSession.getController().getExtras();

            if (extras.getInt(key) != value) {
                extras.putInt(key, value);
                service.mMediaSession.setExtras(extras);

                Bundle eventBundle = new Bundle();
                eventBundle.putInt(key, value);
                // Controllers that listen for session events get the single changed counter,
                // without reading the whole extras bundle.
                service.mMediaSession.sendSessionEvent(key, eventBundle);
            }
        }

    };

    /**
     * The active queue item id starts at 0. resetPlayback later sets it to -1 until a playlist
     * item is chosen.
     */
    PrivobexPlaybackCallback(PrivobexMediaService service) {
        super(service);

        stateBuilder.setActiveQueueItemId(0);
        tracker = new PlaybackTracker();
    }

    /**
     * After the base class starts playback, the session is made active and tracking starts.
     */
    @Override
    public void onPlay() {
        super.onPlay();

        if (!service.mMediaSession.isActive()) {
            service.mMediaSession.setActive(true);
        }

        tracker.startTracking();
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        resetPlayback();
        super.onPrepareFromMediaId(mediaId, extras);
        loadMedia(mediaId, extras);
    }

    /**
     * Unlike the prepare path, the base class's onPlayFromMediaId is not called here. Loading goes
     * straight through loadMedia after the reset.
     */
    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        resetPlayback();
        loadMedia(mediaId, extras);
    }

    /**
     * Splits the id at its last "|". A non-empty prefix selects the playlist path, which receives
     * the full id so it can locate the item in the queue. Otherwise the queue is cleared, the
     * state becomes connecting, and the item loads as live or on-demand. Example: "p1|v2" loads
     * playlist "p1" aiming at "p1|v2". "live:abc" goes to loadLive. "|v9" has an empty prefix, so
     * "v9" is loaded as on-demand.
     */
    private void loadMedia(String mediaId, Bundle extras) {
        String playlistId = null;
        String videoId = mediaId;

        if (mediaId.contains("|")) {
            playlistId = mediaId.substring(0, mediaId.lastIndexOf("|"));
            videoId = mediaId.substring(mediaId.lastIndexOf("|") + 1, mediaId.length());
        }

        if (!TextUtils.isEmpty(playlistId)) {
            loadPlaylist(mediaId, extras, playlistId);

        } else {
            service.mMediaSession.setQueue(null);
            service.mMediaSession.setQueueTitle(null);

            // Connecting is published before any request, so controllers see progress and any old
            // error message is cleared.
            playbackState = PlaybackStateCompat.STATE_CONNECTING;
            service.mMediaSession.setPlaybackStateForCallback(
                    this,
                    stateBuilder
                            .setState(playbackState, 0, 1.0f)
                            .setErrorMessage(null)
                            .build());

            // The test uses the whole id, and the suffix after any "|" is passed on. loadLive
            // strips the "live:" prefix itself.
            if (mediaId.startsWith("live:")) {
                loadLive(videoId, extras);
            } else {
                loadVod(videoId, extras);
            }

            if (!service.mMediaSession.isActive()) {
                service.mMediaSession.setActive(true);
            }
        }
    }

    /**
     * Fetches the live item. An ended broadcast only publishes its metadata with state NONE.
     * Otherwise a websocket is opened, and its events drive handleBroadcastState and the counters
     * through eventHandler.
     */
    private void loadLive(String mediaId, Bundle extras) {
        // Example: "live:abc" requests id "abc".
        String id = mediaId.substring("live:".length());
        liveCall = service.mCmsServiceEndPoint.getLive(id);
        liveCall.enqueue(new Callback<MediaApi.Live>() {
            @Override
            public void onResponse(Call<MediaApi.Live> call, final Response<MediaApi.Live> response) {
                liveCall = null;

                // An error body marks a failed HTTP response. Its text, or the read failure's
                // message, becomes the error extra.
                if (response.errorBody() != null) {
                    String message;
                    try {
                        message = response.errorBody().string();
                    } catch (IOException e) {
                        message = Utils.message(e);
                    }
                    handleHttpError(response.code(), message);
                } else {
                    // The id is prefixed again so the metadata's media id starts with "live:".
                    // onPlayerStateChanged and onPlayerError rely on that prefix to recognise live
                    // items.
                    response.body().id = "live:" + response.body().id;
                    if (TextUtils.equals(response.body().status, "ended")) {
                        updateMetadata(Utils.videoInfoMediaMetadataHelper(response.body()));

                        // With STATE_NONE and only ACTION_PLAY_FROM_MEDIA_ID, controllers can show
                        // the ended broadcast and offer to load it again.
                        playbackState = PlaybackStateCompat.STATE_NONE;
                        service.mMediaSession.setPlaybackState(
                                stateBuilder
                                        .setState(playbackState, 0, 1.0f)
                                        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                                        .setErrorMessage(null)
                                        .build());

                    } else {
                        try {
                            // The response is final, so the listener can rebuild the same metadata
                            // for every event it forwards.
                            connectSocket(
                                    response.body().sync_status_url_anatomy,
                                    new Emitter.Listener() {
                                        @Override
                                        public void call(Object... args) {
                                            // Calls are handled only when they carry three
                                            // arguments, the first being the event-name string and
                                            // the third the JSON payload.
                                            if (args[0] instanceof String && args.length == 3) {
                                                switch (((String) args[0])) {
                                                    case "live_events":
                                                        // Obtaining the message with eventHandler as target
                                                        // lets sendMessage deliver it to that Handler.
                                                        Message msg = Message.obtain(eventHandler);
                                                        msg.what = 2;
                                                        msg.obj = args[2];
                                                        Bundle bundle = new Bundle();
                                                        // The metadata is a Parcelable, so it travels in the
                                                        // data bundle rather than in obj, which already
                                                        // holds the event JSON.
                                                        bundle.putParcelable("live:",
                                                                Utils.videoInfoMediaMetadataHelper(response.body()));
                                                        msg.setData(bundle);
                                                        eventHandler.sendMessage(msg);
                                                        break;

                                                    case "live_stat":
                                                        // A "live_stat" payload holds a counter type and its
                                                        // integer value.
                                                        JSONObject arg = (JSONObject) args[2];

                                                        String type = iKalaJSONUtil.getJSONString(arg, "type", "", false);
                                                        int value = iKalaJSONUtil.getJSONInt(arg, "value");

                                                        Message msg2 = Message.obtain(eventHandler);
                                                        // For an unknown type, what keeps the default of 0
                                                        // from Message.obtain. The message is still sent,
                                                        // but no case in handleMessage matches it.
                                                        switch (type) {
                                                            case "ccu":
                                                                msg2.what = 3;
                                                                break;

                                                            case "hit_count":
                                                                msg2.what = 4;
                                                                break;
                                                        }

                                                        // A missing "type" reads as the empty default, and
                                                        // no branch matches it.
                                                        msg2.arg1 = value;
                                                        eventHandler.sendMessage(msg2);
                                                        break;
                                                }
                                            }
                                        }
                                    });
                        } catch (URISyntaxException | NoSuchAlgorithmException e) {
                            handleHttpError(0, Utils.message(e));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<MediaApi.Live> call, Throwable t) {
                // A request cancelled by releasePlayer reports nothing.
                if (call.isCanceled()) {
                    return;
                }
                liveCall = null;
                handleError(t);
            }
        });
    }

    /**
     * Handles a request that failed without an HTTP response. A JSON mapping failure gets
     * DATA_DESERIALIZE_ERROR, and any other throwable gets NETWORK_ERROR. The throwable's message
     * goes into the state extras.
     */
    private void handleError(Throwable t) {
        String errorCode;
        if (t instanceof JsonDataException) {
            errorCode = "DATA_DESERIALIZE_ERROR";
        } else {
            errorCode = "NETWORK_ERROR";
        }

        // Only videoCall is cleared here. The live and playlist callers clear their own fields
        // before calling in.
        videoCall = null;
        playbackState = PlaybackStateCompat.STATE_ERROR;
        Bundle bundle = new Bundle();
        bundle.putString("EVENT_PLAYER_ERROR_MESSAGE", Utils.message(t));
        service.mMediaSession.setPlaybackStateForCallback(
                this, stateBuilder
                        .setState(playbackState, 0, 1.0f)
                        .setErrorMessage(errorCode)
                        .setExtras(bundle)
                        .build());
    }

    /**
     * Opens a fresh socket.io connection from the host, path and query in the anatomy. It sends
     * "join" once connected, and routes both "data" and "stat" events to the same listener, which
     * dispatches on the event name in its first argument.
     */
    private void connectSocket(MediaApi.UrlAnatomy anatomy, Emitter.Listener listener) throws URISyntaxException, NoSuchAlgorithmException {
        IO.Options options = new IO.Options();
        // A factor of 0 removes random jitter from the reconnection delay.
        options.randomizationFactor = 0;
        options.rememberUpgrade = true;
        // forceNew builds a new manager rather than sharing a cached connection to the same host.
        options.forceNew = true;
        // Only the websocket transport is offered, so no polling transport is tried first.
        options.transports = new String[]{"websocket"};
        options.path = anatomy.path;
        options.query = anatomy.query;
        options.sslContext = SSLContext.getDefault();

        // This replaces the previous socket. The reset in resetPlayback has already
        // disconnected that one on the play and prepare paths.
        socket = IO.socket(anatomy.host, options);

        // Joining on every connect event repeats the join after a reconnection as well as on the
        // first connect.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socket.emit("join");
            }
        });

        // Both events feed one listener, which tells them apart by their first argument
        // ("live_events" or "live_stat").
        socket.on("data", listener);
        socket.on("stat", listener);

        socket.connect();
    }

    /**
     * Applies a live broadcast event according to how many keys its JSON has. Zero keys means the
     * broadcast state has cleared. Two keys carry broadcastStartTime and broadcastingState. One
     * key, or more than two, is ignored.
     */
    private void handleBroadcastState(JSONObject result, MediaMetadataCompat mediaMetadata) throws JSONException {
        // A single-key object is skipped without touching extras or state.
        if (result.length() == 1) {
            return;
        }

        // Clearing is only acted on when a broadcast state or start time was stored before.
        if (result.length() == 0) {
            Bundle extras = service.mMediaSession.getController().getExtras();
            // This return also means repeated empty events after the first one change nothing.
            if (!extras.containsKey("broadcastingState") && !extras.containsKey("broadcastStartTime")) {
                return;
            }

            extras.remove("broadcastStartTime");
            extras.remove("broadcastingState");
            putDefaultLiveCounters(extras);
            service.mMediaSession.setExtras(extras);

            // A clear that arrives while still connecting settles the session at STATE_NONE with
            // the metadata shown, as for an ended broadcast.
            if (playbackState == PlaybackStateCompat.STATE_CONNECTING) {
                updateMetadata(mediaMetadata);

                playbackState = PlaybackStateCompat.STATE_NONE;
                service.mMediaSession.setPlaybackState(
                        stateBuilder
                                .setState(playbackState, 0, 1.0f)
                                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                                .setErrorMessage(null)
                                .build());
            }

        } else if (result.length() == 2) {
            // getLong and getString throw JSONException when a key is absent. eventHandler catches
            // it and prints the stack trace.
            long broadcastStartTime = result.getLong("broadcastStartTime");
            String broadcastingState = result.getString("broadcastingState");

            Bundle extras = service.mMediaSession.getController().getExtras();
            putDefaultLiveCounters(extras);

            // The event is applied when the start time or state differs from the stored extras, or
            // when playback is not yet PLAYING. So a repeated identical "live" event prepares the
            // stream again until the playback state reaches PLAYING. getLong returns 0 for a
            // missing key, so the first event with a non-zero start time always passes.
            if (extras.getLong("broadcastStartTime") != broadcastStartTime
                    || !TextUtils.equals(extras.getString("broadcastingState"), broadcastingState)
                    || playbackState != PlaybackStateCompat.STATE_PLAYING) {
                extras.putLong("broadcastStartTime", broadcastStartTime);
                extras.putString("broadcastingState", broadcastingState);
                service.mMediaSession.setExtras(extras);

                // Only "waitingForStream" and "live" change playback. Any other state is just
                // stored in the extras.
                switch (broadcastingState) {
                    case "waitingForStream":
                        updateMetadata(mediaMetadata);
                        if (playbackState == PlaybackStateCompat.STATE_CONNECTING) {
                            playbackState = PlaybackStateCompat.STATE_NONE;
                            service.mMediaSession.setPlaybackState(
                                    stateBuilder
                                            .setState(playbackState, 0, 1.0f)
                                            .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                                            .setErrorMessage(null)
                                            .build());
                        }
                        break;

                    // A null extras bundle makes prepareMedia choose the render type from the
                    // metadata, and the plain type otherwise.
                    case "live":
                        prepareMedia(mediaMetadata, null);
                        updateMetadata(mediaMetadata);
                        break;
                }
            }
        }
    }

    /**
     * The values are set only when absent, so counters already reported through "live_stat" are
     * kept.
     */
    private void putDefaultLiveCounters(Bundle bundle) {
        // Default the live counters to 1 when not reported yet.
        if (!bundle.containsKey("ccu")) {
            bundle.putInt("ccu", 1);
        }

        if (!bundle.containsKey("hit_count")) {
            bundle.putInt("hit_count", 1);
        }
    }

    /**
     * Fetches one on-demand video. A plain id is requested as is. For a queue id "playlist|video",
     * only the video part is requested, but the full id is written back as the metadata's media id
     * so it matches the queue entry. This method is also the entry point for skipping within a
     * playlist.
     */
    private void loadVod(final String mediaId, final Bundle extras) {
        String playlistId = null;
        String videoId = mediaId;

        // Example: "p1|v2" requests video "v2" and keeps "p1" to mark the item as part of a
        // playlist.
        if (mediaId.contains("|")) {
            playlistId = mediaId.substring(0, mediaId.lastIndexOf("|"));
            videoId = mediaId.substring(mediaId.lastIndexOf("|") + 1, mediaId.length());
        }

        // The request is stored before enqueueing so releasePlayer can cancel it while it is in
        // flight.
        videoCall = service.mCmsServiceEndPoint.getVideo(videoId);
        final String playlistIdFinal = playlistId;
        videoCall.enqueue(new Callback<MediaApi.Video>() {
            @Override
            public void onResponse(Call<MediaApi.Video> call, Response<MediaApi.Video> response) {
                if (response.isSuccessful()) {
                    // A successful response with no body is reported as NOT_FOUND without
                    // preparing anything.
                    if (response.body() == null) {
                        playbackState = PlaybackStateCompat.STATE_ERROR;
                        service.mMediaSession.setPlaybackStateForCallback(
                                PrivobexPlaybackCallback.this,
                                stateBuilder
                                        .setState(playbackState, 0, 1.0f)
                                        .setErrorMessage("NOT_FOUND")
                                        .build());
                        return;
                    } else {
                        MediaMetadataCompat metadata = Utils.videoInfoMediaMetadataHelper(response.body());

                        if (!TextUtils.isEmpty(playlistIdFinal)) {
                            // The request used the bare video id, so the metadata's id is replaced
                            // with the queue form. Skipping and queue highlighting then line up
                            // with the session's queue.
                            metadata.getBundle().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId);

                            Bundle controllerExtras = service.mMediaSession.getController().getExtras();
                            String adOnce = controllerExtras.getString("KEY_PLAYLIST_AD_ONCE");
                            String adEvery = controllerExtras.getString("KEY_PLAYLIST_AD_EVERY");

                            // A per-item ad set with the "every" mode is applied to each playlist
                            // item and takes precedence over the "once" ad.
                            if (!TextUtils.isEmpty(adEvery)) {
                                metadata.getBundle().putString("AD_TAG", adEvery);

                            } else if (!TextUtils.isEmpty(adOnce)) {
                                // The "once" ad goes only on the first queue entry. Example: at
                                // index 0 it is set, and at index 2 any AD_TAG in the metadata is
                                // removed.
                                if (service.mPlaylistCurrentIndex == 0) {
                                    metadata.getBundle().putString("AD_TAG", adOnce);
                                } else {
                                    metadata.getBundle().remove("AD_TAG");
                                }
                            }
                        }

                        prepareMedia(metadata, extras);
                        updateMetadata(metadata);
                    }

                } else if (response.errorBody() != null) {
                    String message;
                    try {
                        message = response.errorBody().string();
                    } catch (IOException e) {
                        message = Utils.message(e);
                    }
                    handleHttpError(response.code(), message);
                }
                videoCall = null;
            }

            @Override
            public void onFailure(Call<MediaApi.Video> call, Throwable t) {
                // A request cancelled by releasePlayer reports nothing.
                if (call.isCanceled()) {
                    return;
                }
                videoCall = null;
                handleError(t);
            }
        });
    }

    /**
     * Maps an HTTP status to an error code in the shared state builder and publishes it. 404, 403
     * and 423 have their own codes. Anything else, including the 0 passed for socket setup
     * failures, becomes UNKNOWN.
     */
    private void handleHttpError(int responseCode, @Nullable String message) {
        playbackState = PlaybackStateCompat.STATE_ERROR;

        // Position and speed are reset along with the error state, so controllers see position 0.
        switch (responseCode) {
            case 404:
                stateBuilder.setState(playbackState, 0, 1.0f).setErrorMessage("NOT_FOUND");
                break;

            case 403:
                stateBuilder.setState(playbackState, 0, 1.0f).setErrorMessage("MEDIA_PERMISSION_DENIAL");
                break;

            case 423:
                stateBuilder.setState(playbackState, 0, 1.0f).setErrorMessage("NOT_PUBLIC");
                break;

            default:
                stateBuilder.setState(playbackState, 0, 1.0f).setErrorMessage("UNKNOWN");
                break;
        }

        // The builder is shared, so when no message is given it publishes whatever extras it
        // already holds.
        if (!TextUtils.isEmpty(message)) {
            Bundle bundle = new Bundle();
            bundle.putString("EVENT_PLAYER_ERROR_MESSAGE", message);
            stateBuilder.setExtras(bundle);
        }

        service.mMediaSession.setPlaybackStateForCallback(this, stateBuilder.build());
    }

    /**
     * Loads a playlist's details and items, builds the session queue, and starts the item named by
     * mediaId. Queue item ids are list positions, which lets onSkipToQueueItem use them directly
     * as indices. Items cached for this playlist on the service are used instead of the items
     * request.
     */
    private void loadPlaylist(final String mediaId, final Bundle extras, final String playlistId) {
        playbackState = PlaybackStateCompat.STATE_CONNECTING;
        service.mMediaSession.setPlaybackStateForCallback(
                this,
                stateBuilder
                        .setState(playbackState, 0, 1.0f)
                        .setErrorMessage(null)
                        .build());

        // The playlist info request runs first. It provides the queue title and any ad settings
        // before the items are fetched.
        playlistInfoCall = service.mCmsServiceEndPoint.getPlaylist(playlistId);
        playlistInfoCall.enqueue(new Callback<MediaApi.Playlist>() {
            @Override
            public void onResponse(Call<MediaApi.Playlist> call, Response<MediaApi.Playlist> response) {
                playlistInfoCall = null;
                if (!response.isSuccessful()) {
                    String message;
                    try {
                        message = response.errorBody().string();
                    } catch (IOException e) {
                        message = Utils.message(e);
                    }
                    handleHttpError(response.code(), message);
                    return;
                }

                MediaApi.Playlist playlist = response.body();
                service.mMediaSession.setQueueTitle(playlist.title);

                // Ad settings are stored in the session extras, where loadVod reads them for each
                // item.
                if (playlist.ad_tag != null && !TextUtils.isEmpty(playlist.ad_tag.url)) {
                    Bundle bundle = service.mMediaSession.getController().getExtras();
                    // Any mode other than "every", including "once", stores the ad under the once
                    // key.
                    switch (playlist.ad_play_mode) {
                        case "every":
                            bundle.putString("KEY_PLAYLIST_AD_EVERY", playlist.ad_tag.url);
                            break;

                        case "once":
                        default:
                            bundle.putString("KEY_PLAYLIST_AD_ONCE", playlist.ad_tag.url);
                            break;
                    }

                    service.mMediaSession.setExtras(bundle);
                }

                // Cached browse items let the queue be built without a second request.
                if (service.mMediaMetadataMap != null && service.mMediaMetadataMap.containsKey(playlistId)) {
                    List<MediaBrowserCompat.MediaItem> items = service.mMediaMetadataMap.get(playlistId);
                    List<MediaSessionCompat.QueueItem> queue = new ArrayList<>(items.size());

                    for (MediaBrowserCompat.MediaItem item : items) {
                        if (TextUtils.equals(mediaId, item.getMediaId())) {
                            // The index is set when an item's id equals the requested id. If
                            // nothing matches, it keeps the -1 that resetPlayback set.
                            service.mPlaylistCurrentIndex = queue.size();
                        }

                        // queue.size() before adding equals the item's position, so ids run 0, 1,
                        // 2 in list order.
                        queue.add(new MediaSessionCompat.QueueItem(item.getDescription(), queue.size()));
                    }

                    service.mMediaSession.setQueue(queue);
                    loadVod(items.get(service.mPlaylistCurrentIndex).getMediaId(), extras);
                    // The cache is used only once, so the next load of this playlist fetches its
                    // items again.
                    service.mMediaMetadataMap.clear();

                } else {
                    // The items request is kept in playlistCall so releasePlayer can cancel it.
                    playlistCall = service.mCmsServiceEndPoint.getPlaylistItems(playlistId);
                    playlistCall.enqueue(new Callback<MediaApi.PlaylistItem[]>() {
                        @Override
                        public void onResponse(Call<MediaApi.PlaylistItem[]> call, final Response<MediaApi.PlaylistItem[]> response) {
                            if (!response.isSuccessful()) {
                                String message;
                                try {
                                    message = response.errorBody().string();
                                } catch (IOException e) {
                                    message = Utils.message(e);
                                }
                                handleHttpError(response.code(), message);

                            } else {
                                // An empty playlist ends here with the state still connecting and
                                // the queue unchanged.
                                if (response.body().length <= 0) {
                                    return;
                                }

                                List<MediaSessionCompat.QueueItem> queue = new ArrayList<>(response.body().length);

                                for (MediaApi.PlaylistItem item : response.body()) {
                                    // Each video id is rewritten into the "playlist|video" form so
                                    // it can be compared with mediaId and later split by loadVod.
                                    // Example: playlist "p1" with videos v1, v2, v3 and mediaId
                                    // "p1|v2" gives ids "p1|v1", "p1|v2" and "p1|v3", sets the
                                    // index to 1, and loads "p1|v2".
                                    item.video.id = item.playlist_id + '|' + item.video.id;

                                    MediaBrowserCompat.MediaItem mediaItem = Utils.toMediaItem(
                                            Utils.videoInfoMediaMetadataHelper(item.video));

                                    if (TextUtils.equals(mediaId, item.video.id)) {
                                        service.mPlaylistCurrentIndex = queue.size();
                                    }

                                    queue.add(new MediaSessionCompat.QueueItem(mediaItem.getDescription(), queue.size()));
                                }

                                service.mMediaSession.setQueue(queue);
                                loadVod(queue.get(service.mPlaylistCurrentIndex).getDescription().getMediaId(), extras);
                            }
                        }

                        @Override
                        public void onFailure(Call<MediaApi.PlaylistItem[]> call, final Throwable t) {
                            // A request cancelled by releasePlayer reports nothing.
                            if (call.isCanceled()) {
                                return;
                            }
                            playlistCall = null;
                            handleError(t);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<MediaApi.Playlist> call, Throwable t) {
                // A request cancelled by releasePlayer reports nothing.
                if (call.isCanceled()) {
                    return;
                }
                playlistInfoCall = null;
                handleError(t);
            }
        });
    }

    private void updateMetadata(MediaMetadataCompat metadata) {
        service.mMediaSession.setMetadata(metadata);
    }

    /**
     * After the reset, the base class plays the URI directly, with no CMS request or queue.
     */
    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
        resetPlayback();
        super.onPlayFromUri(uri, extras);

        if (!service.mMediaSession.isActive()) {
            service.mMediaSession.setActive(true);
        }
    }

    /**
     * Tracking stops with every pause, whether it comes from a controller or from the base class
     * pausing playback.
     */
    @Override
    public void onPause() {
        super.onPause();
        tracker.stopTracking();
    }

    @Override
    protected void pausePlayback() {
        super.pausePlayback();
        tracker.stopTracking();
    }

    /**
     * Stopping tears the item down completely and deactivates the session. A later play or prepare
     * request activates it again.
     */
    @Override
    public void onStop() {
        resetPlayback();
        service.mMediaSession.setActive(false);
    }

    /**
     * Returns the service and session to an empty state before a new item loads. It clears the
     * playlist index and queue, and releases the player of every playback the service holds, which
     * cancels their pending requests and handler messages. It also resets the tracker, detaches
     * the live socket and empties the session extras.
     */
    private void resetPlayback() {
        service.stopSelf();
        service.mShouldPause = false;
        // -1 means no playlist item is selected. prepareMedia skips setting the active queue item
        // while it holds that value.
        service.mPlaylistCurrentIndex = -1;
        stateBuilder.setActiveQueueItemId(service.mPlaylistCurrentIndex);
        service.mMediaSession.setQueue(null);

        // Every registered playback is released, not only this one, so no other player keeps
        // running alongside the new item.
        for (MediaPlaybackCallback playback : service.mVideoPlaybackMap.values()) {
            playback.releasePlayer();
        }

        tracker.reset();

        // Listeners are removed before disconnecting, so no further event reaches eventHandler for
        // the old broadcast.
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }

        // The controller's extras bundle is cleared and then set again, so ad settings, broadcast
        // state, counters and video sizes all start empty for the next item.
        Bundle extras = service.mMediaSession.getController().getExtras();
        extras.clear();
        service.mMediaSession.setExtras(extras);
    }

    /**
     * The tracker is told the target position before the base class moves the player.
     */
    @Override
    public void onSeekTo(long pos) {
        tracker.seek(pos);
        super.onSeekTo(pos);
    }

    /**
     * After the base class handles a state change, three cases are added here. A live item without
     * a broadcast state is torn down when it starts buffering. The metadata duration is corrected
     * once the player is ready. Playback moves to the next queue item when an item ends.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        super.onPlayerStateChanged(playWhenReady, state);

        MediaMetadataCompat metadata;
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                metadata = service.mMediaSession.getController().getMetadata();

                // This test and the one in onPlayerError pick out a live item whose websocket has
                // not yet reported a broadcast state.
                if (metadata != null
                        && !TextUtils.isEmpty(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                        && metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).startsWith("live:")
                        && !service.mMediaSession.getController().getExtras().containsKey("broadcastingState")) {
                    resetPlayback();
                }
                break;

            case ExoPlayer.STATE_READY:
                metadata = service.mMediaSession.getController().getMetadata();

                // Duration from the API may differ from the stream. Example: metadata at 0 with
                // the player reporting 61000 ms republishes the metadata with 61000.
                if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != player.getDuration()) {
                    service.mMediaSession.setMetadata(new MediaMetadataCompat.Builder(metadata)
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration())
                            .build());
                }
                break;

            // The tracker records the end even when auto-skip is off.
            case ExoPlayer.STATE_ENDED:
                tracker.onEnded();

                if (!service.mShouldPlaylistAutoSkipToNext) {
                    break;
                }

                List<MediaSessionCompat.QueueItem> queue = service.mMediaSession.getController().getQueue();
                // Nothing happens on the last item. Otherwise the next item loads with null
                // extras, so its render type comes from its metadata.
                if (queue != null && (service.mPlaylistCurrentIndex != (queue.size() - 1))) {
                    // Play next.
                    service.mPlaylistCurrentIndex++;
                    service.mShouldPause = false;
                    loadVod(queue.get(service.mPlaylistCurrentIndex).getDescription().getMediaId(), null);
                }

                break;
        }
    }

    /**
     * Prepares an item for playback and publishes its derived settings. It marks the active queue
     * item and replaces any existing player. An item flagged as not public is refused with
     * NOT_PUBLIC. It then passes the metadata to the base class, hands the player to the tracker,
     * publishes the render type and ad tag in the session extras, and starts the buffered-position
     * poll.
     */
    @Override
    protected void prepareMedia(MediaMetadataCompat mediaMetadata, Bundle extras) {
        if (service.mPlaylistCurrentIndex != -1) {
            stateBuilder.setActiveQueueItemId(service.mPlaylistCurrentIndex);
        }

        // A null metadata skips both the player release and the public check, and goes straight to
        // the base class.
        if (mediaMetadata != null) {
            if (player != null) {
                for (MediaPlaybackCallback playback : service.mVideoPlaybackMap.values()) {
                    playback.releasePlayer();
                }
                tracker.reset();
            }

            // A missing IS_PUBLIC flag counts as public.
            if (!mediaMetadata.getBundle().getBoolean("IS_PUBLIC", true)) {
                handleHttpError(423, null);
                return;
            }
        }

        // The tracker is prepared only after the base class has prepared the item, and it receives
        // the player field as the base class leaves it.
        super.prepareMedia(mediaMetadata, extras);
        tracker.prepare(mediaMetadata, player);

        // The render type is taken from the caller's extras first, then from the metadata, and is
        // the plain type when neither provides it.
        int renderType = PrivobexMediaCore.VIDEO_RENDER_TYPE_PLAIN;
        if (extras != null && extras.containsKey("KEY_VIDEO_RENDER_TYPE")) {
            renderType = extras.getInt("KEY_VIDEO_RENDER_TYPE");
        } else if (mediaMetadata != null && mediaMetadata.containsKey("KEY_VIDEO_RENDER_TYPE")) {
            renderType = mediaMetadata.getBundle().getInt("KEY_VIDEO_RENDER_TYPE");
        }

        Bundle bundle = service.mMediaSession.getController().getExtras();
        bundle.putInt("KEY_VIDEO_RENDER_TYPE", renderType);

        // The ad tag is chosen per item by loadVod. Removing it when empty stops an earlier item's
        // ad from carrying over.
        String adTag = null;
        if (mediaMetadata != null && mediaMetadata.getBundle().containsKey("AD_TAG")) {
            adTag = mediaMetadata.getBundle().getString("AD_TAG");
        }

        if (TextUtils.isEmpty(adTag)) {
            bundle.remove("AD_TAG");
        } else {
            bundle.putString("AD_TAG", adTag);
        }

        service.mMediaSession.setExtras(bundle);
        // The poll starts one second after preparing, once releasePlayer or resetPlayback has
        // removed any earlier loop.
        eventHandler.sendEmptyMessageDelayed(1, 1000);
        tracker.play();
    }

    /**
     * Releases the player in the base class, then cancels any request still in flight. Cancelled
     * requests' failure callbacks return early without reporting an error. This also restores
     * auto-skip, drops all queued handler messages including the poll and pending live events, and
     * removes the render type from the session extras.
     */
    @Override
    public void releasePlayer() {
        super.releasePlayer();

        if (videoCall != null) {
            videoCall.cancel();
            videoCall = null;
        }

        if (playlistInfoCall != null) {
            playlistInfoCall.cancel();
            playlistInfoCall = null;
        }

        if (playlistCall != null) {
            playlistCall.cancel();
            playlistCall = null;
        }

        if (liveCall != null) {
            liveCall.cancel();
            liveCall = null;
        }

        // Auto-skip is turned back on with each release, so every new item starts with it enabled.
        service.mShouldPlaylistAutoSkipToNext = true;
        eventHandler.removeCallbacksAndMessages(null);

        Bundle bundle = service.mMediaSession.getController().getExtras();
        bundle.remove("KEY_VIDEO_RENDER_TYPE");
        service.mMediaSession.setExtras(bundle);
    }

    /**
     * Publishes the rendered video size in the session extras, with the height and width keys
     * written together.
     */
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Bundle bundle = service.mMediaSession.getController().getExtras();
        bundle.putInt("KEY_VOD_VIDEO_HEIGHT", height);
        bundle.putInt("KEY_VOD_VIDEO_WIDTH", width);
        service.mMediaSession.setExtras(bundle);
    }

    /**
     * Some source failures of a live item are suppressed. An HTTP error code from the stream
     * source is ignored while no broadcast state has been reported. Every other error goes to the
     * base class.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (error.type == ExoPlaybackException.TYPE_SOURCE
                && error.getSourceException() instanceof HttpDataSource.InvalidResponseCodeException) {
            MediaMetadataCompat metadata = service.mMediaSession.getController().getMetadata();
            if (metadata != null
                    && !TextUtils.isEmpty(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    && metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).startsWith("live:")
                    && !service.mMediaSession.getController().getExtras().containsKey("broadcastingState")) {
                return; /* ignore source errors of a live stream without a broadcasting state. */
            }
        }

        super.onPlayerError(error);
    }

    /**
     * Override to handle requests to play a specific mediaId in the queue.
     */
    @Override
    public void onSkipToQueueItem(long queueId) {
        // Queue ids are list positions, as built in loadPlaylist, so the id is used directly as
        // the index.
        List<MediaSessionCompat.QueueItem> queue = service.mMediaSession.getController().getQueue();
        // An id at or beyond the queue size, or a missing queue, is ignored. Example: a queue of 3
        // accepts ids 0 to 2.
        if (queue == null || queue.size() <= queueId) {
            return;
        }

        // Setting the index before loadVod makes the "once" ad check and the active queue item
        // refer to the chosen entry.
        service.mPlaylistCurrentIndex = (int) queueId;
        service.mShouldPause = false;
        loadVod(queue.get(service.mPlaylistCurrentIndex).getDescription().getMediaId(), null);
    }

    /**
     * Override to handle requests to skip to the next media item.
     */
    @Override
    public void onSkipToNext() {
        // Advances one item unless the current index is the last position. The new item loads with
        // null extras.
        List<MediaSessionCompat.QueueItem> queue = service.mMediaSession.getController().getQueue();
        if (queue != null && (service.mPlaylistCurrentIndex != (queue.size() - 1))) {
            service.mPlaylistCurrentIndex++;
            service.mShouldPause = false;
            loadVod(queue.get(service.mPlaylistCurrentIndex).getDescription().getMediaId(), null);
        }
    }

    /**
     * Override to handle requests to skip to the previous media item.
     */
    @Override
    public void onSkipToPrevious() {
        List<MediaSessionCompat.QueueItem> queue = service.mMediaSession.getController().getQueue();
        // At index 0 there is no previous item, so nothing happens.
        if (queue != null && service.mPlaylistCurrentIndex != 0) {
            service.mPlaylistCurrentIndex--;
            service.mShouldPause = false;
            loadVod(queue.get(service.mPlaylistCurrentIndex).getDescription().getMediaId(), null);
        }
    }
}
