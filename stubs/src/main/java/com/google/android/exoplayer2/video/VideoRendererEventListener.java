// Stand-in for ExoPlayer r2.2's VideoRendererEventListener: the one event the stand-in reports.
package com.google.android.exoplayer2.video;

import com.google.android.exoplayer2.Format;

public interface VideoRendererEventListener {

    void onVideoInputFormatChanged(Format format);
}
