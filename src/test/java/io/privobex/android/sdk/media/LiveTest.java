/*
 * Drives playback of live items through a Socket.IO sync server that the test runs on a port the
 * system picks. The CMS live JSON points the sync URL at that server, so when a live item plays,
 * the SDK's socket emits "join". joined records that client, and send pushes "data" and "stat"
 * events to it. The test then waits for the session's playback state, extras and session events to
 * follow.
 */
package io.privobex.android.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import host.AndroidHost;
import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LiveTest extends MediaTestBase {

    /**
     * Copy-on-write because the join listener adds from the server's threads while the test reads
     * from its own.
     */
    private final List<SocketIOClient> joined = new CopyOnWriteArrayList<>();

    private String live(String id, String status, int syncPort) {
        // The sync URL comes split into host, path and query. The query carries the live id, which
        // the test reads back from the handshake.
        return video(id, ",\"status\":\"" + status + "\",\"sync_status_url_anatomy\":{\"host\":\"http://127.0.0.1:"
                + syncPort + "\",\"path\":\"/socket.io\",\"query\":\"live=" + id + "\"}");
    }

    private void send(String event, String name, Object... keyValues) {
        Map<String, Object> body = new HashMap<>();
        // Arguments alternate key and value: ("type", "ccu", "value", 7) builds {type=ccu,
        // value=7}. An odd count throws at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        // Every event goes to the first joined client only, with the name, the id "L1" and the
        // body as its arguments.
        joined.get(0).sendEvent(event, name, "L1", body);
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    @Test
    public void liveFollowsItsSyncSocket() throws Exception {
        connectAuthorized();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        // Port 0 lets the system choose; the bound port is read back once startAsync has
        // completed.
        config.setPort(0);
        SocketIOServer sync = new SocketIOServer(config);
        sync.addEventListener("join", Object.class, (client, data, ack) -> joined.add(client));
        int port = ((InetSocketAddress) ((ChannelFuture) sync.startAsync().syncUninterruptibly())
                .channel().localAddress()).getPort();
        serve("/api/v1/member/lives/E1?", 200, live("E1", "ended", port));
        serve("/api/v1/member/lives/L1?", 200, live("L1", "live", port));
        // A one-segment HLS playlist of two seconds, enough for the player to request the
        // manifest.
        serve("/media/L1.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\ns0.ts\n");
        try {
            // An ended live: its metadata and STATE_NONE, no socket.
            controller.getTransportControls().playFromMediaId("live:E1", null);
            AndroidHost.idleUntil(() -> "live:E1".equals(controller.getMetadata().getDescription().getMediaId()), 10000);
            assertEquals(PlaybackStateCompat.STATE_NONE, state());

            controller.getTransportControls().playFromMediaId("live:L1", null);
            AndroidHost.idleUntil(() -> !joined.isEmpty(), 20000);
            assertEquals("L1", joined.get(0).getHandshakeData().getSingleUrlParam("live"));
            // Before any broadcast event arrives, the session waits in STATE_CONNECTING.
            assertEquals(PlaybackStateCompat.STATE_CONNECTING, state());

            // A broadcast still waiting for its stream moves the state to STATE_NONE and copies
            // both values into the extras, while the metadata stays on L1.
            send("data", "live_events", "broadcastStartTime", 1700000000L, "broadcastingState", "waitingForStream");
            AndroidHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_NONE, 10000);
            Bundle extras = controller.getExtras();
            assertEquals(1700000000L, extras.getLong(PrivobexMediaCore.LIVE_EXTRA_BROADCAST_START_TIME));
            assertEquals("waitingForStream", extras.getString(PrivobexMediaCore.LIVE_EXTRA_BROADCAST_STATE));
            assertEquals("live:L1", controller.getMetadata().getDescription().getMediaId());

            // Once the broadcast state is "live", playback starts and the HLS manifest is fetched
            // from the server.
            send("data", "live_events", "broadcastStartTime", 1700000000L, "broadcastingState", "live");
            AndroidHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING, 20000);
            assertEquals("live", controller.getExtras().getString(PrivobexMediaCore.LIVE_EXTRA_BROADCAST_STATE));
            assertTrue(requests.stream().anyMatch(r -> r.getPath().equals("/media/L1.m3u8")));

            // Each stat stores its value under the key named by its type and also raises a session
            // event of that name with no reason or message, hence "ccu null null".
            send("stat", "live_stat", "type", "ccu", "value", 7);
            AndroidHost.idleUntil(() -> controller.getExtras().getInt("ccu") == 7, 10000);
            send("stat", "live_stat", "type", "hit_count", "value", 345);
            AndroidHost.idleUntil(() -> controller.getExtras().getInt("hit_count") == 345, 10000);
            assertTrue(sessionEvents.contains("ccu null null") && sessionEvents.contains("hit_count null null"));

            // An empty state clears the broadcast keys; the stream plays on.
            send("data", "live_events");
            // The body carries no keys at all.
            AndroidHost.idleUntil(() -> !controller.getExtras().containsKey("broadcastingState"), 10000);
            assertFalse(controller.getExtras().containsKey("broadcastStartTime"));
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
            // Still one join: the empty update did not reconnect the socket.
            assertEquals(1, joined.size());
        } finally {
            // Playback is stopped and the main looper drained before the sync server goes down, so
            // the stop is handled while the server still answers.
            controller.getTransportControls().stop();
            shadowOf(Looper.getMainLooper()).idle();
            sync.stop();
        }
    }
}
