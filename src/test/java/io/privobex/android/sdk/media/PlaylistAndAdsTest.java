/*
 * Tests playlist playback, where a media id "playlist|video" loads the playlist record and its
 * items, builds the session queue and starts the named item. Skips move through that queue and
 * stop at both ends. An item that ends advances to the next one. The ad tag is published for the
 * first item only in "once" mode and for each item in "every" mode. Custom actions sent from the
 * controller pause and resume the content around an ad and hold the content at its end while a
 * postroll is pending. playlist serves every route a playlist needs, and playing waits for a given
 * item.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import host.AndroidHost;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PlaylistAndAdsTest extends MediaTestBase {
    /**
     * One 60 s segment per item, so idleFor(61) carries an item past its end.
     */
    private static final String HLS = "#EXTM3U\n#EXTINF:60.0,\ns.ts\n#EXT-X-ENDLIST\n";

    /** Playlist id of v1..v3 (60 s each) whose ad tag http://ads.test/id plays in the given mode. */
    private void playlist(String id, String mode) {
        serve("/api/v1/member/playlists/" + id + "?", 200, "{\"id\":\"" + id + "\",\"title\":\"List " + id
                + "\",\"ad_tag\":{\"url\":\"http://ads.test/" + id + "\"},\"ad_play_mode\":\"" + mode + "\"}");
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            serve("/api/v1/member/videos/v" + i + "?", 200, video("v" + i, ""));
            // Builds a JSON array: the first item opens it with "[", later items are joined by
            // ",", and the closing "]" is appended when the route is served.
            items.append(i > 1 ? "," : "[").append("{\"playlist_id\":\"" + id + "\",\"video\":" + video("v" + i, "") + "}");
        }
        // The item list lives under the playlist path with a trailing "/", apart from the record
        // route ending in "?", so requests for either can be told apart.
        serve("/api/v1/member/playlists/" + id + "/", 200, items + "]");
        serve("/media/", 200, HLS);
    }

    private PlaybackStateCompat playing(String mediaId) {
        // Waits for PLAYING together with the expected media id, because a PLAYING state alone
        // could still belong to the previous item.
        AndroidHost.idleUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && mediaId.equals(controller.getMetadata().getDescription().getMediaId()), 10000);
        return controller.getPlaybackState();
    }

    @Test
    public void playlistQueueSkipsAndAdModes() throws Exception {
        playlist("p1", "once");
        playlist("p2", "every");
        connectAuthorized();
        MediaControllerCompat.TransportControls tc = controller.getTransportControls();
        tc.playFromMediaId("p1|v1", null);
        // Queue ids are the zero-based positions of the items, so v1 is 0 and v3 is 2.
        assertEquals(0, playing("p1|v1").getActiveQueueItemId());
        assertEquals("List p1", controller.getQueueTitle().toString());
        List<MediaSessionCompat.QueueItem> queue = controller.getQueue();
        assertEquals(3, queue.size());
        assertEquals(2, queue.get(2).getQueueId());
        assertEquals("p1|v3", queue.get(2).getDescription().getMediaId());
        // The first item of a "once" playlist carries the ad tag; the next item has none, as shown
        // after skipToNext.
        assertEquals("http://ads.test/p1", controller.getExtras().getString("AD_TAG"));

        // At index 0, skipToPrevious stays put; idleFor(0) runs the pending work before the index
        // is read.
        tc.skipToPrevious();
        idleFor(0);
        assertEquals(0, service.mPlaylistCurrentIndex);
        tc.skipToNext();
        assertEquals(1, playing("p1|v2").getActiveQueueItemId());
        assertFalse(controller.getExtras().containsKey("AD_TAG"));
        tc.skipToQueueItem(2);
        assertEquals(2, playing("p1|v3").getActiveQueueItemId());
        // At the last index (2), skipToNext leaves the index unchanged.
        tc.skipToNext();
        idleFor(0);
        assertEquals(2, service.mPlaylistCurrentIndex);
        tc.skipToPrevious();
        playing("p1|v2");
        // v2 plays its 60 s and ends, and the service then moves on to v3 without any command.
        idleFor(61);
        assertEquals(2, playing("p1|v3").getActiveQueueItemId());

        // Browsed first: played from the browse cache; "every" tags each item.
        assertEquals(3, children("p2").size());
        tc.playFromMediaId("p2|v2", null);
        assertEquals(1, playing("p2|v2").getActiveQueueItemId());
        assertEquals("List p2", controller.getQueueTitle().toString());
        assertEquals(3, controller.getQueue().size());
        // In "every" mode, item v2, not the first, still gets the playlist's ad tag.
        assertEquals("http://ads.test/p2", controller.getExtras().getString("AD_TAG"));
        assertEquals(1, requests.stream().filter(r -> r.getPath().startsWith("/api/v1/member/playlists/p2/")).count());
    }

    @Test
    public void playlistErrorsAndStopWhileLoading() throws Exception {
        playlist("p1", "once");
        // Holds the p1 record for 1 s, so that stop can arrive while it is still loading.
        routes.put("/api/v1/member/playlists/p1?", routes.get("/api/v1/member/playlists/p1?").setHeadersDelay(1, TimeUnit.SECONDS));
        serve("/api/v1/member/playlists/p9?", 404, "no p9");
        connectAuthorized();
        MediaControllerCompat.TransportControls tc = controller.getTransportControls();
        // p9's record answers 404, which is reported as NOT_FOUND.
        tc.playFromMediaId("p9|v1", null);
        AndroidHost.idleUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR, 10000);
        assertEquals("NOT_FOUND", controller.getPlaybackState().getErrorMessage());

        // Stopped before the playlist arrives: its late answer sets no queue and loads nothing.
        tc.playFromMediaId("p1|v1", null);
        // Lets the playlist request go out before stop, so the stop lands while the answer is
        // delayed.
        idleFor(0);
        tc.stop();
        // Waits 2 s of wall-clock time, longer than the 1 s delay, so the late answer has arrived
        // before the checks.
        long end = System.currentTimeMillis() + 2000;
        AndroidHost.idleUntil(() -> System.currentTimeMillis() > end, 5000);
        assertNull(controller.getQueue());
        assertFalse(requests.stream().anyMatch(r -> r.getPath().startsWith("/api/v1/member/playlists/p1/")));
        assertNotEquals(PlaybackStateCompat.STATE_ERROR, controller.getPlaybackState().getState());
    }

    @Test
    public void adsPauseAndResumeContentAndPostrollSkips() throws Exception {
        playlist("p1", "once");
        // The ad master has a single 640x360 variant, and /ad/v answers its v.m3u8 with one 60 s
        // segment.
        serve("/ad/m", 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360\nv.m3u8\n");
        serve("/ad/v", 200, HLS);
        connectAuthorized();
        MediaControllerCompat.TransportControls tc = controller.getTransportControls();
        tc.playFromMediaId("p1|v1", null);
        playing("p1|v1");
        // The content and ad players are held by separate callbacks, keyed by their action names.
        MediaPlaybackCallback content = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
        MediaPlaybackCallback ad = service.mVideoPlaybackMap.get("ACTION_PLAY_AD");
        idleFor(1);
        // Stopping content after a second of play leaves it PAUSED at 1000 ms or more, without
        // setting mShouldPause.
        tc.sendCustomAction("ACTION_STOP_CONTENT", null);
        idleFor(1);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        long position = content.player.getCurrentPosition();
        assertTrue(position >= 1000);
        assertFalse(service.mShouldPause);

        Bundle tag = new Bundle();
        tag.putString("AD_TAG", server.url("/ad/m.m3u8").toString());
        tc.sendCustomAction("ACTION_PLAY_AD", tag);
        // Waits until the ad's 640 width is published and its callback reports PLAYING.
        AndroidHost.idleUntil(() -> controller.getExtras().getInt("KEY_AD_VIDEO_WIDTH") == 640
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 10000);
        assertEquals(360, controller.getExtras().getInt("KEY_AD_VIDEO_HEIGHT"));
        // The ad callback's state (its active queue item id is -2) reaches the session.
        assertEquals(-2, controller.getPlaybackState().getActiveQueueItemId());
        assertTrue(ad.player.getPlayWhenReady());
        // The content position has not moved while the ad plays.
        assertEquals(position, content.player.getCurrentPosition());

        tc.sendCustomAction("ACTION_STOP_AD", null);
        idleFor(0);
        // Stopping the ad releases its player, leaving the field null.
        assertNull(ad.player);
        tc.sendCustomAction("ACTION_PLAY_CONTENT", null);
        assertEquals(0, playing("p1|v1").getActiveQueueItemId());
        // Content resumes at the paused position or later, still as queue item 0.
        assertTrue(content.player.getCurrentPosition() >= position);

        // A postroll holds the content at its end until all ads completed.
        tc.sendCustomAction("ACTION_HAS_POSTROLL", null);
        // After 61 s the content has ended, but the pending postroll keeps it STOPPED at index 0
        // instead of advancing; ALL_ADS_COMPLETED then moves on to v2.
        idleFor(61);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
        assertEquals(0, service.mPlaylistCurrentIndex);
        tc.sendCustomAction("ACTION_ALL_ADS_COMPLETED", null);
        assertEquals(1, playing("p1|v2").getActiveQueueItemId());
    }
}
