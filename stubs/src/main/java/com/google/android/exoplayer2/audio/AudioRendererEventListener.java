// Stand-in for ExoPlayer r2.2's AudioRendererEventListener: the one event the stand-in reports.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;

public interface AudioRendererEventListener {

    void onAudioInputFormatChanged(Format format);
}
