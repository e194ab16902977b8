// Stand-in for ExoPlayer r2.2's MatroskaExtractor:
// recognises Matroska/WebM by its EBML header id; the stand-in reads no tracks from it.
package com.google.android.exoplayer2.extractor.mkv;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

public final class MatroskaExtractor implements Extractor {

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return input.peekEquals(0, "\u001AE\u00DF\u00A3");
    }
}
