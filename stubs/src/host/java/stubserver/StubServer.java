// Stands in for the servers the SDK talks to: the CMS API, analytics, media files, a DRM licence URL
// and the live sync socket.io server. Loopback only; records come from the files in stubs/data.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.ChannelFuture;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@SuppressWarnings("unchecked")
public final class StubServer implements Closeable {

    private static final int PER_PAGE = 3;
    private static final Logger HTTP_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        HTTP_LOG.setLevel(Level.WARNING);
    }

    private final File dataDir = new File("stubs/data");
    private final ObjectMapper mapper = new ObjectMapper();
    private final MockWebServer http = new MockWebServer();
    private final SocketIOServer sync;
    private final List<Map<String, String>> analyticsEvents = new CopyOnWriteArrayList<>();
    private final String base;
    private final String syncHost;
    private final List<Map<String, Object>> videos;
    private final List<Map<String, Object>> playlists;
    private final List<Map<String, Object>> lives;

    private StubServer() throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(0);
        sync = new SocketIOServer(config);
        sync.addEventListener("join", Object.class, (client, data, ack) -> join(client));
        ChannelFuture bound = (ChannelFuture) sync.startAsync().syncUninterruptibly();
        syncHost = "http://127.0.0.1:" + ((InetSocketAddress) bound.channel().localAddress()).getPort();

        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return serve(request);
                } catch (IOException | RuntimeException e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
        http.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + http.getPort();

        videos = read("videos.json");
        playlists = read("playlists.json");
        lives = read("lives.json");
        for (Map<String, Object> playlist : playlists) {
            playlist.put("videos_count", ((List<?>) playlist.get("items")).size());
        }
        for (Map<String, Object> live : lives) {
            if (live.get("videos") != null) {
                List<Object> list = new ArrayList<>();
                for (Object id : (List<?>) live.get("videos")) {
                    list.add(find(videos, (String) id));
                }
                live.put("videos", list);
            }
        }
    }

    public static StubServer start() throws IOException {
        return new StubServer();
    }

    /** The CMS base URL, e.g. http://127.0.0.1:PORT */
    public String getCmsUrl() {
        return base;
    }

    public String getAnalyticsUrl() {
        return base + "/analytics/";
    }

    /** The query fields of each analytics request, in arrival order. */
    public List<Map<String, String>> getAnalyticsEvents() {
        return analyticsEvents;
    }

    @Override
    public void close() throws IOException {
        // close returns before the socket.io server has finished stopping, because that stop runs
        // on a separate thread.
        http.shutdown();
        // netty's graceful stop closes the sockets at once but waits 2 s per thread group.
        new Thread(sync::stop, "stub-sync-stop").start();
    }

    private List<Map<String, Object>> read(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return mapper.readValue(text.replace("{base}", base).replace("{sync}", syncHost), List.class);
    }

    private static Map<String, Object> find(List<Map<String, Object>> records, String id) {
        for (Map<String, Object> record : records) {
            if (record.get("id").equals(id)) {
                return record;
            }
        }
        return null;
    }

    private MockResponse serve(RecordedRequest request) throws IOException {
        HttpUrl url = request.getRequestUrl().newBuilder().host("127.0.0.1").build();
        String path = url.encodedPath();
        if (path.startsWith("/api/v1/member/")) {
            return cms(url, url.pathSegments().subList(3, url.pathSegments().size()));
        }
        if (path.equals("/analytics/v1/t/1.gif")) {
            Map<String, String> event = new LinkedHashMap<>();
            for (String name : url.queryParameterNames()) {
                event.put(name, url.queryParameter(name));
            }
            analyticsEvents.add(event);
            System.out.println("analytics " + event);
            return new MockResponse().setResponseCode(204);
        }
        if (path.equals("/drm/license") && request.getMethod().equals("POST")) {
            System.out.println("drm key request " + request.getBody().size() + " bytes, headers "
                    + request.getHeaders().toMultimap());
            // The "licence" is a digest of the key request: some bytes that depend on it.
            return new MockResponse().setBody(new Buffer().write(request.getBody().sha256()));
        }
        if (path.startsWith("/media/") && !path.contains("..")) {
            File file = new File(dataDir, String.join("/", url.pathSegments()));
            if (file.isFile()) {
                String type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                        : path.endsWith(".ts") ? "video/mp2t" : path.endsWith(".png") ? "image/png"
                        : "application/octet-stream";
                return new MockResponse().setHeader("Content-Type", type)
                        .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            }
        }
        return notFound(path + " not found");
    }

    private MockResponse cms(HttpUrl url, List<String> path) throws IOException {
        String kind = path.get(0);
        if (kind.equals("videos") && path.size() == 1) {
            return videoPage(url);
        }
        List<Map<String, Object>> records = kind.equals("videos") ? videos
                : kind.equals("playlists") ? playlists : kind.equals("lives") ? lives : null;
        Map<String, Object> record = records == null || path.size() < 2 ? null : find(records, path.get(1));
        if (record == null) {
            return notFound(String.join("/", path) + " not found");
        }
        if (path.size() == 3 && path.get(2).equals("playlist_items") && kind.equals("playlists")) {
            List<Object> items = new ArrayList<>();
            for (Object id : (List<?>) record.get("items")) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("video", find(videos, (String) id));
                item.put("playlist_id", record.get("id"));
                items.add(item);
            }
            return json(items);
        }
        if (path.size() != 2) {
            return notFound(String.join("/", path) + " not found");
        }
        Map<String, Object> body = new LinkedHashMap<>(record);
        body.remove("items");
        body.remove("events");
        return json(body);
    }

    private MockResponse videoPage(HttpUrl url) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> video : videos) {
            if (!"true".equals(url.queryParameter("available")) || Boolean.TRUE.equals(video.get("available"))) {
                list.add(video);
            }
        }
        int page = Math.max(1, intParam(url, "page", 1));
        int perPage = Math.max(1, intParam(url, "per_page", PER_PAGE));
        int from = Math.min(list.size(), (page - 1) * perPage);
        int to = Math.min(list.size(), from + perPage);
        String link = "<" + url.newBuilder().setQueryParameter("page", "1") + ">; rel=\"first\"";
        if (to < list.size()) {
            link += ", <" + url.newBuilder().setQueryParameter("page", String.valueOf(page + 1)) + ">; rel=\"next\"";
        }
        return json(list.subList(from, to)).setHeader("Link", link);
    }

    private static int intParam(HttpUrl url, String name, int fallback) {
        String value = url.queryParameter(name);
        return value == null ? fallback : Integer.parseInt(value);
    }

    private MockResponse json(Object body) throws IOException {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(mapper.writeValueAsString(body));
    }

    private static MockResponse notFound(String message) {
        return new MockResponse().setResponseCode(404).setBody(message);
    }

    /** Sends the live's listed events to a client that joined, each after its "delay" in ms. */
    private void join(SocketIOClient client) {
        String id = client.getHandshakeData().getSingleUrlParam("live");
        System.out.println("sync join live=" + id);
        Map<String, Object> live = find(lives, String.valueOf(id));
        final List<Map<String, Object>> events = live == null || live.get("events") == null
                ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) live.get("events");
        Thread sender = new Thread(() -> {
            for (Map<String, Object> event : events) {
                try {
                    Thread.sleep(((Number) event.getOrDefault("delay", 0)).longValue());
                } catch (InterruptedException e) {
                    return;
                }
                if (!client.isChannelOpen()) {
                    return;
                }
                client.sendEvent((String) event.get("on"), ((List<?>) event.get("args")).toArray());
            }
        }, "stub-sync-" + id);
        sender.setDaemon(true);
        sender.start();
    }
}
