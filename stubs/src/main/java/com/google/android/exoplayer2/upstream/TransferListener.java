// Stand-in for ExoPlayer r2.2's TransferListener: only the type; the stand-in reports no transfers.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
