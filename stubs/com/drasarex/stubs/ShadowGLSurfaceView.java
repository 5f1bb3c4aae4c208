package com.drasarex.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * STAND-IN for EGL and the GPU behind GLSurfaceView, which has no GL thread here. It keeps the
 * renderer and runs, on the main looper, its onSurfaceCreated and onSurfaceChanged when the
 * view's surfaceCreated and surfaceChanged run, onDrawFrame on each requestRender, and the
 * runnables given to queueEvent. GLES20 calls are no-ops under Robolectric.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    private GLSurfaceView.Renderer renderer;
    private final Handler glThread = new Handler(Looper.getMainLooper());

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceCreated(null, null);
            }
        });
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceChanged(null, width, height);
            }
        });
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Implementation
    protected void requestRender() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.onDrawFrame(null);
            }
        });
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        glThread.post(r);
    }
}
