/*
 * Hosts a GLSurfaceView whose rendering is driven by MDVRLibrary for plain or 360 video. When the
 * library's surface is ready, the Surface is sent with its tag to the media session as
 * ACTION_ATTACH_SURFACE, and destroying the surface sends ACTION_DETACH_SURFACE. Video size extras
 * from the controller resize the texture and may switch projection. The library follows the host
 * activity's pause, resume and destroy through application callbacks. The GLSurfaceView and
 * library are torn down on detach and rebuilt on the next attach.
 */
package io.privobex.android.sdk.media;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.asha.vrlib.MDVRLibrary;
import com.ikala.android.utils.iKalaUtils;

/**
 * A ViewGroup contains a GLSurfaceView to support GLES.
 */
class VideoGLSurfaceView extends ViewGroup {

    /**
     * Applied to each GLSurfaceView this view creates, including ones rebuilt later.
     */
    private final boolean zOrderOverlay;
    /**
     * The last video ratio applied. 0 means none yet, and teardown resets it so the next size
     * extras are applied again.
     */
    private float aspectRatio;
    /**
     * True when the video ratio was within 0.005 of the view ratio at the last size update.
     */
    private boolean ratioMatched = false;
    /**
     * Kept so that a new library can be built for each new GLSurfaceView.
     */
    private final MDVRLibrary.Builder vrLibraryBuilder;
    private MDVRLibrary vrLibrary;
    /**
     * Set only by this view's onPause and onResume, and checked on activity resume.
     */
    private boolean paused;
    private GLSurfaceView glSurfaceView;
    private final SurfaceHolder.Callback surfaceCallback;
    private final MDVRLibrary.IOnSurfaceReadyCallback surfaceReadyCallback;

    public VideoGLSurfaceView(Context context, boolean setZOrderMediaOverlay,
                              final String surfaceTag, final String heightEventName, final String widthEventName,
                              final MediaControllerCompat mediaController,
                              @PrivobexMediaCore.DisplayMode int displayMode,
                              int touchMode, int projectionMode) {
        super(context);

        zOrderOverlay = setZOrderMediaOverlay;
        // The activity is used to build the library, to match lifecycle events and to register
        // application callbacks, so it must not be null here.
        final Activity hostActivity = iKalaUtils.getActivity(this);
        surfaceReadyCallback = new MDVRLibrary.IOnSurfaceReadyCallback() {
            @Override
            public void onSurfaceReady(Surface surface) {
                // Without a controller, the library is not resumed and the surface is never handed
                // to the player.
                if (mediaController == null) {
                    return;
                }
                // Reads the field when called, so it resumes whichever library is current after a
                // rebuild.
                vrLibrary.onResume(getContext());

                Bundle extraBundle = new Bundle();
                extraBundle.putString("SURFACE_TAG", surfaceTag);
                // The tag lets the receiver pair this attach with the later detach sent with the
                // same tag.
                extraBundle.putParcelable("PLAYER_SURFACE", surface);
                mediaController.getTransportControls().sendCustomAction(
                        "ACTION_ATTACH_SURFACE", extraBundle);
            }
        };

        // Only display, touch and projection modes are set here. Each setupGLSurfaceView call
        // finishes a build from this builder.
        vrLibraryBuilder = MDVRLibrary.with(hostActivity)
                .displayMode(displayMode)
                .interactiveMode(touchMode)
                .projectionMode(projectionMode);

        surfaceCallback = new SurfaceHolder.Callback() {
            private final MediaControllerCompat.Callback controllerCallback =
                    new MediaControllerCompat.Callback() {
                @Override
                public void onExtrasChanged(Bundle extras) {
                    // Called again whenever the session extras change, which is how new video
                    // sizes arrive.
                    updateSurfaceSize(extras, widthEventName, heightEventName, hostActivity);
                }
            };

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Registered here and unregistered in surfaceDestroyed, so size updates are
                // received only while a surface exists, and only through a controller.
                if (!TextUtils.isEmpty(widthEventName) && mediaController != null) {
                    // Reads the current size right away, since extras set before registration
                    // would not call back.
                    updateSurfaceSize(mediaController.getExtras(), widthEventName, heightEventName,
                            hostActivity);
                    mediaController.registerCallback(controllerCallback);
                }

                // A new surface tells the existing library that its player changed.
                if (vrLibrary != null) {
                    vrLibrary.notifyPlayerChanged();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Without a controller nothing was registered or attached.
                if (mediaController == null) {
                    return;
                }
                if (!TextUtils.isEmpty(widthEventName)) {
                    mediaController.unregisterCallback(controllerCallback);
                }

                Bundle extraBundle = new Bundle();
                extraBundle.putString("SURFACE_TAG", surfaceTag);
                // Sent on every surface loss, so the receiver can drop the Surface before it
                // becomes invalid.
                mediaController.getTransportControls().sendCustomAction(
                        "ACTION_DETACH_SURFACE", extraBundle);
            }
        };

        // Forward rotation updates to MDVRLibrary.
        final ComponentCallbacks configurationCallbacks = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                if (vrLibrary == null) {
                    return;
                }
                vrLibrary.onOrientationChanged(hostActivity);
            }

