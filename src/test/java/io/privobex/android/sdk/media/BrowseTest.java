/*
 * Tests browsing through a connected MediaBrowser against routes that MediaTestBase's
 * MockWebServer answers. It covers the paged video list, playlist, live and single-video lookups,
 * error reporting through session events, and the identity reaching the Authorization header. Each
 * test registers routes with serve or routes.put, then calls connectAuthorized, then queries
 * through the base's children and item helpers, which block by idling the looper. Routes are
 * matched by path prefix, and the trailing "?" separates a query on a resource from deeper paths
 * such as playlist_items.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import host.AndroidHost;
import io.privobex.android.sdk.base.identity.Identity;

import java.util.List;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

public class BrowseTest extends MediaTestBase {

    @Test
    public void videoListLoadsPageByPage() throws Exception {
        // The next link comes back as https: it is loaded with the request's scheme, http.
        String next = server.url("/page2").newBuilder().scheme("https").build().toString();
        // Page 1 holds v1, with ad tag, projection and statistics fields, and v2 with none. Its
        // Link header offers the https next link and a last link.
        routes.put("/api/v1/member/videos?", new MockResponse().setBody("[" + video("v1",
                ",\"ad_tag\":{\"url\":\"http://ads.test/tag\"},\"projection\":\"equirectangular\","
                        + "\"statistic_summary\":{\"play_count_sum\":12.9,\"base_hit_count\":3,\"updated_at\":\"today\"}")
                + "," + video("v2", "") + "]").addHeader("Link", "<" + next + ">; rel=\"next\", <x>; rel=\"last\""));
        serve("/page2", 200, "[" + video("v3", "") + "]");
        serve("/page3", 200, "[]");
        connectAuthorized();
        String root = core.getMediaBrowser().getRoot();

        List<MediaBrowserCompat.MediaItem> page1 = children(root);
        assertEquals(2, page1.size());
        MediaBrowserCompat.MediaItem first = page1.get(0);
        assertEquals("v1", first.getMediaId());
        assertEquals("Title v1", first.getDescription().getTitle());
        assertEquals("About v1", first.getDescription().getDescription());
        assertEquals("http://img.test/v1.png", first.getDescription().getIconUri().toString());
        assertTrue(first.isPlayable());
        Bundle extras = first.getDescription().getExtras();
        // The JSON duration "4" reaches the extras as 4000, seconds turned into milliseconds.
        assertEquals(4000, extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals("http://ads.test/tag", extras.getString("AD_TAG"));
        // play_count_sum 12.9 reads back as 12, and the base hit count 3 stays 3.
        assertEquals(12, extras.getLong(VideoCustomMetadata.PLAY_COUNT_SUM));
        assertEquals(3, extras.getLong(VideoCustomMetadata.BASE_HIT_COUNT));
        // hit_count_sum is absent from the JSON. getLong answers 0 whether the key holds 0 or is
        // missing.
        assertEquals(0, extras.getLong(VideoCustomMetadata.HIT_COUNT_SUM));
        // BASE_PLAY_DURATION is present even though the JSON has no such field.
        assertTrue(extras.containsKey(VideoCustomMetadata.BASE_PLAY_DURATION));
        assertEquals("today", extras.getString(VideoCustomMetadata.UPDATED_AT));
        // The projection "equirectangular" gives render type 2.
        assertEquals(2, extras.getInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE));
        // An item with no statistic_summary carries no statistics keys at all.
        assertFalse(page1.get(1).getDescription().getExtras().containsKey(VideoCustomMetadata.PLAY_COUNT_SUM));

        assertFalse(first.getDescription().getExtras().containsKey(PrivobexMediaCore.KEY_PAGE_TOKEN));
        String token = page1.get(1).getDescription().getExtras().getString(PrivobexMediaCore.KEY_PAGE_TOKEN);
        assertEquals(root + "|" + server.url("/page2"), token);

        // Subscribing to the token loads the next page. Page 2 has no Link header, so its last
        // item carries no token.
        List<MediaBrowserCompat.MediaItem> page2 = children(token);
        assertEquals("v3", page2.get(0).getMediaId());
        assertFalse(page2.get(0).getDescription().getExtras().containsKey(PrivobexMediaCore.KEY_PAGE_TOKEN));

        // An empty page answers null.
        assertNull(children(root + "|" + server.url("/page3")));
    }

    @Test
    public void playlistItemAndChildren() throws Exception {
        // The "?" keeps this route from also answering the playlist_items path registered below.
        serve("/api/v1/member/playlists/p1?", 200, video("p1", ""));
        serve("/api/v1/member/playlists/p1/playlist_items", 200, "[{\"playlist_id\":\"p1\",\"video\":" + video("v1", "") + "}]");
        connectAuthorized();

        // The "plist:" prefix asks for a playlist; the returned id drops the prefix, and the item
        // is browsable.
        MediaBrowserCompat.MediaItem list = item("plist:p1");
        assertTrue(list.isBrowsable());
        assertEquals("p1", list.getMediaId());
        assertEquals("Title p1", list.getDescription().getTitle());
        assertEquals("About p1", list.getDescription().getDescription());
        assertEquals("http://img.test/p1.png", list.getDescription().getIconUri().toString());
        // Children are asked for by the bare playlist id, and each child's id is the playlist id,
        // a pipe, then the video id.
        assertEquals("p1|v1", children("p1").get(0).getMediaId());
    }

    @Test
    public void livePlayableUntilEndedThenItsVideos() throws Exception {
        serve("/api/v1/member/lives/l1?", 200, video("l1", ",\"status\":\"live\""));
        // l2 has ended and embeds its videos in the live JSON itself.
        serve("/api/v1/member/lives/l2?", 200, video("l2", ",\"status\":\"ended\",\"videos\":[" + video("v1", "") + "]"));
        connectAuthorized();

        MediaBrowserCompat.MediaItem live = item("live:l1");
        assertEquals("live:l1", live.getMediaId());
        assertTrue(live.isPlayable());
        // A live that is still on air is playable and has no children.
        assertTrue(children("live:l1").isEmpty());

        assertTrue(item("live:l2").isBrowsable());
        // The request count is taken before browsing l2's children and checked after, showing that
        // the children come from the embedded videos with no new request.
        int sent = requests.size();
        assertEquals("v1", children("live:l2").get(0).getMediaId());
        assertEquals(sent, requests.size());
    }

    @Test
    public void videoItem() throws Exception {
        serve("/api/v1/member/videos/v1?", 200, video("v1", ""));
        connectAuthorized();

        MediaBrowserCompat.MediaItem v1 = item("v1");
        assertEquals("v1", v1.getMediaId());
        assertEquals("Title v1", v1.getDescription().getTitle());
        assertTrue(v1.isPlayable());
    }

    @Test
    public void browseErrorsAnswerNullAndTellTheReason() throws Exception {
        String v1 = "/api/v1/member/videos/v1?";
        // Each status maps to a reason, and the response body becomes the message: 403 gives
        // MEDIA_PERMISSION_DENIAL, 423 gives NOT_PUBLIC and 500 gives UNKNOWN.
        serve(v1, 403, "denied");
        serve("/api/v1/member/lives/l1?", 423, "private");
        serve("/api/v1/member/videos?", 500, "down");
        connectAuthorized();

        String e = PrivobexMediaCore.EVENT_MEDIA_BROWSER_SERVICE_ERROR + " ";
        assertEquals(e + "MEDIA_PERMISSION_DENIAL denied", error(() -> item("v1")));
        assertEquals(e + "NOT_PUBLIC private", error(() -> item("live:l1")));
        assertEquals(e + "UNKNOWN down", error(() -> children(core.getMediaBrowser().getRoot())));
        // A playlist reports its id as the message.
        assertEquals(e + "NOT_FOUND p9", error(() -> children("p9")));
        // The route is replaced: "available" arrives as a string where a boolean is expected, so
        // Moshi fails to map it.
        serve(v1, 200, "{\"available\":\"yes\"}");
        assertTrue(error(() -> item("v1")).startsWith(e + "DATA_DESERIALIZE_ERROR com.squareup.moshi.JsonDataException"));
        // Malformed text is no JsonDataException: the code reports it as a network error.
        serve(v1, 200, "{oops");
        assertTrue(error(() -> item("v1")).startsWith(e + "NETWORK_ERROR com.squareup.moshi.JsonEncodingException"));
        // With the server down the connection is refused, which is also reported as a network
        // error.
        server.shutdown();
        assertTrue(error(() -> item("v1")).startsWith(e + "NETWORK_ERROR java.net.ConnectException"));
    }

    /**
     * Notes how many session events exist, checks that the browse answered null, waits for one
     * more event and returns the first new one, in MediaTestBase's "event reason message" form.
     */
    private String error(Supplier<Object> browse) {
        int n = sessionEvents.size();
        assertNull(browse.get());
        AndroidHost.idleUntil(() -> sessionEvents.size() > n, 10000);
        return sessionEvents.get(n);
    }

    @Test
    public void newIdentityReachesLaterCmsRequests() throws Exception {
        serve("/api/v1/member/videos/v1?", 200, video("v1", ""));
        connectAuthorized();
        item("v1");
        // The guest identity sends no Authorization header.
        assertNull(requests.get(0).getHeader("Authorization"));

        // A new identity on a connected core is used by the very next CMS request.
        core.setIdentity(new Identity("token-2"));
        item("v1");
        assertEquals("Bearer token-2", requests.get(1).getHeader("Authorization"));

        core.getMediaBrowser().disconnect();
        // Once the browser is disconnected, changing identity throws.
        assertThrows(IllegalStateException.class, () -> core.setIdentity(Identity.GUEST));
    }
}
