package io.privobex.android.sdk.media.rtmp;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.flv.FlvExtractor;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;

/**
 * Extractors for every TYPE_OTHER source: FLV first, the container RtmpDataSource delivers, then
 * the common progressive files. MP3 comes last because its frame-sync check is the weakest.
 */
public final class RtmpExtractorsFactory implements ExtractorsFactory {

    @Override
    public Extractor[] createExtractors() {
        return new Extractor[] {new FlvExtractor(), new MatroskaExtractor(), new Mp4Extractor(),
                new TsExtractor(), new Mp3Extractor()};
    }
}
