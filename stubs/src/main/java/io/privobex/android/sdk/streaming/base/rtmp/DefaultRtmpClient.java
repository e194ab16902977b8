// Stand-in for the maker's streaming module RTMP client: a small RTMP play client (handshake,
// AMF0 commands, chunk stream) that writes the received media to a sink as an FLV stream.
package io.privobex.android.sdk.streaming.base.rtmp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okio.Buffer;
import okio.Sink;

public class DefaultRtmpClient implements RtmpClient {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final EventHandler handler;
    private final Map<Integer, Chunk> chunks = new HashMap<>();
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private String app;
    private String streamName;
    private int inChunkSize = 128;
    private long window = 2500000;
    private long bytesRead;
    private long acked;
    private int txn;
    private volatile int streamId;
    private volatile boolean stopped;
    private volatile boolean closed;
    private boolean connected;
    private Thread reader;

    /** Per chunk stream state; once complete it is also the message handed to handle(). */
    private static final class Chunk {
        int ts, delta, len, type, sid, pos;
        boolean ext;
        byte[] data;
    }

    public DefaultRtmpClient(EventHandler handler) {
        this.handler = handler;
    }

    /** url: rtmp://host[:port]/app[/more]/streamName */
    @Override
    public boolean connect(String url) {
        handler.onRtmpConnecting("Connecting to " + url);
        try {
            String rest = url.substring(url.indexOf("://") + 3);
            int slash = rest.indexOf('/');
            int last = rest.lastIndexOf('/');
            String hostPort = rest.substring(0, slash);
            app = rest.substring(slash + 1, last > slash ? last : rest.length());
            streamName = last > slash ? rest.substring(last + 1) : "";
            int colon = hostPort.lastIndexOf(':');
            socket = new Socket();
            socket.connect(new InetSocketAddress(colon < 0 ? hostPort : hostPort.substring(0, colon),
                    colon < 0 ? 1935 : Integer.parseInt(hostPort.substring(colon + 1))), 10000);
            socket.setSoTimeout(10000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
            // Simple handshake: C0+C1 (time, zero, random), S0+S1, C2 echoes S1, S2.
            byte[] c01 = new byte[1537];
            new Random().nextBytes(c01);
            Arrays.fill(c01, 0, 9, (byte) 0);
            c01[0] = 3;
            out.write(c01);
            out.flush();
            if (read(1)[0] != 3) {
                throw new IOException("Unsupported RTMP version");
            }
            out.write(read(1536));
            out.flush();
            read(1536);
            send(3, 20, 0, amf("connect", ++txn, new Object[] {"app", app, "type", "nonprivate",
                    "flashVer", "LNX 9,0,124,2", "tcUrl", "rtmp://" + hostPort + "/" + app}));
            List<Object> r = await(txn);
            if (!"_result".equals(r.get(0))) {
                throw new IOException("RTMP connect rejected: " + r);
            }
            connected = true;
            handler.onRtmpConnected("Connected to " + url);
            return true;
        } catch (Exception e) {
            handler.onRtmpException(e);
            closeSocket();
            return false;
        }
    }

    /** Plays the stream on a reader thread, writing FLV into sink; the sink is closed at the end. */
    @Override
    public void play(final Sink sink) {
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(sink);
            }
        }, "RtmpReader");
        reader.start();
    }

    private void receive(Sink sink) {
        try {
            Buffer header = new Buffer().writeUtf8("FLV").writeByte(1).writeByte(5).writeInt(9).writeInt(0);
            sink.write(header, header.size());
            send(3, 20, 0, amf("createStream", ++txn, null));
            List<Object> r = await(txn);
            if (!"_result".equals(r.get(0))) {
                throw new IOException("RTMP createStream failed: " + r);
            }
            streamId = ((Number) r.get(3)).intValue();
            socket.setSoTimeout(0);
            send(8, 20, streamId, amf("play", 0, null, streamName));
            boolean video = false;
            boolean audio = false;
            while (!stopped) {
                Chunk m = readMessage();
                if (m.type == 8 || m.type == 9 || m.type == 18 && decode(m.data).indexOf("onPlayStatus") != 0) {
                    if (m.type == 9 && !video) {
                        video = true;
                        handler.onRtmpVideoStreaming("Video streaming");
                    } else if (m.type == 8 && !audio) {
                        audio = true;
                        handler.onRtmpAudioStreaming("Audio streaming");
                    }
                    Buffer t = new Buffer().writeByte(m.type).writeByte(m.len >> 16).writeShort(m.len)
                            .writeByte(m.ts >> 16).writeShort(m.ts).writeByte(m.ts >> 24).writeByte(0).writeShort(0)
                            .write(m.data).writeInt(m.len + 11);
                    sink.write(t, t.size());
                    sink.flush();
                } else if (handle(m)) {
                    break;
                }
            }
        } catch (EOFException e) {
            disconnected("Server closed the connection");
        } catch (Exception e) {
            if (!closed) {
                handler.onRtmpException(e);
            }
        }
        handler.onRtmpStopped("Stream ended");
        try {
            sink.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void closeStream() {
        stopped = true;
        try {
            if (streamId != 0 && !closed) {
                send(3, 20, 0, amf("deleteStream", 0, null, streamId));
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public void shutdown() {
        stopped = true;
        if (socket != null) {
            closeSocket();
        }
        disconnected("Disconnected");
        if (reader != null) {
            reader.interrupt();
        }
    }

    private void closeSocket() {
        closed = true;
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    private synchronized void disconnected(String msg) {
        if (connected) {
            connected = false;
            handler.onRtmpDisconnected(msg);
        }
    }

    /** Reads messages until the reply to transaction id; returns [name, id, ...values]. */
    private List<Object> await(int id) throws IOException {
        while (true) {
            Chunk m = readMessage();
            List<Object> v = m.type == 20 ? decode(m.data) : null;
            if (v != null && v.size() > 1 && ("_result".equals(v.get(0)) || "_error".equals(v.get(0)))
                    && ((Number) v.get(1)).intValue() == id) {
                return v;
            }
            handle(m);
        }
    }

    /** Handles a control or command message; true when the played stream has ended. */
    private boolean handle(Chunk m) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(m.data);
        switch (m.type) {
            case 1: // Set Chunk Size
                inChunkSize = b.getInt() & 0x7fffffff;
                break;
            case 2: // Abort
                Chunk c = chunks.get(b.getInt());
                if (c != null) {
                    c.pos = 0;
                }
                break;
            case 4: // User Control: 1 Stream EOF, 6 Ping Request
                int event = b.getShort();
                if (event == 6) {
                    send(2, 4, 0, ByteBuffer.allocate(6).putShort((short) 7).putInt(b.getInt()).array());
                }
                return event == 1 && streamId != 0 && b.getInt() == streamId;
            case 5: // Window Acknowledgement Size
                window = b.getInt() & 0xffffffffL;
                break;
            case 18: // onPlayStatus data message
            case 20: // command: onStatus
                List<Object> v = decode(m.data);
                Object info = v.size() > 3 ? v.get(3) : v.size() > 1 ? v.get(1) : null;
                Object code = info instanceof Map ? ((Map<?, ?>) info).get("code") : null;
                return code instanceof String && ((String) code).matches(
                        "NetStream\\.Play\\.(Stop|Complete|Failed|StreamNotFound)");
            default:
                break;
        }
        return false;
    }

    private byte[] read(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        bytesRead += n;
        return b;
    }

    private int u(int n) throws IOException {
        int v = 0;
        for (byte x : read(n)) {
            v = v << 8 | x & 0xff;
        }
        return v;
    }

    /** Reads chunks until a message is complete. */
    private Chunk readMessage() throws IOException {
        while (true) {
            int b = u(1);
            int fmt = b >> 6;
            int csid = b & 0x3f;
            if (csid < 2) {
                csid = 64 + u(1) + (csid == 1 ? u(1) * 256 : 0);
            }
            Chunk c = chunks.get(csid);
            if (c == null) {
                chunks.put(csid, c = new Chunk());
            }
            if (fmt < 3) {
                int t = u(3);
                if (fmt < 2) {
                    c.len = u(3);
                    c.type = u(1);
                    if (fmt == 0) {
                        c.sid = Integer.reverseBytes(u(4));
                    }
                }
                c.ext = t == 0xffffff;
                if (c.ext) {
                    t = u(4);
                }
                c.delta = fmt == 0 ? 0 : t;
                c.ts = fmt == 0 ? t : c.ts + t;
            } else {
                if (c.ext) {
                    u(4);
                }
                if (c.pos == 0) {
                    c.ts += c.delta;
                }
            }
            if (c.pos == 0) {
                c.data = new byte[c.len];
            }
            int n = Math.min(inChunkSize, c.len - c.pos);
            in.readFully(c.data, c.pos, n);
            bytesRead += n;
            c.pos += n;
            if (bytesRead - acked >= window) {
                acked = bytesRead;
                send(2, 3, 0, ByteBuffer.allocate(4).putInt((int) bytesRead).array());
            }
            if (c.pos == c.len) {
                c.pos = 0;
                return c;
            }
        }
    }

    /** Sends a message on chunk stream csid with timestamp 0, in chunks of the default 128 bytes. */
    private synchronized void send(int csid, int type, int sid, byte[] p) throws IOException {
        Buffer b = new Buffer().writeByte(csid).writeByte(0).writeShort(0)
                .writeByte(p.length >> 16).writeShort(p.length).writeByte(type).writeIntLe(sid);
        for (int i = 0; i < p.length; i += 128) {
            if (i > 0) {
                b.writeByte(0xc0 | csid);
            }
            b.write(p, i, Math.min(128, p.length - i));
        }
        out.write(b.readByteArray());
        out.flush();
    }

    /** AMF0: numbers, strings, booleans, null, and objects given as key/value pair arrays. */
    private static byte[] amf(Object... values) {
        Buffer b = new Buffer();
        for (Object v : values) {
            if (v == null) {
                b.writeByte(5);
            } else if (v instanceof Number) {
                b.writeByte(0).writeLong(Double.doubleToLongBits(((Number) v).doubleValue()));
            } else if (v instanceof Boolean) {
                b.writeByte(1).writeByte((Boolean) v ? 1 : 0);
            } else if (v instanceof String) {
                b.writeByte(2).write(str((String) v));
            } else {
                Object[] kv = (Object[]) v;
                b.writeByte(3);
                for (int i = 0; i < kv.length; i += 2) {
                    b.write(str((String) kv[i])).write(amf(kv[i + 1]));
                }
                b.writeShort(0).writeByte(9);
            }
        }
        return b.readByteArray();
    }

    private static byte[] str(String s) {
        byte[] u = s.getBytes(UTF8);
        return new Buffer().writeShort(u.length).write(u).readByteArray();
    }

    /** Decodes AMF0 values up to the end or the first unsupported type. */
    private static List<Object> decode(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        List<Object> values = new ArrayList<>();
        try {
            while (b.hasRemaining()) {
                values.add(value(b));
            }
        } catch (RuntimeException ignored) {
        }
        return values;
    }

    private static Object value(ByteBuffer b) {
        int type = b.get();
        switch (type) {
            case 0:
                return b.getDouble();
            case 1:
                return b.get() != 0;
            case 2:
                return key(b);
            case 3:
            case 8: // ECMA array: count, then as an object
                if (type == 8) {
                    b.getInt();
                }
                Map<String, Object> m = new LinkedHashMap<>();
                for (String k = key(b); !k.isEmpty() || b.get(b.position()) != 9; k = key(b)) {
                    m.put(k, value(b));
                }
                b.get();
                return m;
            case 5:
            case 6:
                return null;
            default:
                throw new IllegalArgumentException("AMF0 type " + type);
        }
    }

    private static String key(ByteBuffer b) {
        byte[] s = new byte[b.getShort() & 0xffff];
        b.get(s);
        return new String(s, UTF8);
    }
}
