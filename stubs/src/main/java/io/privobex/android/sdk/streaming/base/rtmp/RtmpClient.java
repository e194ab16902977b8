// Stand-in for the maker's streaming module: the RTMP client interface and its event callbacks.
package io.privobex.android.sdk.streaming.base.rtmp;

import okio.Sink;

public interface RtmpClient {

    boolean connect(String url);

    void play(Sink sink);

    void closeStream();

    void shutdown();

    interface EventHandler {

        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming(String msg);

        void onRtmpAudioStreaming(String msg);

        void onRtmpStopped(String msg);

        void onRtmpDisconnected(String msg);

        void onRtmpOutputFps(double fps);

        void onRtmpVideoBitrate(double bitrate);

        void onRtmpAudioBitrate(double bitrate);

        void onRtmpException(Exception e);
    }
}
