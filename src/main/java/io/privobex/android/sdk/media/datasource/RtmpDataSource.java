/*
 * Lets ExoPlayer read an RTMP stream: open connects a DefaultRtmpClient and has it play into the
 * sink of an in-memory okio Pipe, read drains the pipe's source into the caller's array, and close
 * stops the stream and shuts the client down. The pipe and client are set only by open, so open
 * must come before read or close. Instances come only from the nested factory.
 */
package io.privobex.android.sdk.media.datasource;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import io.privobex.android.sdk.streaming.base.rtmp.DefaultRtmpClient;
import io.privobex.android.sdk.streaming.base.rtmp.RtmpClient;

import java.io.IOException;

import okio.Buffer;
import okio.Pipe;

public final class RtmpDataSource implements DataSource {

    private Uri uri;
    private DefaultRtmpClient rtmpClient;
    private Pipe pipe;

    private RtmpDataSource() {
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Stored before connecting, so getUri reports the address even when open throws.
        uri = dataSpec.uri;
        // All client events are ignored, so a failed connect shows up only as connect() returning
        // false, which open reports as an IOException.
        rtmpClient = new DefaultRtmpClient(new RtmpClient.EventHandler() {
            @Override
            public void onRtmpConnecting(String msg) {}

            @Override
            public void onRtmpConnected(String msg) {}

            @Override
            public void onRtmpVideoStreaming(String msg) {}

            @Override
            public void onRtmpAudioStreaming(String msg) {}

            @Override
            public void onRtmpStopped(String msg) {}

            @Override
            public void onRtmpDisconnected(String msg) {}

            @Override
            public void onRtmpOutputFps(double fps) {}

            @Override
            public void onRtmpVideoBitrate(double bitrate) {}

            @Override
            public void onRtmpAudioBitrate(double bitrate) {}

            @Override
            public void onRtmpException(Exception e) {}
        });
        if (rtmpClient.connect(uri.toString())) {
            // The pipe holds up to 1,000,000 bytes; once it is full, the client's writes to the
            // sink wait until read drains it.
            pipe = new Pipe(1000 * 1000);
            rtmpClient.play(pipe.sink());
        } else {
            throw new IOException("RTMP connect failed: " + uri);
        }
        // Stream length is unknown
        return -1L;
    }

    @Override
    public void close() throws IOException {
        rtmpClient.closeStream();
        rtmpClient.shutdown();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        Buffer buf = new Buffer();
        // Reads at most readLength bytes, returning -1 once the sink is closed and drained, which
        // ExoPlayer treats as end of input.
        int read = (int) pipe.source().read(buf, readLength);
        int start = offset;
        // Copies the fetched bytes into the array from offset on; for example, offset 10 and 300
        // bytes fill positions 10 to 309, and 300 is returned.
        while (buf.size() > 0) {
            int bytesRead = buf.read(buffer, start, (int) buf.size());
            if (bytesRead == -1) {
                break;
            }
            start += bytesRead;
        }
        return read;
    }

    public static class RtmpDataSourceFactory implements DataSource.Factory {

        @Override
        public DataSource createDataSource() {
            return new RtmpDataSource();
        }
    }
}
