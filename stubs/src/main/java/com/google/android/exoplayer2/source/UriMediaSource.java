// Stand-in helper (not in the r2.2 API): a source that loads its URI through a DataSource and
// reports a load error to its event listener through its handler.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Base for sources that load their URI through DataSources: subclasses implement load with open,
 * readText or loadManifest. prepareSource always closes the open data source, and on an
 * IOException posts onLoadError with the failed spec through the handler unless released, then
 * rethrows. releaseSource, possibly from another thread, marks the source released and closes the
 * data source, so any later open throws InterruptedIOException.
 */
public abstract class UriMediaSource implements MediaSource {

    protected final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final AdaptiveMediaSourceEventListener eventListener;
    private volatile DataSource dataSource;
    private volatile boolean released;
    private DataSpec dataSpec;

    protected UriMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public final void prepareSource(Listener listener) throws IOException {
        try {
            load(listener);
        } catch (IOException e) {
            final DataSpec failed = dataSpec;
            if (!released && eventHandler != null) {
                eventHandler.post(() -> onLoadError(failed, e));
            }
            throw e;
        } finally {
            closeDataSource();
        }
    }

    @Override
    public final void releaseSource() {
        released = true;
        closeDataSource();
    }

    protected abstract void load(Listener listener) throws IOException;

    /** On the event handler's thread. */
    protected void onLoadError(DataSpec dataSpec, IOException error) {
        if (eventListener != null) {
            eventListener.onLoadError(dataSpec, C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_UNKNOWN, null, 0,
                    null, C.TIME_UNSET, C.TIME_UNSET, SystemClock.elapsedRealtime(), 0, 0, error, false);
        }
    }

    protected final DataSource open(Uri uri) throws IOException {
        closeDataSource();
        dataSpec = new DataSpec(uri);
        DataSource source = dataSourceFactory.createDataSource();
        dataSource = source;
        if (released) {
            throw new InterruptedIOException();
        }
        source.open(dataSpec);
        return source;
    }

    protected final String readText(Uri uri) throws IOException {
        String text = new String(Util.readToEnd(open(uri)), StandardCharsets.UTF_8);
        closeDataSource();
        return text;
    }

    /** A manifest is loaded when it holds its root element; it gives no tracks here. */
    protected final void loadManifest(Listener listener, String rootElement) throws IOException {
        if (!readText(uri).contains("<" + rootElement)) {
            throw new ParserException("No " + rootElement + " manifest at " + uri);
        }
        listener.onTracks(new TrackGroupArray());
        listener.onPrepared(C.TIME_UNSET);
    }

    private void closeDataSource() {
        DataSource source = dataSource;
        dataSource = null;
        if (source != null) {
            try {
                source.close();
            } catch (Exception e) {
                // Closing is best effort: the load is over either way.
            }
        }
    }
}
