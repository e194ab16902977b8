/*
 * Connects an app's UI to PrivobexMediaService through a MediaBrowserCompat and, once connected, a
 * MediaControllerCompat. The browser is built at construction with the credential and identity
 * token as root extras. When it connects, the controller is created and any bound UiContainer and
 * ad helper are re-applied. The controller's extras choose the kind of VideoGLSurfaceView that is
 * built inside the container's video ViewGroup. Display and plane projection modes are stored on
 * the core and pushed to the tagged video and ad views when they change. A failed connection
 * revalidates the credential and rebuilds the browser before reporting failure.
 */
package io.privobex.android.sdk.media;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.asha.vrlib.MDVRLibrary;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.ikala.android.utils.iKalaUtils;

import io.privobex.android.sdk.base.credential.Credential;
import io.privobex.android.sdk.base.identity.Identity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * It is used to bridge the internal {@link PrivobexMediaService} and app's application.
 * Application can initialize <code>PrivobexMediaCore</code> and bind with the {@link UiContainer}
 * which need to provide the player and AD view container.
 */
public class PrivobexMediaCore {
    public static final String KEY_ALL_VIDEO_FORMATS = "ALL_VIDEO_FORMATS";
    public static final String KEY_CURRENT_VIDEO_FORMAT_INDEX = "CURRENT_VIDEO_FORMAT_INDEX";
    public static final String COMMAND_SET_FORMAT_INDEX = "SET_FORMAT_INDEX";
    public static final String COMMAND_GET_VIDEO_FORMATS = "COMMAND_GET_VIDEO_FORMATS";
    public static final String EXTRA_CONTENT_TYPE = "CONTENT_TYPE";
    public static final String KEY_PAGE_TOKEN = "KEY_PAGE_TOKEN";
    public static final String PLAY_OPTION_SEEK_TIME = "PLAY_OPTION_SEEK_TIME";
    @SuppressWarnings("WeakerAccess")
    public static final int AD_PLAYBACK_ID = -2;

    public static final String EVENT_TYPE = "EVENT_TYPE";
    public static final String EVENT_PLAYER_ERROR_MESSAGE = "EVENT_PLAYER_ERROR_MESSAGE";
    public static final String EVENT_MEDIA_BROWSER_SERVICE_ERROR =
            "EVENT_MEDIA_BROWSER_SERVICE_ERROR";
    public static final String KEY_MEDIA_BROWSER_ERROR_REASON = "KEY_MEDIA_BROWSER_ERROR_REASON";
    public static final String KEY_MEDIA_BROWSER_ERROR_MESSAGE = "KEY_MEDIA_BROWSER_ERROR_MESSAGE";

    /**
     * Read from the controller extras by updateVideoView: 0 (also what a missing key gives) builds
     * no view, VIDEO_RENDER_TYPE_360 builds a 360 view, and any other nonzero value builds a plain
     * view.
     */
    public static final String KEY_VIDEO_RENDER_TYPE = "KEY_VIDEO_RENDER_TYPE";
    public static final int VIDEO_RENDER_TYPE_PLAIN = 1;
    public static final int VIDEO_RENDER_TYPE_360 = 2;

    public static final String ITEM_ID_PLAYLIST_PREFIX = "plist:";
    public static final String LIVE_ID_PREFIX = "live:";

    public static final String LIVE_EXTRA_BROADCAST_START_TIME = "broadcastStartTime";
    public static final String LIVE_EXTRA_BROADCAST_STATE = "broadcastingState";
    public static final String LIVE_EXTRA_BROADCAST_STATE_LIVE = "live";
    public static final String LIVE_EXTRA_BROADCAST_STATE_WAIT_STREAM = "waitingForStream";
    public static final String LIVE_EXTRA_STATISTICS_CCU = "ccu";
    public static final String LIVE_EXTRA_STATISTICS_HIT_COUNT = "hit_count";

    public static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String DRM_LICENSE_URL = "drm_license_url";
    public static final String DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";

