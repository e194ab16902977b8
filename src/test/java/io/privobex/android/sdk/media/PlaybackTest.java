/*
 * Tests the media service's session by driving it through a MediaControllerCompat under
 * Robolectric, with the mock server answering CMS records and HLS playlists. The checks cover the
 * playback states, metadata, extras and error messages the session publishes. Each test registers
 * its routes with serve, calls connectAuthorized, then sends transport controls and waits with
 * await. await first drains the main looper so the session receives the command, then polls the
 * published state. The controller, states, requests, routes and service fields are inherited from
 * MediaTestBase and shared by every test here. The cases cover loading, preparing without audio
 * focus, seeking, focus and noisy handling, analytics beacons, player errors, the media button and
 * service destruction.
 */
package io.privobex.android.sdk.media;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_CONNECTING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import host.AndroidHost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

public class PlaybackTest extends MediaTestBase {

    /**
     * A finished playlist with one 60 s segment, so the player knows a 60000 ms duration; the seek
     * clamping and duration checks depend on that length.
     */
    private static final String VOD = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:60,\ns0.ts\n#EXT-X-ENDLIST\n";

    /**
     * Registers both routes a media id needs: the CMS record under the member videos path and the
     * stream playlist under /media/, both answered with status 200.
     */
    private void serveVideo(String id, String json, String playlist) {
        serve("/api/v1/member/videos/" + id + "?", 200, json);
        serve("/media/" + id + ".m3u8", 200, playlist);
    }

    private MediaControllerCompat.TransportControls controls() {
        return controller.getTransportControls();
    }

    /** Lets the session hear what was sent, then waits for the state. */
    private PlaybackStateCompat await(int state) {
        // Draining the main looper delivers the queued controller command to the session; until it
        // runs, the polled state would still be the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 10000 ms, then returns whatever state is current, so a timeout shows up
        // as a failing assertion in the caller.
        AndroidHost.idleUntil(() -> controller.getPlaybackState().getState() == state, 10000);
        return controller.getPlaybackState();
    }

    /**
     * The awaited state may be STATE_ERROR, which lets the same helper check ids that fail to
     * load.
     */
    private PlaybackStateCompat play(String id, Bundle extras, int state) {
        controls().playFromMediaId(id, extras);
        return await(state);
    }

