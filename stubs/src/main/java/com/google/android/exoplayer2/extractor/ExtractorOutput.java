// Stand-in for ExoPlayer r2.2's ExtractorOutput: receives the tracks an extractor finds.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.Format;

public interface ExtractorOutput {

    void track(Format format);

    /** Called once, when all tracks are known. */
    void endTracks();
}