    // Display mode values are passed to MDVRLibrary.switchDisplayMode
    @Retention(RetentionPolicy.CLASS)
    @IntDef({DISPLAY_MODE_NORMAL, DISPLAY_MODE_CARDBOARD})
    public @interface DisplayMode {
    }

    public static final int DISPLAY_MODE_NORMAL = 101;
    public static final int DISPLAY_MODE_CARDBOARD = 102;

    @Retention(RetentionPolicy.CLASS)
    @IntDef({PLANE_PROJECTION_MODE_FIT, PLANE_PROJECTION_MODE_CROP, PLANE_PROJECTION_MODE_FULL})
    public @interface PlaneProjectionMode {
    }

    /**
     * These values go to VideoGLSurfaceView.switchProjection and to the plain-view constructor in
     * updateVideoView.
     */
    public static final int PLANE_PROJECTION_MODE_FIT = 207;
    public static final int PLANE_PROJECTION_MODE_CROP = 208;
    public static final int PLANE_PROJECTION_MODE_FULL = 209;

    /**
     * Stored even when no UI is bound, so views built later by updateVideoView start in this mode.
     */
    @DisplayMode
    private int displayMode = DISPLAY_MODE_NORMAL;

    @PlaneProjectionMode
    private int planeProjectionMode = PLANE_PROJECTION_MODE_FIT;

    /**
     * The mode is stored before the early returns, so with no container or no activity it only
     * takes effect on the next view that updateVideoView builds. Otherwise it is applied to the
     * views that carry the video and ad tags.
     */
    public void setDisplayMode(@DisplayMode int displayMode) {
        this.displayMode = displayMode;
        if (uiContainer == null) {
            return;
        }

        Activity activity = iKalaUtils.getActivity(uiContainer.getVideoContainer());
        if (activity == null) {
            return;
        }

        View videoView = uiContainer.getVideoContainer()
                .findViewWithTag(activity.getString(R.string.video_view_tag));
        applyDisplayMode(displayMode, activity, videoView);

        // The ad container is optional, so the video view is updated even when there is no ad view
        // to update.
        if (uiContainer.getAdContainer() == null) {
            return;
        }
        View adView = uiContainer.getAdContainer()
                .findViewWithTag(activity.getString(R.string.ad_view_tag));
        applyDisplayMode(displayMode, activity, adView);
    }

    /**
     * Views that are not VideoGLSurfaceView, or that have no MDVRLibrary, are left unchanged. The
     * interactive modes chosen here match the ones updateVideoView passes when it builds a view in
     * the same mode.
     */
    private void applyDisplayMode(@DisplayMode int displayMode, Activity activity, View view) {
        if (!(view instanceof VideoGLSurfaceView)) {
            return;
        }
        MDVRLibrary mdvrLibrary = ((VideoGLSurfaceView) view).getMDVRLibrary();
        if (mdvrLibrary == null) {
            return;
        }
        mdvrLibrary.switchDisplayMode(activity, displayMode);
        // For example, with DISPLAY_MODE_CARDBOARD (102) the library gets
        // switchDisplayMode(activity, 102), then interactive mode 5, and anti-distortion is turned
        // on if it is off.
        if (displayMode == DISPLAY_MODE_CARDBOARD) {
            mdvrLibrary.switchInteractiveMode(activity, 5);
            if (!mdvrLibrary.isAntiDistortionEnabled()) {
                mdvrLibrary.setAntiDistortionEnabled(true);
            }
        } else { // display mode normal
            // 201 is the projection the 360 view is built with, so a 360 view returns to
            // interactive mode 3 from cardboard. Every other view gets mode 2, as it is built.
            if (mdvrLibrary.getProjectionMode() == 201) {
                mdvrLibrary.switchInteractiveMode(activity, 3);
                if (mdvrLibrary.isAntiDistortionEnabled()) {
                    mdvrLibrary.setAntiDistortionEnabled(false);
                }
            } else {
                mdvrLibrary.switchInteractiveMode(activity, 2);
                if (mdvrLibrary.isAntiDistortionEnabled()) {
                    mdvrLibrary.setAntiDistortionEnabled(false);
                }
            }
        }
    }

