/*
 * Builds an activity whose only view is a FrameLayout, hands it to PrivobexMediaCore as the video
 * container, and connects the core's media browser as a guest. Once connected, it subscribes to
 * the browser root, prints every child, loads the first child again with getItem and asks the
 * controller to play it by media id. The finished flag is the only state shared with the outside:
 * a poller on another thread reads it. It goes true on STATE_PLAYING or STATE_ERROR, on an empty
 * root, on a browse or item failure, and when the connection fails. browseAndPlay runs only from
 * onConnected, because the controller and the root come from a connected browser.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;
import io.privobex.android.sdk.media.PrivobexMediaCore;

import java.util.List;

/** Connects to the media service, lists the root, and plays its first item. */
public class ExampleActivity extends Activity implements PrivobexMediaCore.UiContainer {

    /**
     * Created in onCreate and returned from getVideoContainer, so the core draws into the
     * activity's only view.
     */
    private FrameLayout videoContainer;
    private PrivobexMediaCore core;
    /** Set when the example has reached its end: refused, failed, or playing. */
    volatile boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoContainer = new FrameLayout(this);
        setContentView(videoContainer);

        // The credential gets its context before the core is created and connects; MediaTestBase
        // keeps the same order.
        Credential.setContext(this);
        // The activity itself is the UiContainer, so the core reaches the video container and the
        // onMediaBrowser hooks below. This callback overrides only onConnected, so a refused
        // connection ends the run through onMediaBrowserConnectionFailed.
        core = new PrivobexMediaCore(this, Identity.GUEST, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                browseAndPlay();
            }
        });
        // The connect is asynchronous: nothing more happens until a connection callback fires.
        core.getMediaBrowser().connect();
    }

    private void browseAndPlay() {
        // Kept final so the nested item callback can start playback on this controller.
        final MediaControllerCompat controller = core.getMediaController();
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                System.out.println("state " + state);
                // Only these two states end the run; connecting, buffering and other states are
                // just printed.
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING
                        || state.getState() == PlaybackStateCompat.STATE_ERROR) {
                    finished = true;
                }
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                // Metadata can arrive as null, so the description is read only when it is present.
                System.out.println("metadata " + (metadata == null ? null : metadata.getDescription()));
            }

            @Override
            public void onSessionEvent(String event, Bundle extras) {
                System.out.println("session event " + event + " " + extras);
            }
        });

        final MediaBrowserCompat browser = core.getMediaBrowser();
        // The children arrive later in onChildrenLoaded, on the callback path rather than as a
        // return value.
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem item : children) {
                    System.out.println("item " + item.getMediaId() + " " + item.getDescription().getTitle());
                }
                // With no children there is nothing to play, so the run ends after printing
                // nothing.
                if (children.isEmpty()) {
                    finished = true;
                    return;
                }
                // Only the first child is fetched again by id and played; the others are only
                // printed.
                browser.getItem(children.get(0).getMediaId(), new MediaBrowserCompat.ItemCallback() {
                    @Override
                    public void onItemLoaded(MediaBrowserCompat.MediaItem item) {
                        System.out.println("playing " + item.getMediaId() + " " + item.getDescription().getTitle());
                        // Null extras. Success shows up later as STATE_PLAYING in the controller
                        // callback, and that sets finished.
                        controller.getTransportControls().playFromMediaId(item.getMediaId(), null);
                    }

                    @Override
                    public void onError(@NonNull String itemId) {
                        System.out.println("item " + itemId + " failed to load");
                        finished = true;
                    }
                });
            }

            @Override
            public void onError(@NonNull String parentId) {
                System.out.println("browsing " + parentId + " failed");
                finished = true;
            }
        });
    }

    @NonNull
    @Override
    public ViewGroup getVideoContainer() {
        return videoContainer;
    }

    @Override
    public ViewGroup getAdContainer() {
        // No ad container is offered.
        return null;
    }

    /**
     * Nothing to release on unbind.
     */
    @Override
    public void onUnbind(PrivobexMediaCore privobexMediaCore) {
    }

    @Override
    public void onMediaBrowserConnected(PrivobexMediaCore privobexMediaCore) {
        System.out.println("connected to the media service");
    }

    @Override
    public void onMediaBrowserConnectionSuspended() {
        System.out.println("connection suspended");
    }

    @Override
    public void onMediaBrowserConnectionFailed() {
        System.out.println("connection failed: the credential was refused");
        // Without this the poller would wait for its full limit after a refused credential.
        finished = true;
    }
}
