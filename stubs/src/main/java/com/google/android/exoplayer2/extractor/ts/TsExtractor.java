// Stand-in for ExoPlayer r2.2's TsExtractor:
// recognises MPEG-TS by the sync byte of its first two packets; the stand-in reads no tracks from it.
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

public final class TsExtractor implements Extractor {

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return input.peekEquals(0, "G") && input.peekEquals(188, "G");
    }
}
