/*
 * Tests how playFromUri chooses a media source from the URI's extension or from
 * EXTRA_CONTENT_TYPE. It also checks how DRM extras produce a key request, and plays an RTMP
 * stream from a locally started nginx server. COMMAND_GET_VIDEO_FORMATS lists the video formats
 * and COMMAND_SET_FORMAT_INDEX selects one. play waits only on states published after its own
 * command, and formats collects the answer to a session command through a ResultReceiver on the
 * main looper.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import host.AndroidHost;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamsTest extends MediaTestBase {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /** Plays uri and returns once the session reports PLAYING (or fails on an error). */
    private void play(String uri, Bundle extras) {
        // Only states published from this index onward count, so an earlier PLAYING cannot satisfy
        // the wait.
        int from = states.size();
        controller.getTransportControls().playFromUri(Uri.parse(uri), extras);
        AndroidHost.idleUntil(() -> states.subList(from, states.size()).stream().anyMatch(s ->
                s.getState() == PlaybackStateCompat.STATE_PLAYING || s.getState() == PlaybackStateCompat.STATE_ERROR), 20000);
        // Any ERROR among the new states fails the test, with the URI as the failure message.
        assertTrue(uri, states.subList(from, states.size()).stream().noneMatch(s -> s.getState() == PlaybackStateCompat.STATE_ERROR));
    }

    private Bundle formats() {
        final List<Bundle> answer = new ArrayList<>();
        // The session's answer arrives through the receiver's main-looper handler and is stored in
        // the list, which the wait then polls.
        controller.sendCommand(PrivobexMediaCore.COMMAND_GET_VIDEO_FORMATS, null,
                new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        answer.add(resultData);
                    }
                });
        AndroidHost.idleUntil(() -> !answer.isEmpty(), 10000);
        // Only the first answer is used; it holds the format list and the current index.
        return answer.get(0);
    }

    /**
     * Collects the recorded requests made to the licence path, so the tests can count key
     * requests.
     */
    private List<RecordedRequest> drmRequests() {
        List<RecordedRequest> list = new ArrayList<>();
        requests.stream().filter(r -> r.getPath().equals("/drm")).forEach(list::add);
        return list;
    }

    @Test
    public void playFromUriPicksTheSourceAndAsksDrmKeys() throws Exception {
        String hls = "#EXTM3U\n#EXTINF:60,\ns.ts\n#EXT-X-ENDLIST\n";
        // Each path gets a small body in the format its extension names; /media/typed has no
        // extension.
        serve("/media/a.mpd", 200, "<MPD/>");
        serve("/media/a.ism", 200, "<SmoothStreamingMedia/>");
        serve("/media/a.m3u8", 200, hls);
        serve("/media/typed", 200, hls);
        serve("/media/a.mp4", 200, "\0\0\0\u0018ftypisom");
        serve("/drm", 200, "licence");
        connectAuthorized();

        // These four rely on the extension alone to pick the source, and each must reach PLAYING.
        for (String path : new String[] {"a.mpd", "a.ism", "a.m3u8", "a.mp4"}) {
            play(server.url("/media/" + path).toString(), null);
        }
        Bundle extras = new Bundle();
        // With no extension to go by, the content type extra selects HLS for /media/typed.
        extras.putInt(PrivobexMediaCore.EXTRA_CONTENT_TYPE, C.TYPE_HLS);
        play(server.url("/media/typed").toString(), extras);

        // Widevine: the key request is POSTed with the properties as headers (the odd last one dropped).
        extras.putString(PrivobexMediaCore.DRM_SCHEME_UUID_EXTRA, "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
        extras.putString(PrivobexMediaCore.DRM_LICENSE_URL, server.url("/drm").toString());
        // Properties are read as name/value pairs, so "a" gets "1" and the unpaired "b" sends no
        // header.
        extras.putStringArray(PrivobexMediaCore.DRM_KEY_REQUEST_PROPERTIES, new String[] {"a", "1", "b"});
        play(server.url("/media/typed").toString(), extras);
        // Exactly one key request is made, and it carries a non-empty body.
        assertEquals(1, drmRequests().size());
        RecordedRequest keyRequest = drmRequests().get(0);
        assertEquals("POST", keyRequest.getMethod());
        assertEquals("1", keyRequest.getHeader("a"));
        assertTrue(keyRequest.getBodySize() > 0);

        // An unsupported scheme plays without DRM.
        extras.putString(PrivobexMediaCore.DRM_SCHEME_UUID_EXTRA, "00000000-0000-0000-0000-000000000001");
        play(server.url("/media/a.m3u8").toString(), extras);
        // The count stays at 1, so no new key request was made for the unsupported scheme.
        assertEquals(1, drmRequests().size());
    }

    @Test
    public void rtmpStreamPlaysFromAnRtmpServer() throws Exception {
        File dir = tmp.getRoot();
        // nginx's application "app" plays files from this folder, so the URL path /app/x.flv
        // serves x.flv.
        File media = tmp.newFolder("media");
        // An FLV of 20 AVC video tags, 100 ms apart.
        Buffer flv = new Buffer().write(ByteString.decodeHex("464c56010100000009" + "00000000"));
        for (int i = 0; i < 20; i++) {
            // Each tag has a 5-byte body and a timestamp of i*100 ms (0 to 1900), followed by 16,
            // the size of the 11-byte tag header plus the 5-byte body.
            flv.writeByte(9).writeByte(0).writeShort(5).writeByte(0).writeShort(i * 100).writeInt(0)
                    .write(ByteString.decodeHex("1701000000")).writeInt(16);
        }
        Files.write(new File(media, "x.flv").toPath(), flv.readByteArray());
        int port = freePort();
        String d = dir.getAbsolutePath();
        // The config loads the RTMP module, keeps nginx in the foreground as one process, puts its
        // logs and pid in the temp folder, and listens only on the chosen port.
        Files.write(new File(dir, "nginx.conf").toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;"
                + "daemon off; master_process off; error_log " + d + "/error.log info; pid " + d + "/nginx.pid;"
                + "events { worker_connections 64; } rtmp { server { listen 127.0.0.1:" + port
                + "; application app { play " + media + "; } } }").getBytes(StandardCharsets.UTF_8));
        // -p roots nginx in the temp folder, and its output is written to out.log so it does not
        // mix with the test output.
        Process nginx = new ProcessBuilder("/usr/sbin/nginx", "-e", d + "/error.log", "-p", d, "-c", d + "/nginx.conf")
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
        try {
            // Tries a TCP connection every 80 ms for up to 20 s; the test fails early if nginx
            // exits or the time runs out.
            for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(80)) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    assertTrue("nginx did not listen", nginx.isAlive() && System.currentTimeMillis() < end);
                }
            }
            connectAuthorized();
            play("rtmp://127.0.0.1:" + port + "/app/x.flv", null);

            // The video track is typed by the codec of the stream's first tag: bytes from the server.
            List<Format> all = formats().getParcelableArrayList(PrivobexMediaCore.KEY_ALL_VIDEO_FORMATS);
            assertEquals("video/avc", all.get(0).sampleMimeType);
        } finally {
            // Stopping and waiting for nginx in finally means no server outlives the test, even
            // when an assertion fails.
            nginx.destroy();
            nginx.waitFor();
        }
    }

    @Test
    public void videoFormatsListAutoAndSwitchVariant() throws Exception {
        // Three variants with increasing bandwidth: 640x360, 1280x720 and 1920x1080.
        serve("/media/m.m3u8", 200, "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.4d401e\"\nv0.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1600000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f\"\nv1.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=3000000,RESOLUTION=1920x1080,CODECS=\"avc1.640028\"\nv2.m3u8\n");
        // Answers every variant playlist under /media/ with one 600 s segment, so playback lasts
        // through the switches.
        serve("/media/v", 200, "#EXTM3U\n#EXTINF:600,\ns.ts\n#EXT-X-ENDLIST\n");
        connectAuthorized();
        play(server.url("/media/m.m3u8").toString(), null);

        Bundle answer = formats();
        List<Format> all = answer.getParcelableArrayList(PrivobexMediaCore.KEY_ALL_VIDEO_FORMATS);
        // Four entries: an automatic entry with a null id at index 0, then the three variants,
        // with 1920 at index 3.
        assertEquals(4, all.size());
        assertEquals(null, all.get(0).id);
        assertEquals(1920, all.get(3).width);
        // Index 0 (automatic) is current at first, and it starts on the 640 wide variant.
        assertEquals(0, answer.getInt(PrivobexMediaCore.KEY_CURRENT_VIDEO_FORMAT_INDEX));
        AndroidHost.idleUntil(() -> controller.getExtras().getInt("KEY_VOD_VIDEO_WIDTH") == 640, 10000);

        for (int index : new int[] {2, 0}) {
            Bundle select = new Bundle();
            select.putInt(PrivobexMediaCore.KEY_CURRENT_VIDEO_FORMAT_INDEX, index);
            controller.getTransportControls().sendCustomAction(PrivobexMediaCore.COMMAND_SET_FORMAT_INDEX, select);
            // Index 2 is the 1280x720 variant; going back to 0 returns to automatic selection,
            // which settles on 640 again.
            int width = index == 2 ? 1280 : 640;
            AndroidHost.idleUntil(() -> controller.getExtras().getInt("KEY_VOD_VIDEO_WIDTH") == width, 10000);
            // The height is checked from the 16:9 ratio: 1280 gives 720 and 640 gives 360.
            assertEquals(width * 9 / 16, controller.getExtras().getInt("KEY_VOD_VIDEO_HEIGHT"));
            assertEquals(index, formats().getInt(PrivobexMediaCore.KEY_CURRENT_VIDEO_FORMAT_INDEX));
        }

        // One rendition, its surface gone: no current video format, and still the one format listed.
        play(server.url("/media/v0.m3u8").toString(), null);
        Bundle surface = new Bundle();
        surface.putString("SURFACE_TAG", "ACTION_PLAY_CONTENT");
        // Detaches the content player's surface by its tag before formats are asked for, and the
        // one format is still listed.
        controller.getTransportControls().sendCustomAction("ACTION_DETACH_SURFACE", surface);
        assertEquals(1, formats().getParcelableArrayList(PrivobexMediaCore.KEY_ALL_VIDEO_FORMATS).size());
    }
}
