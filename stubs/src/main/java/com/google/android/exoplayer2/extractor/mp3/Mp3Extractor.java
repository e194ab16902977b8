// Stand-in for ExoPlayer r2.2's Mp3Extractor:
// recognises MP3 by an ID3 tag or a frame sync; the stand-in reads no tracks from it.
package com.google.android.exoplayer2.extractor.mp3;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

public final class Mp3Extractor implements Extractor {

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        if (input.peekEquals(0, "ID3")) {
            return true;
        }
        byte[] sync = input.peek(2);
        return sync != null && (sync[0] & 0xFF) == 0xFF && (sync[1] & 0xE0) == 0xE0;
    }
}