    @PlaneProjectionMode
    public int getPlaneProjectionMode() {
        return planeProjectionMode;
    }

    @DisplayMode
    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * The mode is stored first. The ad helper is told only when a UI container is bound, but
     * setImaHelper also passes the stored mode, so a helper added later still gets it.
     */
    public void setPlaneProjectionMode(@PlaneProjectionMode int planeProjectionMode) {
        this.planeProjectionMode = planeProjectionMode;

        if (uiContainer == null) {
            return;
        }
        if (imaHelper != null) {
            imaHelper.setPlaneProjectionMode(planeProjectionMode);
        }

        Activity activity = iKalaUtils.getActivity(uiContainer.getVideoContainer());
        if (activity == null) {
            return;
        }

        View videoView = uiContainer.getVideoContainer()
                .findViewWithTag(activity.getString(R.string.video_view_tag));
        applyPlaneProjectionMode(planeProjectionMode, activity, videoView);

        if (uiContainer.getAdContainer() == null) {
            return;
        }
        View adView = uiContainer.getAdContainer()
                .findViewWithTag(activity.getString(R.string.ad_view_tag));
        applyPlaneProjectionMode(planeProjectionMode, activity, adView);
    }

    /**
     * Unlike applyDisplayMode, this does not check for an MDVRLibrary; the view does the switch
     * itself.
     */
    private void applyPlaneProjectionMode(@PlaneProjectionMode int planeProjectionMode,
            Activity activity, View view) {
        // Only VideoGLSurfaceView instances can switch projection.
        if (!(view instanceof VideoGLSurfaceView)) {
            return;
        }

        ((VideoGLSurfaceView) view).switchProjection(activity, planeProjectionMode);
    }

    /**
     * setImaHelper registers it as a controller callback while connected, and gives it the UI
     * container, the controller and the projection mode as each becomes available.
     */
    public abstract static class ImaHelperBase extends MediaControllerCompat.Callback {
        static final String KEY_AD_TAG = "AD_TAG";

        public abstract void setAdUiComponent(UiContainer uiContainer);

        public abstract void setMediaControllerCompat(MediaControllerCompat mediaController);

        public abstract void setPlaneProjectionMode(@PlaneProjectionMode int planeProjectionMode);
    }

    /**
     * Supplied by the app. The video container is emptied and refilled by this class. onUnbind is
     * called when another container replaces it, and the three connection hooks are called before
     * the caller's ConnectionCallback.
     */
    public interface UiContainer {
        @NonNull
        ViewGroup getVideoContainer();

        @Nullable
        ViewGroup getAdContainer();

        void onUnbind(PrivobexMediaCore privobexMediaCore);

        void onMediaBrowserConnected(PrivobexMediaCore privobexMediaCore);

        void onMediaBrowserConnectionSuspended();

        void onMediaBrowserConnectionFailed();
    }

    /**
     * ErrorReasonType is a lint-checked StringDef that limits annotated String values to these
     * eight constants.
     */
    public static class ErrorReason {
        public static final String NETWORK_ERROR = "NETWORK_ERROR";
        public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
        public static final String DATA_DESERIALIZE_ERROR = "DATA_DESERIALIZE_ERROR";
        public static final String NOT_FOUND = "NOT_FOUND";
        public static final String NOT_PUBLIC = "NOT_PUBLIC";
        public static final String MEDIA_PERMISSION_DENIAL = "MEDIA_PERMISSION_DENIAL";
        public static final String TEMPORARILY_UNAVAILABLE = "TEMPORARILY_UNAVAILABLE";
        public static final String UNKNOWN = "UNKNOWN";

