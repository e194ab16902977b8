// Stand-in for ExoPlayer r2.2's ExtractorMediaSource: sniffs the input with the factory's
// extractors, then reads it to its end.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

public final class ExtractorMediaSource extends UriMediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    public static final class UnrecognizedInputFormatException extends ParserException {
        public final Uri uri;

        public UnrecognizedInputFormatException(String message, Uri uri) {
            super(message);
            this.uri = uri;
        }
    }

    private final ExtractorsFactory extractorsFactory;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        super(uri, dataSourceFactory, eventHandler, null);
        this.extractorsFactory = extractorsFactory;
        this.eventListener = eventListener;
    }

    @Override
    protected void load(final Listener listener) throws IOException {
        ExtractorInput input = new ExtractorInput(open(uri));
        Extractor extractor = null;
        for (Extractor candidate : extractorsFactory.createExtractors()) {
            if (candidate.sniff(input)) {
                extractor = candidate;
                break;
            }
        }
        if (extractor == null) {
            throw new UnrecognizedInputFormatException(
                    "None of the available extractors could read the stream.", uri);
        }
        final List<TrackGroup> groups = new ArrayList<>();
        extractor.init(new ExtractorOutput() {
            @Override
            public void track(Format format) {
                groups.add(new TrackGroup(format));
            }

            @Override
            public void endTracks() {
                listener.onTracks(new TrackGroupArray(groups.toArray(new TrackGroup[0])));
                // Duration is always C.TIME_UNSET in this stub, where the library takes it from
                // the extractor's seek map.
                listener.onPrepared(C.TIME_UNSET);
            }
        });
        // This stub reads the whole input on the calling thread before returning, unlike the
        // library, which loads it on a Loader thread.
        while (extractor.read(input) != Extractor.RESULT_END_OF_INPUT) {
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }
        }
        listener.onInputEnded();
    }

    @Override
    protected void onLoadError(DataSpec dataSpec, IOException error) {
        if (eventListener != null) {
            eventListener.onLoadError(error);
        }
    }
}
