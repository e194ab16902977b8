// Plain stand-in for the MD360Player 360/VR renderer: it draws nothing. It keeps the modes it is
// given and hands the player a Surface (over a SurfaceTexture) once the view's surface exists.
package com.asha.vrlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MDVRLibrary {

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    private int displayMode;
    private int interactiveMode;
    private int projectionMode;
    private boolean antiDistortionEnabled;

    public static Builder with(Activity activity) {
        return new Builder();
    }

    public static class Builder {
        private int displayMode;
        private int interactiveMode;
        private int projectionMode;
        private IOnSurfaceReadyCallback surfaceReadyCallback;

        public Builder displayMode(int displayMode) {
            this.displayMode = displayMode;
            return this;
        }

        public Builder interactiveMode(int interactiveMode) {
            this.interactiveMode = interactiveMode;
            return this;
        }

        public Builder projectionMode(int projectionMode) {
            this.projectionMode = projectionMode;
            return this;
        }

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            surfaceReadyCallback = callback;
            return this;
        }

        public MDVRLibrary build(GLSurfaceView glSurfaceView) {
            final MDVRLibrary library = new MDVRLibrary();
            library.displayMode = displayMode;
            library.interactiveMode = interactiveMode;
            library.projectionMode = projectionMode;
            final IOnSurfaceReadyCallback callback = surfaceReadyCallback;
            glSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                }
            });
            glSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (callback != null) {
                        // A new Surface over SurfaceTexture 0, not over a GL texture, is handed
                        // over each time the holder's surface is created. MD360Player instead
                        // gives the player a Surface on a texture that its GL renderer draws.
                        callback.onSurfaceReady(new Surface(new SurfaceTexture(0)));
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
            return library;
        }
    }

    public void switchDisplayMode(Context context, int mode) {
        displayMode = mode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void switchInteractiveMode(Context context, int mode) {
        interactiveMode = mode;
    }

    public int getInteractiveMode() {
        return interactiveMode;
    }

    public void switchProjectionMode(Context context, int mode) {
        projectionMode = mode;
    }

    public int getProjectionMode() {
        return projectionMode;
    }

    public boolean isAntiDistortionEnabled() {
        return antiDistortionEnabled;
    }

    public void setAntiDistortionEnabled(boolean enabled) {
        antiDistortionEnabled = enabled;
    }

    /**
     * onResume, onPause and onDestroy do nothing here. In MD360Player they also resume, pause and
     * release its GL view and renderer.
     */
    public void onResume(Context context) {
    }

    public void onPause(Context context) {
    }

    public void onDestroy() {
    }

    public void notifyPlayerChanged() {
    }

    public void onOrientationChanged(Activity activity) {
    }

    public void onTextureResize(float width, float height) {
    }
}