        @Retention(RetentionPolicy.CLASS)
        @StringDef({NETWORK_ERROR, INTERNAL_ERROR, DATA_DESERIALIZE_ERROR, NOT_FOUND, MEDIA_PERMISSION_DENIAL, NOT_PUBLIC, TEMPORARILY_UNAVAILABLE, UNKNOWN})
        public @interface ErrorReasonType {
        }
    }

    /**
     * Null until setUiContainer is called; the mode setters and updateVideoView do nothing to
     * views while it is null.
     */
    @Nullable
    private UiContainer uiContainer;
    /**
     * Set by createMediaBrowser in every constructor and replaced when onConnectionFailed
     * reconnects, so callers may hold a stale instance after a reconnect.
     */
    @Nullable
    private MediaBrowserCompat mediaBrowser;
    /**
     * Null until the first onConnected creates it.
     */
    @Nullable
    private MediaControllerCompat mediaController;
    private Identity identity;
    /**
     * Kept so that a browser rebuilt after a failure reports to the same wrapper, which in turn
     * calls the caller's callback.
     */
    private MediaBrowserCompat.ConnectionCallback connectionCallback;
    /**
     * Render type of the view now in the container; 0 means none. setUiContainer resets it so the
     * next updateVideoView rebuilds the view.
     */
    private int lastVideoRenderType;
    private ImaHelperBase imaHelper;

    /**
     * Builds only the browser; a UI container can be bound later with setUiContainer.
     */
    public PrivobexMediaCore(@NonNull Identity identity,
            @NonNull MediaBrowserCompat.ConnectionCallback callback) {
        initConnection(identity, callback);
    }

    public PrivobexMediaCore(@NonNull UiContainer uiContainer,
            @NonNull Identity identity,
            @NonNull MediaBrowserCompat.ConnectionCallback callback) {
        // Must run before setUiContainer, which reads mediaBrowser.
        initConnection(identity, callback);
        setUiContainer(uiContainer);
    }

    /**
     * Wraps the caller's callback so that the controller and UI are set up before the caller hears
     * of a connection.
     */
    private void initConnection(@NonNull Identity identity,
            @NonNull final MediaBrowserCompat.ConnectionCallback callback) {
        this.identity = identity;
        // setup media browser
        connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                try {
                    // The controller comes first because setUiContainer and setImaHelper both use
                    // it. Calling them again with the current values rebuilds the video view and
                    // registers the ad helper on the new controller.
                    createMediaController(mediaBrowser.getSessionToken());
                    if (uiContainer != null) {
                        setUiContainer(uiContainer);
                    }
                    if (imaHelper != null) {
                        setImaHelper(imaHelper);
                    }
                    // The caller is told only after the UI and the ad helper are wired to the new
                    // controller.
                    callback.onConnected();
                } catch (RemoteException e) {
                    // Without a controller the connection is of no use: it is dropped and failed.
                    mediaBrowser.disconnect();
                    if (uiContainer != null) {
                        uiContainer.onMediaBrowserConnectionFailed();
                    }
                    callback.onConnectionFailed();
                }
            }

            @Override
            public void onConnectionSuspended() {
                // The UI is told before the caller, in the same order as on connect and on
                // failure.
                if (uiContainer != null) {
                    uiContainer.onMediaBrowserConnectionSuspended();
                }
                callback.onConnectionSuspended();
            }

