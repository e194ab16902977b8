/*
 * Publishes its token to a MediaBrowserServiceCompat context, handles media buttons and transport
 * controls, activates itself and sets empty metadata on construction. It remembers the callback
 * given to setCallback, and setPlaybackStateForCallback drops states from any other callback.
 */
package io.privobex.android.sdk.media;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

class PrivobexMediaSession extends MediaSessionCompat {

    /**
     * The one-argument setCallback forwards here with a null handler, so those calls are tracked
     * too.
     */
    private Callback callback;

    PrivobexMediaSession(Context context, String tag, ComponentName mbrComponent, PendingIntent mbrIntent) {
        super(context, tag, mbrComponent, mbrIntent);
        if (context instanceof MediaBrowserServiceCompat) {
            ((MediaBrowserServiceCompat)context).setSessionToken(getSessionToken());
        }
        setExtras(new Bundle());
        setFlags(FLAG_HANDLES_MEDIA_BUTTONS
                | FLAG_HANDLES_TRANSPORT_CONTROLS
        );
        setActive(true);
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        setMetadata(metadataBuilder.build());
    }

    @Override
    public void setCallback(Callback callback, Handler handler) {
        this.callback = callback;
        super.setCallback(callback, handler);
    }

    // Only the callback currently attached to the session may publish its playback state.
    void setPlaybackStateForCallback(Callback callback, PlaybackStateCompat state) {
        // Compares references; before any setCallback the field is null, so every state is
        // dropped.
        if (this.callback != callback) {
            return;
        }
        super.setPlaybackState(state);
    }
}
