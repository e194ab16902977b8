// Stand-in for ExoPlayer r2.2's Timeline: only the type, named by ExoPlayer.EventListener.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
