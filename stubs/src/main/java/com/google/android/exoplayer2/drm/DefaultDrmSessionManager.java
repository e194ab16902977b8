// Stand-in for ExoPlayer r2.2's DefaultDrmSessionManager: gets keys through its MediaDrmCallback.
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class DefaultDrmSessionManager implements DrmSessionManager {

    public interface EventListener {
        void onDrmKeysLoaded();

        void onDrmSessionManagerError(Exception e);
    }

    private final UUID uuid;
    private final ExoMediaDrm mediaDrm;
    private final MediaDrmCallback callback;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public DefaultDrmSessionManager(UUID uuid, ExoMediaDrm mediaDrm, MediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
            EventListener eventListener) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void acquireSession() throws Exception {
        try {
            // Keys are fetched synchronously on the calling thread, and
            // optionalKeyRequestParameters is dropped, whereas ExoPlayer's manager passes those
            // parameters with its key request.
            mediaDrm.provideKeyResponse(callback.executeKeyRequest(uuid, mediaDrm.getKeyRequest()));
            post(() -> eventListener.onDrmKeysLoaded());
        } catch (Exception e) {
            post(() -> eventListener.onDrmSessionManagerError(e));
            throw e;
        }
    }

    private void post(Runnable event) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(event);
        }
    }
}
