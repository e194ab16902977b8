/*
 * Every test starts from fresh fields built by startHost. It sets a prefix dispatcher and starts
 * the server, points both endpoint properties at it, builds an activity with a FrameLayout, sets
 * the credential context, forces authorization off and binds the service. Tests then call connect
 * or connectAuthorized. These record the UI container's hooks as "ui …" strings and the browser
 * callbacks as plain strings in calls, in arrival order; controller callbacks go into states and
 * sessionEvents. children and item turn the browser's asynchronous answers into return values by
 * idling the looper until a callback fires.
 */
package io.privobex.android.sdk.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import host.AndroidHost;
import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Hosts the SDK as an app does: an activity is the UI container, PrivobexMediaCore's browser
 * connects to the bound PrivobexMediaService, and a local server stands in for the CMS, the
 * analytics endpoint and the media files. The longest matching path prefix answers; others get 404.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MediaTestBase implements PrivobexMediaCore.UiContainer {
    protected final MockWebServer server = new MockWebServer();
    /**
     * A concurrent map because tests add routes while the dispatcher reads them on the server's
     * thread; requests is copy-on-write for the same reason.
     */
    protected final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    protected final List<String> calls = new ArrayList<>();
    protected final List<PlaybackStateCompat> states = new ArrayList<>();
    protected final List<String> sessionEvents = new ArrayList<>();
    protected Activity activity;
    protected FrameLayout videoContainer;
    protected PrivobexMediaCore core;
    protected MediaControllerCompat controller;
    protected ServiceController<PrivobexMediaService> serviceController;
    protected PrivobexMediaService service;

    @Before
    public void startHost() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // The longest registered prefix wins. With "/a" and "/a/b" both registered, a
                // request for "/a/b?x" gets the "/a/b" response.
                String match = "";
                for (String prefix : routes.keySet()) {
                    if (request.getPath().startsWith(prefix) && prefix.length() > match.length()) {
                        match = prefix;
                    }
                }
                // An unmatched path gets a 404 whose body, "unknown <path>", then shows up as the
                // error message.
                return match.isEmpty() ? new MockResponse().setResponseCode(404).setBody("unknown " + request.getPath())
                        : routes.get(match);
            }
        });
        server.start();
        // Both endpoints point at the server root and are set before the service is bound and
        // before any core exists.
        System.setProperty("privobex.cms.endpoint", server.url("/").toString());
        System.setProperty("privobex.analytics.endpoint", server.url("/").toString());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        videoContainer = new FrameLayout(activity);
        activity.setContentView(videoContainer);
        Credential.setContext(activity);
        // Each test starts unauthorized; connectAuthorized turns it on.
        setAuthorized(false);
        serviceController = AndroidHost.bindMediaService();
        service = serviceController.get();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The test's own call: the licence server is not rebuilt, so nothing else authorizes. */
    protected static void setAuthorized(boolean authorized) throws Exception {
        // The field is static, hence the null receiver in set.
        Field field = Credential.class.getDeclaredField("authorized");
        field.setAccessible(true);
        field.set(null, authorized);
    }

    protected void connect() {
        core = new PrivobexMediaCore(this, Identity.GUEST, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                calls.add("connected");
            }

            @Override
            public void onConnectionFailed() {
                calls.add("failed");
            }
        });
        core.getMediaBrowser().connect();
        // Either outcome ends the wait, because a refused credential never reaches onConnected.
        AndroidHost.idleUntil(() -> calls.contains("connected") || calls.contains("failed"), 10000);
        // Null after a failed connection, so callbacks are registered only on a connected core.
        controller = core.getMediaController();
        if (controller != null) {
            controller.registerCallback(new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    states.add(state);
                }

                @Override
                public void onSessionEvent(String event, android.os.Bundle extras) {
                    // Recorded as "event reason message". A missing key prints null, as in "ccu
                    // null null".
                    sessionEvents.add(event + " " + extras.getString(PrivobexMediaCore.KEY_MEDIA_BROWSER_ERROR_REASON)
                            + " " + extras.getString(PrivobexMediaCore.KEY_MEDIA_BROWSER_ERROR_MESSAGE));
                }
            });
        }
    }

    protected void connectAuthorized() throws Exception {
        setAuthorized(true);
        connect();
    }

    /** The children of parentId, or null when the service answered null. */
    protected List<MediaBrowserCompat.MediaItem> children(String parentId) {
        // A list holds the answer because the anonymous callback cannot assign a local variable;
        // only the first answer is returned.
        final List<List<MediaBrowserCompat.MediaItem>> result = new ArrayList<>();
        core.getMediaBrowser().subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                result.add(children);
            }

            @Override
            public void onError(String id) {
                result.add(null);
            }
        });
        AndroidHost.idleUntil(() -> !result.isEmpty(), 10000);
        // Unsubscribing lets a later call subscribe to the same parent again, and it stops later
        // notifications from reaching this finished callback.
        core.getMediaBrowser().unsubscribe(parentId);
        return result.get(0);
    }

    protected MediaBrowserCompat.MediaItem item(String itemId) {
        final List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        core.getMediaBrowser().getItem(itemId, new MediaBrowserCompat.ItemCallback() {
            @Override
            public void onItemLoaded(MediaBrowserCompat.MediaItem item) {
                result.add(item);
            }

            @Override
            public void onError(String id) {
                // A failed item load answers null, in the same way as children.
                result.add(null);
            }
        });
        AndroidHost.idleUntil(() -> !result.isEmpty(), 10000);
        return result.get(0);
    }

    /** Moves the main looper's clock, and with it the player's, on by that many seconds. */
    protected static void idleFor(int seconds) {
        // Runs everything due on the main looper within that span, timed tasks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A local port that nothing listens on now: a server can take it, and a connection to it is refused. */
    protected static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected void serve(String pathPrefix, int code, String body) {
        // Registering the same prefix again replaces the earlier answer, as BrowseTest does to
        // change what v1 returns.
        routes.put(pathPrefix, new MockResponse().setResponseCode(code).setBody(body));
    }

    /** A CMS video as JSON; extra holds more fields, each beginning with a comma. */
    protected String video(String id, String extra) {
        return "{\"id\":\"" + id + "\",\"account_id\":\"acc\",\"title\":\"Title " + id + "\",\"synopsis\":\"About " + id
                + "\",\"duration\":\"4\",\"available\":true,\"poster_url\":\"http://img.test/" + id + ".png\","
                + "\"stream_url\":\"" + server.url("/media/" + id + ".m3u8") + "\"" + extra + "}";
    }

    @Override
    public ViewGroup getVideoContainer() {
        return videoContainer;
    }

    @Override
    public ViewGroup getAdContainer() {
        // No ad container is offered.
        return null;
    }

    @Override
    public void onUnbind(PrivobexMediaCore privobexMediaCore) {
        // Each hook adds one string to calls, so tests can check the order of the container hooks
        // against the browser callbacks.
        calls.add("unbind");
    }

    @Override
    public void onMediaBrowserConnected(PrivobexMediaCore privobexMediaCore) {
        calls.add("ui connected");
    }

    @Override
    public void onMediaBrowserConnectionSuspended() {
        calls.add("ui suspended");
    }

    @Override
    public void onMediaBrowserConnectionFailed() {
        calls.add("ui failed");
    }
}
