package com.drasarex.sdk.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.NewFrameListener;
import com.drasarex.sdk.utils.LogUtil;

import java.io.IOException;

/**
 * Owns the camera. Preview frames (NV21, at the camera's preview size) go to every
 * NewFrameListener in ListenerManager.
 */
public class CameraSource implements Camera.PreviewCallback {
    private static CameraSource _instance = new CameraSource();

    static public CameraSource Instance() {
        return _instance;
    }

    CameraSource() {

    }

    Camera mCamera;
    Camera.Size mPreviewSize;
    /**
     * The preview goes to an off-screen texture; frames are drawn by RendererController.
     */
    SurfaceTexture mSurfaceTexture;

    public void openCamera(int cameraId) {
        if (mCamera != null)
            return;
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            LogUtil.Logi("openCamera failed: " + e.getMessage());
            return;
        }
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        // The engine calibrates for the frame size before the projection is first read.
        Global.getCalibInfo(mPreviewSize.width, mPreviewSize.height);
    }

    /**
     * Size of the frames handed to the listeners; null until a camera is open.
     */
    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    public void startPreview() {
        if (mCamera == null)
            return;
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        try {
            mSurfaceTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException e) {
            LogUtil.Logi("setPreviewTexture failed: " + e.getMessage());
            return;
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    public void stopPreview() {
        if (mCamera == null)
            return;
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
    }

    public void closeCamera() {
        if (mCamera == null)
            return;
        mCamera.release();
        mCamera = null;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        for (NewFrameListener listener : ListenerManager.Instance().getNewFrameListeners()) {
            listener.onNewFrame(data, mPreviewSize.width, mPreviewSize.height);
        }
    }
}
