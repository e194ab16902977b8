// Stand-in for ExoPlayer r2.2's DefaultLoadControl.
package com.google.android.exoplayer2;

public final class DefaultLoadControl implements LoadControl {
}
