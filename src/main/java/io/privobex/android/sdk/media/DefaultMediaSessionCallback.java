/*
 * Sends ad-side media session commands on to the content callback. Playing or preparing by media
 * id, skipping to a queue item, stopping, and playing a URI without an "AD_TAG" extra each make
 * the callback stored under "ACTION_PLAY_CONTENT" in the service's map the session's callback,
 * then pass the same call to it. A URI play that carries "AD_TAG" stays with the inherited
 * handling. Seek, fast-forward, rewind and skip next or previous do nothing.
 */
package io.privobex.android.sdk.media;

import android.net.Uri;
import android.os.Bundle;

final class DefaultMediaSessionCallback extends MediaPlaybackCallback {

    DefaultMediaSessionCallback(PrivobexMediaService service) {
        super(service);
        // The playback state starts with the ad playback id as its active queue item, so
        // controllers can tell ad playback apart before content takes over.
        stateBuilder.setActiveQueueItemId(PrivobexMediaCore.AD_PLAYBACK_ID);
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        MediaPlaybackCallback contentCallback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
        // The session callback is swapped before the call is forwarded, so later commands from
        // controllers go straight to the content callback and not back here.
        service.mMediaSession.setCallback(contentCallback);
        contentCallback.onPlayFromMediaId(mediaId, extras);
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        MediaPlaybackCallback contentCallback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
        service.mMediaSession.setCallback(contentCallback);
        contentCallback.onPrepareFromMediaId(mediaId, extras);
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) {
        // Only a URI carrying an ad tag is played as an ad. Null extras count as no tag.
        if(extras != null && extras.containsKey("AD_TAG")) {
            super.onPlayFromUri(uri, extras);
        } else {
            MediaPlaybackCallback contentCallback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
            service.mMediaSession.setCallback(contentCallback);
            // The content callback gets null instead of the incoming extras, so any extras on a
            // plain URI play are dropped.
            contentCallback.onPlayFromUri(uri, null);
        }
    }

    @Override
    public void onSeekTo(long pos) {
    }

    @Override
    public void onFastForward() {
    }

    @Override
    public void onRewind() {
    }

    @Override
    public void onStop() {
        MediaPlaybackCallback contentCallback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
        service.mMediaSession.setCallback(contentCallback);
        contentCallback.onStop();
    }

    /**
     * Puts the ad's pixel size into the session extras under the ad-specific keys, next to
     * whatever extras the controller already shows, and publishes the merged bundle again.
     * Rotation and pixel ratio are ignored.
     */
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Bundle extras = service.mMediaSession.getController().getExtras();
        extras.putInt("KEY_AD_VIDEO_HEIGHT", height);
        extras.putInt("KEY_AD_VIDEO_WIDTH", width);
        service.mMediaSession.setExtras(extras);
    }

    @Override
    public void onSkipToQueueItem(long queueId) {
        MediaPlaybackCallback contentCallback = service.mVideoPlaybackMap.get("ACTION_PLAY_CONTENT");
        service.mMediaSession.setCallback(contentCallback);
        contentCallback.onSkipToQueueItem(queueId);
    }

    @Override
    public void onSkipToNext() {
    }

    @Override
    public void onSkipToPrevious() {
    }
}
