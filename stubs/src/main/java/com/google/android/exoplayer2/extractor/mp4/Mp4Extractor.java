// Stand-in for ExoPlayer r2.2's Mp4Extractor:
// recognises MP4/QuickTime by its first box; the stand-in reads no tracks from it.
package com.google.android.exoplayer2.extractor.mp4;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

public final class Mp4Extractor implements Extractor {

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return input.peekEquals(4, "ftyp") || input.peekEquals(4, "moov");
    }
}
