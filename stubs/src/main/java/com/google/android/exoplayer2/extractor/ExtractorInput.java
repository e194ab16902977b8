// Stand-in for ExoPlayer r2.2's ExtractorInput: reads a DataSource, peeking ahead for sniffing.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ExtractorInput {

    private final DataSource dataSource;
    // Bytes read from the source but not yet consumed.
    private byte[] buffer = new byte[8192];
    private int buffered;

    public ExtractorInput(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** The next length bytes, left unconsumed; null if the input ends first. */
    public byte[] peek(int length) throws IOException {
        if (length > buffer.length) {
            buffer = Arrays.copyOf(buffer, length);
        }
        while (buffered < length) {
            int read = dataSource.read(buffer, buffered, length - buffered);
            if (read == C.RESULT_END_OF_INPUT) {
                return null;
            }
            buffered += read;
        }
        return Arrays.copyOf(buffer, length);
    }

    /** Whether the input holds signature (ISO-8859-1) at offset. */
    public boolean peekEquals(int offset, String signature) throws IOException {
        byte[] head = peek(offset + signature.length());
        return head != null && signature.equals(
                new String(head, offset, signature.length(), StandardCharsets.ISO_8859_1));
    }

    /** The next length bytes; null if the input ends first. */
    public byte[] read(int length) throws IOException {
        byte[] bytes = peek(length);
        if (bytes != null) {
            consume(length);
        }
        return bytes;
    }

    /** Returns false if the input ends first. */
    public boolean skipFully(int length) throws IOException {
        while (length > 0) {
            int skipped = Math.min(length, buffered);
            if (skipped > 0) {
                consume(skipped);
            } else if ((skipped = dataSource.read(buffer, 0, Math.min(length, buffer.length)))
                    == C.RESULT_END_OF_INPUT) {
                return false;
            }
            length -= skipped;
        }
        return true;
    }

    private void consume(int length) {
        buffered -= length;
        System.arraycopy(buffer, length, buffer, 0, buffered);
    }
}