    /**
     * The shadow records the last focus request, so tests can check whether focus was asked for
     * and can reach the listener the service registered.
     */
    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playFromMediaIdLoadsAndPlays() throws Exception {
        // An open playlist: unknown duration, so the 1 s poll republishes the growing position.
        serveVideo("v1", video("v1", ",\"projection\":\"flat\",\"ad_tag\":{\"url\":\"http://ads.test/t\"}"),
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\ns0.ts\n");
        serveVideo("v2", video("v2", ",\"projection\":\"equirectangular\""), VOD);
        // Every ":true" in the record built by video() is turned into ":false"; the session then
        // answers v3 with NOT_PUBLIC below.
        serveVideo("v3", video("v3", "").replace(":true", ":false"), VOD);
        // The 404 body "no v4" comes back later in the error extras under
        // EVENT_PLAYER_ERROR_MESSAGE.
        serve("/api/v1/member/videos/v4?", 404, "no v4");
        connectAuthorized();
        Bundle extras = new Bundle();
        // Playback should start 10 s in, and render type 2 is forced even though v1's projection
        // is flat.
        extras.putLong(PrivobexMediaCore.PLAY_OPTION_SEEK_TIME, 10000);
        extras.putInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE, 2);

        long position = play("v1", extras, STATE_PLAYING).getPosition();
        // All published states joined as "n," must match CONNECTING (8), then BUFFERING (6), then
        // end on PLAYING (3), with any other states allowed in between.
        assertTrue(states.stream().map(s -> s.getState() + ",").collect(Collectors.joining()).matches("8,(.*,)?6,(.*,)?3,"));
        // The position starts at the 10000 ms seek, and staying under 11000 shows that less than a
        // second of playback has passed.
        assertTrue(position >= 10000 && position < 11000);
        assertEquals("Title v1", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertEquals(2, controller.getExtras().getInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE));
        assertEquals("http://ads.test/t", controller.getExtras().getString("AD_TAG"));
        // After three more seconds the poll must have republished the growing position, which is
        // why it has passed 12000.
        idleFor(3);
        assertEquals(STATE_PLAYING, controller.getPlaybackState().getState());
        assertTrue(controller.getPlaybackState().getPosition() >= 12000);

        // Without extras the render type comes from the projection; no ad tag, no AD_TAG; the player's duration.
        play("v2", null, STATE_PLAYING);
        // With null extras, v2's equirectangular projection alone yields render type 2.
        assertEquals(2, controller.getExtras().getInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE));
        assertFalse(controller.getExtras().containsKey("AD_TAG"));
        // 60000 is the 60 s EXTINF of VOD, read from the player after loading.
        assertEquals(60000, controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));

        assertEquals("NOT_PUBLIC", play("v3", null, STATE_ERROR).getErrorMessage());
        // A CMS 404 maps to NOT_FOUND, and the response body is carried in the state extras.
        PlaybackStateCompat state = play("v4", null, STATE_ERROR);
        assertEquals("NOT_FOUND", state.getErrorMessage());
        assertEquals("no v4", state.getExtras().getString(PrivobexMediaCore.EVENT_PLAYER_ERROR_MESSAGE));
    }

    @Test
    public void prepareFromMediaIdPreparesPausedWithoutFocus() throws Exception {
        serveVideo("v1", video("v1", ""), VOD);
        connectAuthorized();
        // Preparing stops at PAUSED at position 0 without asking for audio focus; only the later
        // play() requests it.
        controls().prepareFromMediaId("v1", null);
        assertEquals(0, await(STATE_PAUSED).getPosition());
        assertNull(audio().getLastAudioFocusRequest());

        controls().play();
        await(STATE_PLAYING);
        assertNotNull(audio().getLastAudioFocusRequest());
    }

    @Test
    public void transportControlsFocusAndNoisyFollowTheCode() throws Exception {
        serveVideo("v1", video("v1", ""), VOD);
        connectAuthorized();
        play("v1", null, STATE_PLAYING);
        // A record without a projection and no extras gives render type 1.
        assertEquals(1, controller.getExtras().getInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE));
        idleFor(3);
        controls().pause();
        // Three seconds of play before pausing leave the position at 3000 or more.
        assertTrue(await(STATE_PAUSED).getPosition() >= 3000);
        controls().seekTo(20000);
        assertEquals(20000, await(STATE_PAUSED).getPosition());
        // Fast forward adds 5000 ms (20000 to 25000) and rewind takes 5000 ms back; from 2000,
        // rewind clamps to 0.
        controls().fastForward();
        assertEquals(25000, await(STATE_PAUSED).getPosition());
        controls().rewind();
        assertEquals(20000, await(STATE_PAUSED).getPosition());
        controls().seekTo(2000);
        controls().rewind();
        assertEquals(0, await(STATE_PAUSED).getPosition());
        // No fast forward past the duration.
        controls().seekTo(58000);
        // From 58000, adding 5000 would give 63000, past the 60000 duration, so the position stays
        // at 58000.
        controls().fastForward();
        assertEquals(58000, await(STATE_PAUSED).getPosition());

        controls().play();
        await(STATE_PLAYING);
        // The listener comes from the focus request made by the last play, so the focus changes
        // below go through the service's own handler.
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;
        // A transient loss pauses and a later gain resumes; a can-duck loss leaves playback
        // PLAYING.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await(STATE_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(STATE_PLAYING);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(STATE_PLAYING, await(STATE_PLAYING).getState());

        // The noisy broadcast pauses playback, and stop then clears the state to STATE_NONE.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        await(STATE_PAUSED);
        controls().stop();
        await(STATE_NONE);

        // Stopped while the CMS answer is on its way: the cancelled request reports no error.
        routes.put("/api/v1/member/videos/v1?", routes.get("/api/v1/member/videos/v1?").setHeadersDelay(1, TimeUnit.SECONDS));
        // The 1 s header delay keeps the CMS answer in flight, so the session is still CONNECTING
        // when stop arrives.
        play("v1", null, STATE_CONNECTING);
        controls().stop();
        // Waits 2 s of wall-clock time, past the 1 s delay, so the late answer has arrived before
        // the state is checked.
        long end = System.currentTimeMillis() + 2000;
        AndroidHost.idleUntil(() -> System.currentTimeMillis() > end, 5000);
        assertNotEquals(STATE_ERROR, controller.getPlaybackState().getState());
    }

    @Test
    public void analyticsHearInitStartViewAndEnd() throws Exception {
        // A finished playlist of one 10 s segment, so the last play section runs to the end and
        // the session reaches STOPPED.
        serveVideo("v1", video("v1", ""), "#EXTM3U\n#EXTINF:10,\ns0.ts\n#EXT-X-ENDLIST\n");
        connectAuthorized();
        play("v1", null, STATE_PLAYING);
        // Plays 0 to 3 s, seeks to 5 s, plays to 7 s, pauses, then plays from 7 s to the 10 s end;
        // these give the three view ranges expected below.
        idleFor(3);
        controls().seekTo(5000);
        await(STATE_PLAYING);
        idleFor(2);
        controls().pause();
        await(STATE_PAUSED);
        controls().play();
        await(STATE_PLAYING);
        idleFor(3);
        await(STATE_STOPPED);

        // Beacons arrive at the mock server asynchronously, so the test waits for all six before
        // reading them.
        AndroidHost.idleUntil(() -> analytics().size() >= 6, 10000);
        List<HttpUrl> hits = analytics();
        // Each hit becomes event plus "start-end" when a range is present, plus auto when present,
        // so a start hit with auto=1 reads "start1"; sorting removes any dependence on arrival
        // order.
        assertEquals(Arrays.asList("end", "init", "start1", "view0-3", "view5-7", "view7-10"), hits.stream()
                .map(u -> u.queryParameter("event") + (u.queryParameter("start") == null ? "" : u.queryParameter("start")
                        + "-" + u.queryParameter("end")) + (u.queryParameter("auto") == null ? "" : u.queryParameter("auto")))
                .sorted().collect(Collectors.toList()));
        for (HttpUrl u : hits) {
            assertEquals("acc", u.queryParameter("account"));
            assertEquals("v1", u.queryParameter("video"));
            assertEquals("vod", u.queryParameter("mode"));
            assertEquals("Title v1", u.queryParameter("videoname"));
            assertNotNull(u.queryParameter("ts"));
            assertEquals(hits.get(0).queryParameter("session"), u.queryParameter("session"));
        }
        // All hits share the first hit's session id, which is 16 characters long.
        assertEquals(16, hits.get(0).queryParameter("session").length());
    }

    /**
     * Collects the analytics beacon URLs among all requests the mock server recorded, in the order
     * they were recorded.
     */
    private List<HttpUrl> analytics() {
        return requests.stream().map(r -> r.getRequestUrl())
                .filter(u -> u.encodedPath().equals("/v1/t/1.gif")).collect(Collectors.toList());
    }

    @Test
    public void playerErrorsGiveStateErrors() throws Exception {
        // e1 answers 500 and e3.bin answers a body no extractor recognises; the e2 and rtmp cases
        // use a port from freePort(), where the expected errors show that the connection fails.
        serve("/media/e1.m3u8", 500, "down");
        serve("/media/e3.bin", 200, "no known format");
        connectAuthorized();
        String[][] cases = {{server.url("/media/e1.m3u8").toString(), "TEMPORARILY_UNAVAILABLE", "InvalidResponseCodeException"},
                {"http://127.0.0.1:" + freePort() + "/e2.m3u8", "NETWORK_ERROR", "HttpDataSourceException"},
                {server.url("/media/e3.bin").toString(), "INTERNAL_ERROR", "UnrecognizedInputFormatException"},
                {"rtmp://127.0.0.1:" + freePort() + "/app/x", "INTERNAL_ERROR", "RTMP connect failed"}};
        // Each case uses playFromUri on the same session, so no CMS lookup takes place, and each
        // must end in STATE_ERROR with its code and an exception text.
        for (String[] c : cases) {
            controls().playFromUri(Uri.parse(c[0]), null);
            PlaybackStateCompat state = await(STATE_ERROR);
            assertEquals(c[1], state.getErrorMessage());
            assertTrue(state.getExtras().getString(PrivobexMediaCore.EVENT_PLAYER_ERROR_MESSAGE).contains(c[2]));
        }
    }

    @Test
    public void mediaButtonReachesSessionAndDestroyStopsPlayback() throws Exception {
        serveVideo("v1", video("v1", ""), VOD);
        connectAuthorized();
        play("v1", null, STATE_PLAYING);
        // A media-button intent carrying a PAUSE key-down is handed to the service through
        // startCommand, and the session turns it into a pause.
        serviceController.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))).startCommand(0, 1);
        await(STATE_PAUSED);
        // Destroying the service stops playback, leaving STATE_NONE.
        serviceController.destroy();
        await(STATE_NONE);
    }
}
