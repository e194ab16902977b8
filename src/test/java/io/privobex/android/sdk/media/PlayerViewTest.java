/*
 * Checks the video view the service places in videoContainer: its layout, that its GL surface
 * reaches the content player, and how display and plane projection modes reach the MDVRLibrary and
 * an IMA helper. play serves a CMS record with the given projection, a master playlist with two
 * variants and a 60 s media playlist under /media/. It then waits until the tagged view exists
 * with the projection mode expected for that projection. emitSurface stands in for a real surface
 * by calling the callbacks registered on Robolectric's fake surface holder, which is how the tests
 * create and remove the surface.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.asha.vrlib.MDVRLibrary;

import host.AndroidHost;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

public class PlayerViewTest extends MediaTestBase {

    private VideoGLSurfaceView play(String id, String projection) {
        serve("/api/v1/member/videos/" + id, 200, video(id, ",\"projection\":\"" + projection + "\""));
        serve("/media/" + id + ".m3u8", 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\nhi.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=640x360\nlo.m3u8\n");
        // Answers the variant playlists named in the master (hi.m3u8, lo.m3u8) under /media/ with
        // one finished 60 s segment.
        serve("/media/", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:60\n#EXTINF:60,\ns.ts\n#EXT-X-ENDLIST\n");
        controller.getTransportControls().playFromMediaId(id, null);
        // The projection mode is 207 for a flat video and 201 otherwise; waiting on it, not only
        // on the view, ensures the record's projection has been applied.
        AndroidHost.idleUntil(() -> videoView() != null && videoView().getMDVRLibrary().getProjectionMode()
                == (projection.equals("flat") ? 207 : 201), 10000);
        return videoView();
    }

    private VideoGLSurfaceView videoView() {
        // The service's view is found by the tag from the string resource, not by a view id.
        return (VideoGLSurfaceView) videoContainer.findViewWithTag(activity.getString(R.string.video_view_tag));
    }

    private static void emitSurface(VideoGLSurfaceView view, boolean created) {
        // The GLSurfaceView is child 0 of the VideoGLSurfaceView, and its shadow holds the fake
        // holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((GLSurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks while it runs cannot
        // disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    @Test
    public void playerViewFillsTheContainerAndHandsItsSurfaceToThePlayer() throws Exception {
        connectAuthorized();
        VideoGLSurfaceView view = play("v1", "flat");
        // The view sits in a holder that is itself a child of videoContainer, and both are sized
        // to match their parent.
        ViewGroup holder = (ViewGroup) view.getParent();
        assertSame(videoContainer, holder.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, holder.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        // The content callback is looked up by its action name; its player is the one the surface
        // must reach.
        final MediaPlaybackCallback content = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
        // Waits until the player has a video format and the session publishes 1280 as the width,
        // meaning the 1280x720 variant is playing.
        AndroidHost.idleUntil(() -> content.player.getVideoFormat() != null
                && controller.getExtras().getInt("KEY_VOD_VIDEO_WIDTH") == 1280, 10000);

        // A view of the video's own ratio: its size from the extras switches the projection to 209.
        view.layout(0, 0, 640, 360);
        // A 640x360 view has the same 16:9 ratio as the 1280x720 video.
        emitSurface(view, true);
        assertEquals(209, view.getMDVRLibrary().getProjectionMode());

        // Losing the surface detaches it, which disables the video renderer; a new one re-enables it.
        emitSurface(view, false);
        // The format returning to null shows that the video renderer was disabled after the
        // surface was detached.
        AndroidHost.idleUntil(() -> content.player.getVideoFormat() == null, 10000);
        emitSurface(view, true);
        AndroidHost.idleUntil(() -> content.player.getVideoFormat() != null, 10000);
    }

    @Test
    public void displayAndProjectionModesSwitchTheViewAndReachTheHelper() throws Exception {
        connectAuthorized();
        MDVRLibrary library = play("v1", "flat").getMDVRLibrary();
        // Cardboard mode sets interactive mode 5 and turns anti-distortion on; normal mode brings
        // back 2 for this flat video.
        core.setDisplayMode(PrivobexMediaCore.DISPLAY_MODE_CARDBOARD);
        assertEquals(PrivobexMediaCore.DISPLAY_MODE_CARDBOARD, library.getDisplayMode());
        assertEquals(5, library.getInteractiveMode());
        assertTrue(library.isAntiDistortionEnabled());
        core.setDisplayMode(PrivobexMediaCore.DISPLAY_MODE_NORMAL);
        assertEquals(2, library.getInteractiveMode());
        assertFalse(library.isAntiDistortionEnabled());

        final Object[] heard = new Object[3];
        // Installing a helper calls it back at once with the UI container (this test), the
        // controller and the current plane projection mode, which is FIT.
        core.setImaHelper(new PrivobexMediaCore.ImaHelperBase() {
            @Override
            public void setAdUiComponent(PrivobexMediaCore.UiContainer uiContainer) {
                heard[0] = uiContainer;
            }

            @Override
            public void setMediaControllerCompat(MediaControllerCompat mediaController) {
                heard[1] = mediaController;
            }

            @Override
            public void setPlaneProjectionMode(int planeProjectionMode) {
                heard[2] = planeProjectionMode;
            }
        });
        assertSame(this, heard[0]);
        assertSame(controller, heard[1]);
        assertEquals(PrivobexMediaCore.PLANE_PROJECTION_MODE_FIT, heard[2]);
        // CROP reaches the helper, and the same constant becomes the view's projection mode.
        core.setPlaneProjectionMode(PrivobexMediaCore.PLANE_PROJECTION_MODE_CROP);
        assertEquals(PrivobexMediaCore.PLANE_PROJECTION_MODE_CROP, heard[2]);
        assertEquals(PrivobexMediaCore.PLANE_PROJECTION_MODE_CROP, videoView().getMDVRLibrary().getProjectionMode());

        // A 360 video gets projection 201, which plane projection modes leave alone.
        library = play("v2", "equirectangular").getMDVRLibrary();
        // The 360 video starts in interactive mode 3, goes to 5 in cardboard mode and back to 3 in
        // normal mode.
        assertEquals(3, library.getInteractiveMode());
        core.setDisplayMode(PrivobexMediaCore.DISPLAY_MODE_CARDBOARD);
        assertEquals(5, library.getInteractiveMode());
        core.setDisplayMode(PrivobexMediaCore.DISPLAY_MODE_NORMAL);
        assertEquals(3, library.getInteractiveMode());
        core.setPlaneProjectionMode(PrivobexMediaCore.PLANE_PROJECTION_MODE_FIT);
        assertEquals(201, videoView().getMDVRLibrary().getProjectionMode());
    }
}
