// Stand-in for ExoPlayer r2.2's Extractor: recognises a container and reads it.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public interface Extractor {

    int RESULT_CONTINUE = 0;
    int RESULT_END_OF_INPUT = C.RESULT_END_OF_INPUT;

    /** Whether the input's first bytes are this extractor's container; consumes nothing. */
    boolean sniff(ExtractorInput input) throws IOException;

    /** The default, for a container whose tracks the stand-in does not parse: no tracks. */
    default void init(ExtractorOutput output) {
        output.endTracks();
    }

    /** The default passes over the media. */
    default int read(ExtractorInput input) throws IOException {
        return input.skipFully(1 << 16) ? RESULT_CONTINUE : RESULT_END_OF_INPUT;
    }
}
