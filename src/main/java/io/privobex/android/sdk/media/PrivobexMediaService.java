/*
 * Serves a media catalogue from a remote content service to media browser clients, and hosts the
 * media session that playback callbacks drive. A client connects through onGetRoot, which needs an
 * authorized credential. That call records the identity, sets up a disk-backed HTTP cache, builds
 * the Retrofit API and installs the playback callbacks, so it has to run before onLoadChildren or
 * onLoadItem use the API. Those two methods choose a request by the shape of the id, answer
 * asynchronously, and turn HTTP or parse failures into session error events through
 * handleHttpError and sendBrowserError. A map holding at most one entry keeps the last playlist or
 * ended-live child list between calls.
 */
package io.privobex.android.sdk.media;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.ikala.android.httptask.iKalaHttpUtils;
import com.squareup.moshi.JsonDataException;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.media.api.MediaApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

/**
 * Runs as a MediaBrowserServiceCompat, so the framework calls onCreate, onGetRoot, onLoadChildren
 * and onLoadItem, while every network answer comes back on a Retrofit callback.
 */
public final class PrivobexMediaService extends MediaBrowserServiceCompat {

    /**
     * Keys of mVideoPlaybackMap. ACTION_PLAY_CONTENT selects the callback the session uses and the
     * one stopped in onDestroy, and ACTION_PLAY_AD selects the second stored callback. The other
     * action names are not read in this class.
     */
    static final String ACTION_PLAY_AD = "ACTION_PLAY_AD";
    static final String ACTION_PLAY_CONTENT = "ACTION_PLAY_CONTENT";
    static final String ACTION_STOP_AD = "ACTION_STOP_AD";
    static final String ACTION_STOP_CONTENT = "ACTION_STOP_CONTENT";
    static final String ACTION_ATTACH_SURFACE = "ACTION_ATTACH_SURFACE";
    static final String ACTION_DETACH_SURFACE = "ACTION_DETACH_SURFACE";
    static final String ACTION_HAS_POSTROLL = "ACTION_HAS_POSTROLL";
    static final String ACTION_ALL_ADS_COMPLETED = "ACTION_ALL_ADS_COMPLETED";

    static final String PLAYER_SURFACE = "PLAYER_SURFACE";
    static final String SURFACE_TAG = "SURFACE_TAG";

    /**
     * Keys read from the root hints in onGetRoot. KEY_CREDENTIAL names both the nested bundle and
     * the parcelable inside it, and KEY_IDENTITY holds the identity string.
     */
    static final String KEY_CREDENTIAL = "KEY_CREDENTIAL";
    static final String KEY_IDENTITY = "KEY_IDENTITY";
    static final String KEY_PLAYLIST_AD_ONCE = "KEY_PLAYLIST_AD_ONCE";
    static final String KEY_PLAYLIST_AD_EVERY = "KEY_PLAYLIST_AD_EVERY";
    /**
     * Uses the same string as KEY_IDENTITY, so a command and a root hint carrying the identity
     * share one key.
     */
    static final String COMMAND_SET_IDENTITY = KEY_IDENTITY;

    private static final char PAGE_TOKEN_SEPARATOR = '|';
    /**
     * Live status value that marks an event as over; only then are its recorded videos listed.
     */
    static final String LIVE_EVENT_ENDED = "ended";

    /**
     * Holds at most one entry, because every put is preceded by clear. The entry is either the
     * last playlist's children keyed by its parentId, or an ended live event's videos keyed by
     * 'live:<id>'. It stays null until the first such load.
     */
    SimpleArrayMap<String, List<MediaBrowserCompat.MediaItem>> mMediaMetadataMap;
    /**
     * Created once, in the first authorized onGetRoot, and null before that, which onDestroy
     * checks.
     */
    ArrayMap<String, MediaPlaybackCallback> mVideoPlaybackMap;

    /**
     * Set on each authorized onGetRoot before createCmsService runs, which hands it to the
     * Retrofit builder.
     */
    Identity mIdentity;

    int mPlaylistCurrentIndex = -1;
    boolean mShouldPause = false;
    boolean mShouldPlaylistAutoSkipToNext = true;

    /**
     * Created in onCreate and released in onDestroy; media button intents and browser error events
     * go through it.
     */
    PrivobexMediaSession mMediaSession;