            @Override
            public void onLowMemory() {
            }
        };
        // This and the lifecycle callbacks are registered once per view and removed only when the
        // host activity is destroyed.
        hostActivity.getApplication().registerComponentCallbacks(configurationCallbacks);

        hostActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A view paused through onPause stays paused when its activity resumes, and other
                // activities' events are ignored.
                if (paused || hostActivity != activity || vrLibrary == null) {
                    return;
                }
                vrLibrary.onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (hostActivity != activity || vrLibrary == null) {
                    return;
                }
                vrLibrary.onPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (hostActivity != activity) {
                    return;
                }
                // Unregisters itself and the configuration callbacks, so they do not outlive the
                // activity.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                activity.getApplication()
                        .unregisterComponentCallbacks(configurationCallbacks);

                // Nulled so that the teardown on detach does not pause or destroy it again.
                if (vrLibrary != null) {
                    vrLibrary.onDestroy();
                    vrLibrary = null;
                }
            }
        });

        setupGLSurfaceView();
    }

    /**
     * A 1920x1080 source gives a ratio of about 1.778. If it is within 0.005 of the view's own
     * ratio, projection switches to PLANE_PROJECTION_MODE_FULL.
     */
    private void updateSurfaceSize(Bundle extras, String widthEventName, String heightEventName,
                                   Activity hostActivity) {
        // Return early on a zero height to avoid dividing by zero
        int videoHeight = extras.getInt(heightEventName);
        if (videoHeight == 0) {
            return;
        }
        // A zero width gives a ratio of 0, which is skipped. A repeated ratio is skipped too, so
        // the same extras do not resize again.
        int videoWidth = extras.getInt(widthEventName);
        float newRatio = (float) videoWidth / videoHeight;

        if (newRatio == 0 || newRatio == aspectRatio) {
            return;
        }

        // compare new ratio with the view ratio to decide projection mode
        aspectRatio = newRatio;
        // A view height of 0 gives an infinite or NaN ratio, with no exception, and ratioMatched
        // then stays false.
        float viewRatio = (float) getWidth() / getHeight();
        ratioMatched = (Math.abs(newRatio - viewRatio) < 0.005f);
        vrLibrary.onTextureResize(videoWidth, videoHeight);
        if (ratioMatched) {
            // Only a matching ratio triggers a switch from here, and it is always to full plane
            // projection.
            switchProjection(hostActivity, PrivobexMediaCore.PLANE_PROJECTION_MODE_FULL);
        }
    }

    public MDVRLibrary getMDVRLibrary() {
        return vrLibrary;
    }

    void switchProjection(Activity activity, int projectionMode) {
        // A current mode of 201 is never switched away from, and a request for the mode already
        // set does nothing.
        if(vrLibrary.getProjectionMode() == 201) {
            return;
        }
        if(vrLibrary.getProjectionMode() == projectionMode) {
            return;
        }

        // This branch keeps the current GLSurfaceView and always applies
        // PLANE_PROJECTION_MODE_FULL, whatever projectionMode was passed.
        if (ratioMatched || projectionMode == PrivobexMediaCore.PLANE_PROJECTION_MODE_FULL) {
            // keep the current GLSurfaceView and switch projection in place
            glSurfaceView.onPause();
            vrLibrary.switchProjectionMode(activity, PrivobexMediaCore.PLANE_PROJECTION_MODE_FULL);
            glSurfaceView.onResume();
        } else {
            // recreate the GLSurfaceView before switching projection
            teardownVrLibrary();
            // After the teardown, setup makes a new GLSurfaceView and library, and the new library
            // gets the requested mode.
            setupGLSurfaceView();
            vrLibrary.switchProjectionMode(activity, projectionMode);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // MDVRLibrary should take over onTouch event, return true here
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already built one, so the first attach does nothing. After a detach
        // teardown the field is null, and re-attaching rebuilds.
        if (glSurfaceView != null) {
            return;
        }

        setupGLSurfaceView();
    }

    private void setupGLSurfaceView() {
        glSurfaceView = new GLSurfaceView(getContext());
        glSurfaceView.setZOrderMediaOverlay(zOrderOverlay);
        // The view is added before the library is built on it, and the holder callback is added
        // last.
        addView(glSurfaceView);

        vrLibrary = vrLibraryBuilder.asVideo(surfaceReadyCallback).build(glSurfaceView);

        glSurfaceView.getHolder().addCallback(surfaceCallback);
    }

    /**
     * Releases the MDVRLibrary and removes the GLSurfaceView; a new one is created when attached
     * next time.
     */
    private void teardownVrLibrary() {
        // The library is paused before it is destroyed, unless the activity's end destroyed it
        // already. After this, vrLibrary stays null until the next attach, so getMDVRLibrary()
        // can return null.
        if (vrLibrary != null) {
            // Pausing comes before the view is removed, and destroying after.
            vrLibrary.onPause(getContext());
        }
        removeView(glSurfaceView);
        if (vrLibrary != null) {
            vrLibrary.onDestroy();
        }
        vrLibrary = null;
        glSurfaceView = null;
        aspectRatio = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        teardownVrLibrary();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the child with this view's specs and takes its size. With no current child, for
        // example after teardown, the view measures 0 by 0.
        if (getChildCount() > 0 && getChildAt(0) == glSurfaceView) {
            glSurfaceView.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(glSurfaceView.getMeasuredWidth(),
                                 glSurfaceView.getMeasuredHeight());
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0 && getChildAt(0) == glSurfaceView) {
            // The child fills all of this view's bounds.
            glSurfaceView.layout(0, 0, r - l, b - t);
        }
    }

    public void onPause() {
        // The flag also keeps a later activity resume from resuming the library until onResume is
        // called.
        paused = true;
        if (vrLibrary != null) {
            vrLibrary.onPause(getContext());
        }
    }

    public void onResume() {
        // Clears the flag and resumes the library, if one exists, straight away.
        paused = false;
        if (vrLibrary != null) {
            vrLibrary.onResume(getContext());
        }
    }
}