            @Override
            public void onConnectionFailed() {
                // validate the credential again, then recreate and reconnect the media browser
                Credential.validate()
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // A new browser is built so its root extras reflect the credential
                                // and identity at this moment. It reuses connectionCallback, so
                                // another failure starts another validate-and-reconnect round.
                                // Only a failed validation is reported to the UI and to the
                                // caller.
                                createMediaBrowser(connectionCallback);
                                mediaBrowser.connect();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                if (uiContainer != null) {
                                    uiContainer.onMediaBrowserConnectionFailed();
                                }
                                callback.onConnectionFailed();
                            }
                        });
            }
        };
        createMediaBrowser(connectionCallback);
    }

    /**
     * Builds the browser but does not connect it. The credential bundle is added only when
     * Credential.isAuthorized() is true, and the identity token string is always added.
     */
    private void createMediaBrowser(MediaBrowserCompat.ConnectionCallback callback) {
        Bundle rootExtra = new Bundle();

        if (Credential.isAuthorized()) {
            Bundle credentialBundle = new Bundle();
            credentialBundle.putParcelable("KEY_CREDENTIAL", new Credential());
            rootExtra.putBundle("KEY_CREDENTIAL", credentialBundle);
        }

        rootExtra.putString("KEY_IDENTITY", identity.getToken());

        // Binds to PrivobexMediaService in the context that Credential holds.
        mediaBrowser = new MediaBrowserCompat(Credential.getContext(),
                new ComponentName(Credential.getContext(), PrivobexMediaService.class),
                callback,
                rootExtra);
    }

    /**
     * Set a new {@link Identity} and send it to the connected service.
     *
     * @param identity New identity.
     */
    public void setIdentity(Identity identity) {
        // Throws IllegalStateException unless connected, so the controller exists before it is
        // used below.
        if (!mediaBrowser.isConnected()) {
            throw new IllegalStateException("MediaBrowser not connected!");
        }
        // Updated only after the check, so a rejected call keeps the old identity. Browsers
        // rebuilt later send the new identity's token.
        this.identity = identity;
        Bundle extra = new Bundle();
        // Unlike the root extras, which carry only the token, the whole Identity parcelable is
        // sent in this custom action.
        extra.putParcelable("KEY_IDENTITY", this.identity);
        mediaController.getTransportControls()
                .sendCustomAction("KEY_IDENTITY", extra);
    }

    @Nullable
    public MediaControllerCompat getMediaController() {
        return mediaController;
    }

    /**
     * Bind a {@link UiContainer} which provides the video and ad containers.
     *
     * @return this instance.
     */
    public PrivobexMediaCore setUiContainer(UiContainer uiContainer) {
        // Binding the same container again skips onUnbind, but the video view is still cleared and
        // rebuilt below; onConnected relies on this.
        if (this.uiContainer != null && this.uiContainer != uiContainer) {
            // release previous uiContainer
            this.uiContainer.onUnbind(this);
            this.uiContainer = null;
        }

        this.uiContainer = uiContainer;
        // reset the video view
        if (this.uiContainer.getVideoContainer().getChildCount() > 0) {
            this.uiContainer.getVideoContainer().removeAllViews();
        }

        // The render type is reset so updateVideoView does not return early. For example, a stored
        // 2 with extras still holding 2 would otherwise leave the emptied container blank.
        if (mediaBrowser.isConnected()) {
            this.uiContainer.onMediaBrowserConnected(this);
            lastVideoRenderType = 0;
            updateVideoView(mediaController.getExtras());
        }

        // A new container is also handed to the ad helper, whether or not the browser is
        // connected.
        if (imaHelper != null) {
            imaHelper.setAdUiComponent(uiContainer);
        }
        return this;
    }

    /**
     * Set an {@link ImaHelperBase} which handles ads UI and ads control.
     *
     * @param imaHelper the implementation instance of ImaHelperBase.
     * @return this instance.
     */
    public PrivobexMediaCore setImaHelper(@NonNull ImaHelperBase imaHelper) {
        // It is registered only while connected; otherwise onConnected calls setImaHelper again
        // and registers it then. A different helper that was set before is unregistered first.
        if (mediaBrowser.isConnected()) {
            if (this.imaHelper != null && this.imaHelper != imaHelper) {
                mediaController.unregisterCallback(this.imaHelper);
            }
            mediaController.registerCallback(imaHelper);
        }
        this.imaHelper = imaHelper;
        if (uiContainer != null) {
            this.imaHelper.setAdUiComponent(uiContainer);
        }
        // The controller is handed over whenever one has been created, even if the browser is not
        // connected at this moment.
        if (mediaController != null) {
            this.imaHelper.setMediaControllerCompat(mediaController);
        }
        // The stored projection mode is passed even without a UI container, unlike
        // setPlaneProjectionMode.
        this.imaHelper.setPlaneProjectionMode(planeProjectionMode);
        return this;
    }

    @NonNull
    public MediaBrowserCompat getMediaBrowser() {
        return mediaBrowser;
    }

    private void createMediaController(MediaSessionCompat.Token token) throws RemoteException {
        // A RemoteException from here goes to onConnected, which disconnects and reports failure.
        mediaController = new MediaControllerCompat(Credential.getContext(), token);
        // Each new controller gets its own listener, so changes to the service's extras rebuild
        // the view.
        mediaController.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onExtrasChanged(Bundle extras) {
                updateVideoView(extras);
            }
        });
    }

    /**
     * Rebuilds the video view only when the render type in the extras differs from
     * lastVideoRenderType.
     */
    private void updateVideoView(Bundle extras) {
        if (uiContainer == null || uiContainer.getVideoContainer() == null) {
            return;
        }

        // A missing key yields 0.
        int videoRenderType = extras.getInt(KEY_VIDEO_RENDER_TYPE);
        if (lastVideoRenderType == videoRenderType) {
            return;
        }

        // The ad helper is given the controller on every change of render type.
        if (imaHelper != null) {
            imaHelper.setMediaControllerCompat(mediaController);
        }

        lastVideoRenderType = videoRenderType;
        // A change to 0 is recorded, but the return comes before the container is cleared, so any
        // view already there stays.
        if (lastVideoRenderType == 0) {
            return;
        }

        if (uiContainer.getVideoContainer().getChildCount() > 0) {
            uiContainer.getVideoContainer().removeAllViews();
        }
        final Activity activity = iKalaUtils.getActivity(uiContainer.getVideoContainer());
        // The container is already empty here and lastVideoRenderType is already updated. So if
        // the browser is disconnected or there is no activity, the same type arriving later is
        // skipped until setUiContainer resets it.
        if (!mediaBrowser.isConnected() || activity == null) {
            return;
        }

        // A black holder fills the container and hosts the GL view.
        FrameLayout holder = new FrameLayout(activity);
        holder.setBackgroundColor(Color.BLACK);
        uiContainer.getVideoContainer().addView(holder);
        holder.setLayoutParams(Utils.getLayoutParamsBasedOnParent(holder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        VideoGLSurfaceView view = null;
        // For example, type 2 in normal mode builds a 360 view with no size keys, interactive mode
        // 3 and projection 201. Type 1 or any other nonzero type builds a plain view with the VOD
        // size keys, interactive mode 2 and the stored plane projection mode. Cardboard mode uses
        // interactive mode 5 in both cases.
        switch (videoRenderType) {
            case PrivobexMediaCore.VIDEO_RENDER_TYPE_360:
                int interactiveMode = displayMode == DISPLAY_MODE_CARDBOARD ? 5 : 3;
                view = new VideoGLSurfaceView(activity, false,
                        "ACTION_PLAY_CONTENT",
                        null, null, mediaController, displayMode, interactiveMode, 201);
                break;
            case PrivobexMediaCore.VIDEO_RENDER_TYPE_PLAIN:
            default:
                interactiveMode = displayMode == DISPLAY_MODE_CARDBOARD ? 5 : 2;
                view = new VideoGLSurfaceView(activity, false,
                        "ACTION_PLAY_CONTENT",
                        "KEY_VOD_VIDEO_HEIGHT",
                        "KEY_VOD_VIDEO_WIDTH",
                        mediaController, displayMode, interactiveMode, planeProjectionMode);
                break;
        }

        // This matches applyDisplayMode, which also turns anti-distortion on for cardboard.
        if (displayMode == DISPLAY_MODE_CARDBOARD) {
            view.getMDVRLibrary().setAntiDistortionEnabled(true);
        }

        // The tag lets setDisplayMode and setPlaneProjectionMode find this view later.
        view.setTag(activity.getString(R.string.video_view_tag));
        holder.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }
}