    /**
     * Built by createCmsService and null until the first authorized onGetRoot, so the load methods
     * rely on a client having connected first.
     */
    MediaApi mCmsServiceEndPoint;

    /**
     * Application label, returned to clients as the root id; onLoadChildren treats any parentId
     * starting with it as the paged video list.
     */
    private String mClientAppName;

    @Override
    public void onCreate() {
        super.onCreate();

        // The component passed is this package's media button receiver, so hardware media button
        // events reach this session.
        mMediaSession =
                new PrivobexMediaSession(this, PrivobexMediaService.class.getSimpleName(), new ComponentName(
                        getPackageName(), MediaButtonReceiver.class.getName()), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The map exists only after an authorized onGetRoot. When it does, the content callback is
        // stopped before the session is released.
        if (mVideoPlaybackMap != null) {
            mVideoPlaybackMap.get(ACTION_PLAY_CONTENT).onStop();
        }

        mMediaSession.release();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Hands media button intents delivered to the service to the session's callbacks before
        // the default start handling runs.
        MediaButtonReceiver.handleIntent(mMediaSession, startIntent);
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable final Bundle rootHints) {
        // Returning null refuses the connection. That happens when the hints, the credential
        // bundle or the authorization is missing.
        if (rootHints == null) {
            return null;
        }
        Bundle credentialBundle = rootHints.getBundle(KEY_CREDENTIAL);
        if (credentialBundle == null) {
            return null;
        }

        // The bundle is unparceled with the SDK's class loader so the Credential parcelable can be
        // instantiated; the default loader may not find that class.
        credentialBundle.setClassLoader(Credential.class.getClassLoader());
        credentialBundle.getParcelable(KEY_CREDENTIAL);

        // Authorization is checked only after the credential has been read out of the bundle.
        if (!Credential.isAuthorized()) {
            return null;
        }

        Credential.setContext(this);

        // A null or empty identity string falls back to the guest identity.
        String identity = rootHints.getString(KEY_IDENTITY);
        if (TextUtils.isEmpty(identity)) {
            mIdentity = Identity.GUEST;
        } else {
            mIdentity = new Identity(identity);
        }

        // config cache size half of storage
        long internalAvailableSpace = iKalaHttpUtils.getAvailableSpace(getCacheDir()) >> 1;
        long externalAvailableSpace = iKalaHttpUtils.getAvailableSpace(getExternalCacheDir()) >> 1;
        // Upper bound for the cache whatever the free space: 500 * 1024 * 1024 = 524,288,000
        // bytes, which still fits in int arithmetic.
        long maxSize = 500 * 1024 * 1024;
        File cacheDir;
        long size;
        // Picks the location with more space after halving, then caps it. Example: 2 GiB internal
        // free gives 1 GiB and 600 MiB external free gives 300 MiB, so the internal cache dir wins
        // and its size is capped to 524,288,000.
        if (externalAvailableSpace > internalAvailableSpace) {
            // Cache files go into a subfolder named after this class inside the chosen cache dir.
            cacheDir = new File(getExternalCacheDir(), PrivobexMediaService.class.getSimpleName());
            size = externalAvailableSpace;
        } else {
            cacheDir = new File(getCacheDir(), PrivobexMediaService.class.getSimpleName());
            size = internalAvailableSpace;
        }

        // Sets up the shared OkHttp client with the chosen cache; this runs again on every
        // authorized onGetRoot.
        iKalaHttpUtils.initOkHttpClient(iKalaHttpUtils.initCache(new OkHttpClient.Builder(), cacheDir,
                size < maxSize ? size : maxSize));

        // Must come after the identity is assigned above, because the API is built with mIdentity.
        createCmsService();

        // The callbacks are built only on the first connection and reused by every later client.
        if (mVideoPlaybackMap == null) {
            mVideoPlaybackMap = new ArrayMap<>();

            mVideoPlaybackMap.put(ACTION_PLAY_CONTENT, new PrivobexPlaybackCallback(this));
            mVideoPlaybackMap.put(ACTION_PLAY_AD, new DefaultMediaSessionCallback(this));

            // The content callback handles the session's transport controls; the ad callback is
            // only stored in the map here.
            mMediaSession.setCallback(mVideoPlaybackMap.get(ACTION_PLAY_CONTENT));
        }

        // The label is read again on each connection and becomes the root id.
        mClientAppName = getApplicationInfo().loadLabel(getPackageManager()).toString();

        return new BrowserRoot(mClientAppName, null);
    }

    /**
     * Builds the Retrofit interface from the current mIdentity and an interceptor that attaches
     * the app token, so callers must set mIdentity first.
     */
    void createCmsService() {

        // Credential.getKey() is called inside intercept, so each request carries the key current
        // at send time, not the key at build time.
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                Request request = original.newBuilder()
                        .addHeader("X-App-Token", Credential.getKey())
                        .build();

                return chain.proceed(request);
            }
        };

