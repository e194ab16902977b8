// Stand-in for ExoPlayer r2.2's BandwidthMeter: only the type; selection here does not use bandwidth.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
