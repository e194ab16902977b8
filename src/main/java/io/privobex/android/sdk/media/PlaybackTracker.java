/*
 * Reports playback analytics events for one media item at a time to a remote endpoint through
 * Retrofit. prepare reads the item's ids from its metadata, creates a session id and sends "init".
 * play sends "start" and starts a 30-second handler loop that sends "view" events for the position
 * range since lastPosition. seek, stopTracking and onEnded report the open range before moving or
 * stopping it, and after "end" a seek resumes tracking. Events are dropped while mediaId is null,
 * and each request is enqueued with a callback that ignores the result.
 */
package io.privobex.android.sdk.media;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.google.android.exoplayer2.ExoPlayer;
import com.ikala.android.httptask.iKalaHttpUtils;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.internal.AppPrefsCookiePersistor;
import io.privobex.android.sdk.media.api.AnalyticsApi;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

class PlaybackTracker {

    private final static String TAG = PlaybackTracker.class.getSimpleName();

    // variables for tracking
    private final AnalyticsApi api;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so progressRunnable
     * runs on that thread.
     */
    private Handler handler = new Handler();
    private ExoPlayer player;
    /**
     * True while progressRunnable is kept scheduled; startTracking and seek check it to avoid
     * posting the runnable twice.
     */
    private boolean tracking = false;
    /**
     * Set by onEnded so that a later seek restarts tracking without a new "start" event.
     */
    private boolean ended = false;
    /**
     * Player position in milliseconds where the range not yet sent as a "view" begins.
     */
    private long lastPosition;

    // information for this session
    private String accountId;
    private String mediaId;
    private String sessionId;
    private String parentId;
    private String title;
    private String customDimension1;
    private String customDimension2;
    private String mediaType;

    public PlaybackTracker() {
        api = createRetrofit().create(AnalyticsApi.class);
    }

    private Retrofit createRetrofit() {
        // Constructing the tracker calls Credential.getContext() for the cookie persistor, so
        // cookies from the endpoint are kept in app preferences.
        OkHttpClient.Builder httpClientBuilder = iKalaHttpUtils.getOkHttpClient().newBuilder()
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new AppPrefsCookiePersistor(Credential.getContext())));
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("privobex.analytics.endpoint", "https://sa.privobex.net/"))
                .callFactory(httpClientBuilder.build())
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
    }

    public void prepare(MediaMetadataCompat metadata, ExoPlayer mediaPlayer) {
        if (metadata == null) {
            return;
        }
        tracking = false;
        player = mediaPlayer;
        parseMetadata(metadata);
        // A fresh 16-character session id per prepared item keeps its events apart from the
        // previous item's.
        sessionId = Utils.randomStr(16);
        sendEvent("init");
    }

    public void play() {
        sendEvent("start");
        startTracking();
    }

    public void startTracking() {
        if (tracking) {
            return;
        }
        lastPosition = currentPosition();
        scheduleProgress();
        tracking = true;
    }

    public void seek(long position) {
        if (tracking) {
            reportProgress();
            // The range up to the current position is reported first, then the next range starts
            // at the seek target.
            lastPosition = position;
            scheduleProgress();
        } else if (ended) {
            // After the end of playback, seeking starts a new range and tracking loop.
            lastPosition = position;
            scheduleProgress();
            tracking = true;
            ended = false;
        }
    }

    public void stopTracking() {
        if (!tracking) {
            return;
        }

        reportProgress();
        tracking = false;
    }

    public void onEnded() {
        stopTracking();
        sendEvent("end");
        ended = true;
    }

    public void reset() {
        stopTracking();

        accountId = null;
        mediaId = null;
        parentId = null;
        title = null;
        player = null;
        mediaType = null;
    }

    private void reportProgress() {
        handler.removeCallbacks(progressRunnable);
        // Ranges under one second are not sent: from 5000 to 5800 ms nothing is sent. lastPosition
        // is not advanced here; callers reset it.
        final long startPosition = lastPosition;
        final long endPosition = currentPosition();
        if (endPosition - startPosition >= 1000) {
            sendEvent("view", startPosition, endPosition);
        }
    }

    private void scheduleProgress() {
        handler.postDelayed(progressRunnable, 30000);
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            final long startPosition = lastPosition;
            final long endPosition = currentPosition();
            // Only ranges over 30 seconds are sent: from 0 to exactly 30000 ms nothing is sent and
            // the next check waits another 30 seconds; backward positions never send.
            if (endPosition - startPosition > 30000) {
                sendEvent("view", startPosition, endPosition);
                lastPosition = endPosition;
            }

            // The runnable always reposts itself, so the loop runs until reportProgress removes
            // it.
            scheduleProgress();
        }
    };

    private void parseMetadata(MediaMetadataCompat metadata) {
        accountId = metadata.getBundle().getString("ACCOUNT_ID");
        String rawMediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

        // the raw id is either "parentId|mediaId", "live:mediaId" or a plain media id
        mediaType = "vod";
        // The pipe case is checked first and splits at the last pipe: "a|b|c" gives parent "a|b"
        // and media "c", and "live:x|y" is treated as vod.
        if (rawMediaId.contains("|")) {
            parentId = rawMediaId.substring(0, rawMediaId.lastIndexOf("|"));
            mediaId = rawMediaId.substring(rawMediaId.lastIndexOf("|") + 1, rawMediaId.length());
        } else if (rawMediaId.startsWith("live:")) {
            mediaType = "live";
            mediaId = rawMediaId.substring("live:".length());
        } else {
            mediaId = rawMediaId;
        }

        title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
    }

    private long currentPosition() {
        if (player == null) {
            // Without a player every position reads as 0.
            return 0;
        }
        return player.getCurrentPosition();
    }

    private int toSeconds(long milliseconds) {
        // Truncates toward zero: 1999 ms becomes 1 second.
        return (int) (milliseconds / 1000);
    }

    private void sendEvent(String name) {
        sendEvent(name, null, null);
    }

    private void sendEvent(String name, @Nullable Long startPosition, @Nullable Long endPosition) {
        if (mediaId == null) {
            return;
        }

        Integer startSeconds = null;
        if (startPosition != null) {
            startSeconds = toSeconds(startPosition);
        }
        Integer endSeconds = null;
        if (endPosition != null) {
            endSeconds = toSeconds(endPosition);
        }
        Integer autoPlay = null;
        if (name.equals("start")) {
            // Autoplay is reported only on "start", as 1 when the player will play as soon as it
            // is ready.
            autoPlay = player.getPlayWhenReady() ? 1 : 0;
        }

        long timestamp = System.currentTimeMillis();
        String externalVideoId = null;
        Call<ResponseBody> call = api.trackEvent(accountId, mediaId, parentId, name, startSeconds, endSeconds, autoPlay, timestamp, sessionId, mediaType, title, customDimension1, customDimension2, externalVideoId);
        call.enqueue(noOpCallback);
    }

    private final Callback<ResponseBody> noOpCallback = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
        }
    };

}
