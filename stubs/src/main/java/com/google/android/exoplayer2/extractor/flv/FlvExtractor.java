// Stand-in for ExoPlayer r2.2's FlvExtractor: reads the FLV header and tags; a track for each kind
// the header flags, typed by the codec of its first tag.
package com.google.android.exoplayer2.extractor.flv;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;

import java.io.IOException;

/**
 * Skips each tag after its first byte, so no samples are output, unlike ExoPlayer's FlvExtractor,
 * which parses tag payloads into samples.
 */
public final class FlvExtractor implements Extractor {

    private static final int TAG_AUDIO = 8;
    private static final int TAG_VIDEO = 9;
    private static final int FLAG_AUDIO = 4;
    private static final int FLAG_VIDEO = 1;
    // A flagged kind whose first tag has not come by then is typed without its codec.
    private static final int MAX_TAGS_BEFORE_TRACKS = 20;

    private ExtractorOutput output;
    private int flags = -1;
    private int audioCodec = -1;
    private int videoCodec = -1;
    private int tagCount;
    private boolean tracksEnded;

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        // Checks only the signature, where ExoPlayer also checks the reserved flag bits, the
        // header size and a zero first previous-tag-size.
        return input.peekEquals(0, "FLV");
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public int read(ExtractorInput input) throws IOException {
        if (flags < 0) {
            // "FLV", version, flags, header size; then the first previous-tag-size.
            byte[] header = input.read(9);
            if (header == null) {
                return endOfInput();
            }
            flags = header[4] & (FLAG_AUDIO | FLAG_VIDEO);
            return skip(input, uint(header, 5, 4) - 9 + 4);
        }
        // Tag type, data size, timestamp, stream id; then the data's first byte, which holds the codec.
        byte[] tag = input.read(11);
        int size = tag == null ? 0 : uint(tag, 1, 3);
        byte[] first = size > 0 ? input.read(1) : new byte[1];
        if (tag == null || first == null) {
            return endOfInput();
        }
        int type = size > 0 ? tag[0] & 0x1F : 0;
        if (type == TAG_AUDIO && audioCodec < 0) {
            audioCodec = (first[0] & 0xF0) >> 4;
        } else if (type == TAG_VIDEO && videoCodec < 0) {
            videoCodec = first[0] & 0x0F;
        }
        if ((audioCodec >= 0 || (flags & FLAG_AUDIO) == 0) && (videoCodec >= 0 || (flags & FLAG_VIDEO) == 0)
                || ++tagCount >= MAX_TAGS_BEFORE_TRACKS) {
            endTracks();
        }
        return skip(input, Math.max(size - 1, 0) + 4);
    }

    private int skip(ExtractorInput input, int length) throws IOException {
        return input.skipFully(length) ? RESULT_CONTINUE : endOfInput();
    }

    private int endOfInput() {
        endTracks();
        return RESULT_END_OF_INPUT;
    }

    private void endTracks() {
        if (tracksEnded) {
            return;
        }
        tracksEnded = true;
        if (flags > 0 && (flags & FLAG_VIDEO) != 0) {
            track(TAG_VIDEO, videoCodec == 7 ? "video/avc" : videoCodec == 12 ? "video/hevc" : "video/x-flv");
        }
        if (flags > 0 && (flags & FLAG_AUDIO) != 0) {
            track(TAG_AUDIO, audioCodec == 10 ? "audio/mp4a-latm" : audioCodec == 2 ? "audio/mpeg" : "audio/x-flv");
        }
        output.endTracks();
    }

    private void track(int id, String mimeType) {
        // These formats carry no codecs or dimensions, which ExoPlayer reads from the AVC and AAC
        // configuration records.
        output.track(new Format(Integer.toString(id), mimeType, null, Format.NO_VALUE,
                Format.NO_VALUE, Format.NO_VALUE, 0, null));
    }

    private static int uint(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = offset; i < offset + length; i++) {
            value = value << 8 | bytes[i] & 0xFF;
        }
        return value;
    }
}