        // The system property points the CMS elsewhere, for example at a local server.
        String cmsServiceEndpoint = System.getProperty("privobex.cms.endpoint", "https://app.media-service.example");

        // The endpoint comes from the property read above, or the default when it is unset; the
        // identity and the header interceptor go to the shared Utils builder.
        Retrofit cmsServiceRetrofit = io.privobex.android.sdk.base.internal.Utils.createMemberRetrofit(
                cmsServiceEndpoint, mIdentity, new Interceptor[] { headerInterceptor });

        // Replaces any earlier API instance, so calls made after a reconnect use the newest
        // identity.
        mCmsServiceEndPoint = cmsServiceRetrofit.create(MediaApi.class);
    }

    /**
     * Reports a failure to connected controllers as a session event, because the detached Result
     * has already been answered with null. The reason and message travel as bundle extras.
     */
    private void sendBrowserError(@PrivobexMediaCore.ErrorReason.ErrorReasonType String errorReason,
                                  String errorMessage) {
        Bundle errorExtra = new Bundle();

        errorExtra.putString("KEY_MEDIA_BROWSER_ERROR_REASON", errorReason);
        errorExtra.putString("KEY_MEDIA_BROWSER_ERROR_MESSAGE", errorMessage);

        mMediaSession.sendSessionEvent("EVENT_MEDIA_BROWSER_SERVICE_ERROR", errorExtra);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaching lets the answer come later from a Retrofit callback. Every path below must
        // call sendResult exactly once, including the early return for an empty token.
        result.detach();
        // Three id shapes are handled: the root name, optionally followed by the separator and a
        // next-page URL; 'live:<id>'; and any other id, taken as a playlist id.
        if (parentId.startsWith(mClientAppName)) {
            final Callback<MediaApi.Video[]> callbackToGetChildList = new Callback<MediaApi.Video[]>() {
                @Override
                public void onResponse(Call<MediaApi.Video[]> call, retrofit2.Response<MediaApi.Video[]> response) {

                    if (response.isSuccessful()) {

                        // An empty page answers null rather than an empty list.
                        if (response.body().length <= 0) {
                            result.sendResult(null);
                        } else {
                            List<MediaBrowserCompat.MediaItem> childList = new ArrayList<>();

                            for (MediaApi.Video video : response.body()) {
                                childList.add(
                                        Utils.toMediaItem(Utils.videoInfoMediaMetadataHelper(video))
                                );
                            }

                            // Reads the next link from the pagination headers; an empty value
                            // means this was the last page.
                            String nextPageUrl = Utils.nextFromPaginationHeaderLinks(response);
                            if (!TextUtils.isEmpty(nextPageUrl)) {
                                // this mean there is next page, need to store link to item description for later search
                                HttpUrl nextUrl = HttpUrl.parse(nextPageUrl);
                                String originScheme = response.raw().request().url().scheme();

                                if (!TextUtils.equals(originScheme, nextUrl.scheme())) {
                                    nextPageUrl = nextUrl.newBuilder().scheme(originScheme).build().toString();
                                }
                                if (parentId.contains(String.valueOf(PAGE_TOKEN_SEPARATOR))) {
                                    nextPageUrl =
                                            parentId.substring(0, parentId.lastIndexOf(PAGE_TOKEN_SEPARATOR) + 1)
                                            + nextPageUrl;
                                } else {
                                    nextPageUrl = parentId + PAGE_TOKEN_SEPARATOR + nextPageUrl;
                                }

                                // The token rides on the last item's description extras, so a
                                // client asks for the next page by loading that token as a
                                // parentId.
                                childList.get(childList.size() - 1).getDescription().getExtras()
                                        .putString("KEY_PAGE_TOKEN", nextPageUrl);
                            }

                            result.sendResult(childList);
                        }
                    } else {
                        // The Result is answered first, then the error body is read and mapped to
                        // a reason. If reading the body fails, the exception's message is used
                        // instead.
                        result.sendResult(null);

                        String errorMessage;
                        try {
                            errorMessage = response.errorBody().string();
                        } catch (IOException e) {
                            errorMessage = Utils.message(e);
                        }
                        handleHttpError(response.code(), errorMessage);
                    }
                }

                @Override
                public void onFailure(Call<MediaApi.Video[]> call, Throwable t) {
                    String errorReason;

                    // A Moshi JsonDataException means a response arrived but did not fit the
                    // model; any other throwable counts as a network failure.
                    if (t instanceof JsonDataException) {
                        errorReason = "DATA_DESERIALIZE_ERROR";
                    } else {
                        errorReason = "NETWORK_ERROR";
                    }

                    result.sendResult(null);
                    sendBrowserError(errorReason, Utils.message(t));
                }
            };

            if (parentId.contains(String.valueOf(PAGE_TOKEN_SEPARATOR))) {
                // if it contains PAGE_TOKEN_SEPARATOR, it means to get next page data
                String nextPageUrl = parentId.substring(parentId.indexOf(String.valueOf(PAGE_TOKEN_SEPARATOR)) + 1);
                if (TextUtils.isEmpty(nextPageUrl)) { // wrong usage, response null
                    result.sendResult(null);
                    return;
                }

                mCmsServiceEndPoint.listVideosAt(nextPageUrl).enqueue(callbackToGetChildList);

            } else {
                mCmsServiceEndPoint.listVideos().enqueue(callbackToGetChildList);
            }
        } else if (parentId.startsWith("live:")) {
            // Served from the entry onLoadItem stores for an ended live event; otherwise the event
            // is fetched together with its videos.
            if (mMediaMetadataMap != null && mMediaMetadataMap.containsKey(parentId)) {
                result.sendResult(mMediaMetadataMap.get(parentId));
            } else {
                String liveId = parentId.substring("live:".length());

                Callback<MediaApi.Live> callbackGetLive = new Callback<MediaApi.Live>() {
                    @Override
                    public void onResponse(Call<MediaApi.Live> call, retrofit2.Response<MediaApi.Live> response) {

                        // Retrofit sets errorBody only for non-2xx responses, so this branch is
                        // the HTTP error case.
                        if (response.errorBody() != null) {
                            result.sendResult(null);

                            String errorMessage;
                            try {
                                errorMessage = response.errorBody().string();
                            } catch (IOException e) {
                                errorMessage = Utils.message(e);
                            }
                            handleHttpError(response.code(), errorMessage);
                        } else {
                            response.body().id = "live:" + response.body().id;
                            boolean isLiveEnded = TextUtils.equals(response.body().status, LIVE_EVENT_ENDED);

                            List<MediaBrowserCompat.MediaItem> childList = new ArrayList<>();

                            // Only an ended event with recorded videos lists them. A running
                            // event, or one with no videos, is answered with an empty list, not
                            // null.
                            if (isLiveEnded && response.body().videos != null && response.body().videos.length > 0) {
                                for (MediaApi.Video video : response.body().videos) {
                                    childList.add(
                                            Utils.toMediaItem(Utils.videoInfoMediaMetadataHelper(video))
                                    );
                                }
                            }

                            result.sendResult(childList);
                        }
                    }

                    @Override
                    public void onFailure(Call<MediaApi.Live> call, Throwable t) {
                        String errorReason;

                        if (t instanceof JsonDataException) {
                            errorReason = "DATA_DESERIALIZE_ERROR";
                        } else {
                            errorReason = "NETWORK_ERROR";
                        }

                        result.sendResult(null);
                        sendBrowserError(errorReason, Utils.message(t));
                    }
                };

                mCmsServiceEndPoint.getLiveWithVideos(liveId).enqueue(callbackGetLive);
            }
        } else {
            Callback<MediaApi.PlaylistItem[]> callbackForPlaylistItems = new Callback<MediaApi.PlaylistItem[]>() {
                @Override
                public void onResponse(Call<MediaApi.PlaylistItem[]> call, retrofit2.Response<MediaApi.PlaylistItem[]> response) {
                    if (response.isSuccessful()) {
                        if (response.body().length <= 0) {
                            result.sendResult(null);
                        } else {
                            // transform to MediaBrowserCompat.MediaItem
                            List<MediaBrowserCompat.MediaItem> childList = new ArrayList<>();

                            for (MediaApi.PlaylistItem item : response.body()) {
                                // Each video id is scoped by its playlist, e.g. playlist 'p1' and
                                // video 'v9' give 'p1|v9'.
                                item.video.id = item.playlist_id + PAGE_TOKEN_SEPARATOR + item.video.id;
                                childList.add(Utils.toMediaItem(Utils.videoInfoMediaMetadataHelper(item.video)));
                            }

                            // Clearing before the put keeps only this list, dropping any cached
                            // live entry.
                            if (mMediaMetadataMap == null) {
                                mMediaMetadataMap = new SimpleArrayMap<>();
                            } else {
                                mMediaMetadataMap.clear();
                            }

                            mMediaMetadataMap.put(parentId, childList);

                            result.sendResult(childList);
                        }
                    } else {
                        result.sendResult(null);
                        // Reports the requested parentId as the message; the error body is not
                        // read in this branch.
                        handleHttpError(response.code(), parentId);
                    }
                }

                @Override
                public void onFailure(Call<MediaApi.PlaylistItem[]> call, Throwable t) {
                    String errorReason;

                    if (t instanceof JsonDataException) {
                        errorReason = "DATA_DESERIALIZE_ERROR";
                    } else {
                        errorReason = "NETWORK_ERROR";
                    }

                    result.sendResult(null);
                    sendBrowserError(errorReason, Utils.message(t));
                }
            };

            mCmsServiceEndPoint.getPlaylistItems(parentId).enqueue(callbackForPlaylistItems);
        }

    }

    @Override
    public void onLoadItem(final String itemId, final Result<MediaBrowserCompat.MediaItem> result) {
        // Detached as in onLoadChildren. Ids are dispatched on the 'plist:' and 'live:' prefixes,
        // and any other id is fetched as a single video.
        result.detach();

        if (itemId.startsWith("plist:")) {
            // The prefix is stripped for the request, while the returned item takes the server's
            // id as its media id.
            String playlistId = itemId.substring("plist:".length());

            Callback<MediaApi.Playlist> getPlaylistCallback = new Callback<MediaApi.Playlist>() {
                @Override
                public void onResponse(Call<MediaApi.Playlist> call, retrofit2.Response<MediaApi.Playlist> response) {
                    if (response.isSuccessful()) {
                        // A playlist comes back as browsable. Its media id has no 'plist:' prefix,
                        // so loading its children goes to the playlist branch of onLoadChildren.
                        MediaBrowserCompat.MediaItem mediaItem =
                                new MediaBrowserCompat.MediaItem(
                                        new MediaDescriptionCompat.Builder()
                                                .setDescription(response.body().synopsis)
                                                .setTitle(response.body().title)
                                                .setMediaId(response.body().id)
                                                .setIconUri(Uri.parse(response.body().poster_url))
                                                .build(),
                                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                        result.sendResult(mediaItem);
                    } else {
                        result.sendResult(null);

                        String errorMessage;
                        try {
                            errorMessage = response.errorBody().string();
                        } catch (IOException e) {
                            errorMessage = Utils.message(e);
                        }
                        handleHttpError(response.code(), errorMessage);
                    }
                }

                @Override
                public void onFailure(Call<MediaApi.Playlist> call, Throwable t) {
                    String errorReason;

                    if (t instanceof JsonDataException) {
                        errorReason = "DATA_DESERIALIZE_ERROR";
                    } else {
                        errorReason = "NETWORK_ERROR";
                    }

                    result.sendResult(null);
                    sendBrowserError(errorReason, Utils.message(t));
                }
            };

            mCmsServiceEndPoint.getPlaylist(playlistId).enqueue(getPlaylistCallback);

        } else if (itemId.startsWith("live:")) {
            String liveId = itemId.substring("live:".length());

            Callback<MediaApi.Live> callbackGetLive = new Callback<MediaApi.Live>() {
                @Override
                public void onResponse(Call<MediaApi.Live> call, retrofit2.Response<MediaApi.Live> response) {

                    if (response.errorBody() != null) {
                        result.sendResult(null);

                        String errorMessage;
                        try {
                            errorMessage = response.errorBody().string();
                        } catch (IOException e) {
                            errorMessage = Utils.message(e);
                        }
                        handleHttpError(response.code(), errorMessage);
                    } else {
                        // The body's id is given the same 'live:' prefix as the requested itemId
                        // before conversion.
                        response.body().id = "live:" + response.body().id;
                        boolean isLiveEnded = TextUtils.equals(response.body().status, LIVE_EVENT_ENDED);

                        // For an ended event with videos, the child list is cached under itemId,
                        // so a later onLoadChildren with the same id is answered without a
                        // request.
                        if (isLiveEnded && response.body().videos != null && response.body().videos.length > 0) {
                            List<MediaBrowserCompat.MediaItem> childList = new ArrayList<>();

                            for (MediaApi.Video video : response.body().videos) {
                                childList.add(
                                        Utils.toMediaItem(Utils.videoInfoMediaMetadataHelper(video))
                                );
                            }

                            if (mMediaMetadataMap == null) {
                                mMediaMetadataMap = new SimpleArrayMap<>();
                            } else {
                                mMediaMetadataMap.clear();
                            }

                            mMediaMetadataMap.put(itemId, childList);
                        }

                        // The second argument passes whether the event is still running.
                        result.sendResult(
                                Utils.toMediaItem(Utils.videoInfoMediaMetadataHelper(response.body()),
                                        !isLiveEnded)
                        );
                    }
                }

                @Override
                public void onFailure(Call<MediaApi.Live> call, Throwable t) {
                    String errorReason;

                    if (t instanceof JsonDataException) {
                        errorReason = "DATA_DESERIALIZE_ERROR";
                    } else {
                        errorReason = "NETWORK_ERROR";
                    }

                    result.sendResult(null);
                    sendBrowserError(errorReason, Utils.message(t));
                }
            };

            mCmsServiceEndPoint.getLive(liveId).enqueue(callbackGetLive);
        } else {
            // Plain ids, including the 'playlist|video' ids built in onLoadChildren, go to
            // getVideo unchanged.
            Callback<MediaApi.Video> callbackForVideoInfo = new Callback<MediaApi.Video>() {
                @Override
                public void onResponse(Call<MediaApi.Video> call, retrofit2.Response<MediaApi.Video> response) {
                    if (response.isSuccessful()) {
                        // A successful response without a body answers null and reports no error.
                        if (response.body() == null) {
                            result.sendResult(null);
                        } else {
                            MediaMetadataCompat mediaMetadataCompat =
                                Utils.videoInfoMediaMetadataHelper(response.body());
                            result.sendResult(Utils.toMediaItem(mediaMetadataCompat));}
                    } else {
                        result.sendResult(null);

                        String errorMessage;
                        try {
                            errorMessage = response.errorBody().string();
                        } catch (IOException e) {
                            errorMessage = Utils.message(e);
                        }
                        handleHttpError(response.code(), errorMessage);
                    }
                }

                @Override
                public void onFailure(Call<MediaApi.Video> call, Throwable t) {
                    String errorReason;

                    if (t instanceof JsonDataException) {
                        errorReason = "DATA_DESERIALIZE_ERROR";
                    } else {
                        errorReason = "NETWORK_ERROR";
                    }

                    result.sendResult(null);
                    sendBrowserError(errorReason, Utils.message(t));
                }
            };

            mCmsServiceEndPoint.getVideo(itemId).enqueue(callbackForVideoInfo);
        }
    }

    /**
     * Only 403, 404 and 423 get their own reasons. Any other status, e.g. 401 or 500, is reported
     * as UNKNOWN with the same message.
     */
    private void handleHttpError(int errorCode, String errorMessage) {
        switch (errorCode) {
            case 403:
                sendBrowserError("MEDIA_PERMISSION_DENIAL", errorMessage);
                break;

            case 404:
                sendBrowserError("NOT_FOUND", errorMessage);
                break;

            case 423:
                sendBrowserError("NOT_PUBLIC", errorMessage);
                break;

            default:
                sendBrowserError("UNKNOWN", errorMessage);
        }
    }
}
