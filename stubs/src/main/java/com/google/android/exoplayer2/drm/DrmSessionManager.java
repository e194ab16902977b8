// Stand-in for ExoPlayer r2.2's DrmSessionManager.
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager {

    /** Stand-in: gets the session's keys on the calling thread (the player's loading thread). */
    void acquireSession() throws Exception;
}
