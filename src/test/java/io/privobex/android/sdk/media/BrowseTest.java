package io.privobex.android.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

public class BrowseTest extends MediaTestBase {

    @Test
    public void videoListLoadsPageByPage() throws Exception {
        // The next link comes back as https: it is loaded with the request's scheme, http.
        String next = server.url("/page2").newBuilder().scheme("https").build().toString();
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
        assertEquals(4000, extras.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals("http://ads.test/tag", extras.getString("AD_TAG"));
        assertEquals(12, extras.getLong(VideoCustomMetadata.PLAY_COUNT_SUM));
        assertEquals(3, extras.getLong(VideoCustomMetadata.BASE_HIT_COUNT));
        assertEquals(0, extras.getLong(VideoCustomMetadata.HIT_COUNT_SUM));
        assertTrue(extras.containsKey(VideoCustomMetadata.BASE_PLAY_DURATION));
        assertEquals("today", extras.getString(VideoCustomMetadata.UPDATED_AT));
        assertEquals(2, extras.getInt(PrivobexMediaCore.KEY_VIDEO_RENDER_TYPE));
        assertFalse(page1.get(1).getDescription().getExtras().containsKey(VideoCustomMetadata.PLAY_COUNT_SUM));

        assertFalse(first.getDescription().getExtras().containsKey(PrivobexMediaCore.KEY_PAGE_TOKEN));
        String token = page1.get(1).getDescription().getExtras().getString(PrivobexMediaCore.KEY_PAGE_TOKEN);
        assertEquals(root + "|" + server.url("/page2"), token);

        List<MediaBrowserCompat.MediaItem> page2 = children(token);
        assertEquals("v3", page2.get(0).getMediaId());
        assertFalse(page2.get(0).getDescription().getExtras().containsKey(PrivobexMediaCore.KEY_PAGE_TOKEN));

        // An empty page answers null.
        assertNull(children(root + "|" + server.url("/page3")));
    }
}
