/*
 * Exposes static native methods whose bodies live in native libraries loaded when this class is
 * first initialized. The init-style calls (OnInit, OnInitGlassPF, FaceBeautyInit, init) return an
 * int. Most other calls take an int inEngineID as their first argument, so a caller keeps the
 * returned value and passes it to later load, draw and teardown calls. Frame data crosses as float
 * arrays and int texture IDs.
 */
package com.beltelor.multifacetrackerlib;

import android.content.res.AssetManager;

/**
 * 算法SDK接口
 */
public class ARAnimationNative {

    /**
     * Takes the asset manager, a landmark count and the input image size, and gives back only an
     * int.
     */
    public static native int OnInit(AssetManager manager, int inNumLandmarks, int inInputImageWidth, int inInputImageHeight);

    public static native void OnUnInit(int inEngineID);

    public static native void OnDraw(int inEngineID, float[] inMatrix, int inTextureID, float[] inLandmarks, float[] inLandmark3DPos, float[] inLandmarksQuality);

    public static native void OnExit(int inEngineID);

    public static native int OnInitGlassPF(AssetManager manager, int inFboWidth, int inFboHeight);

    public static native void LoadGlassPF(int inEngineID, String inAssetStr, String inAssetStr1, String inAssetStr2, String inAssetStr3);

    public static native void UnloadGlassPF(int inEngineID);

    /**
     * Each float array is passed with its own separate int length argument.
     */
    public static native void DrawGlassInfoPerFramePF(int inEngineID, float[] inLandmarkXYCoor, int inXYCoorLen, float[] inLandmark3DPos, int inZPosLen, float[] inLandmarksQuality, int inLandmarksQualityLen);

    public static native void LoadActivity(int inEngineID, String inActivityConfigPath);

    public static native void UnloadActivity(int inEngineID);

    public static native void ShowModels(int inEngineID);

    public static native void HideModels(int inEngineID);

    /**
     * Unlike the other FaceBeauty calls, it takes no arguments, including no inEngineID, and
     * returns an int.
     */
    public static native int FaceBeautyInit();

    public static native void FaceBeautyEnable(int inEngineID, boolean inEnable);

    public static native void FaceBeautyInitGL(int inEngineID, int inFboWidth, int inFboHeight);

    public static native void FaceBeautySetWhiteStrength(int inEngineID, float inStrength);

    public static native void FaceBeautySetFaceLiftStrength(int inEngineID, float inStrength);

    public static native void FaceBeautySetSkineSmoothStrength(int inEngineID, float inStrength);

    public static native void FaceBeautyUninitGL(int inEngineID);

    public static native void FaceBeautyUninit(int inEngineID);

    public static native void FaceBeautyDrawBeautyFace(int inEngineID, float[] matrix, float[] pLandmarkArray, int pOESTextureID, float[] pBaseOESTexMatrix);

    public static native void FaceBeautyDrawReshapeFace(int inEngineID, float[] matrix, float[] pLandmarkArray, int pOESTextureID, float[] pBaseOESTexMatrix);

    /**
     * Takes only a width and height and returns an int.
     */
    public static native int init(int inWidth, int inHeight);

    public static native void setTexture(int inEngineID, int inTextureID, int inWidth, int inHeight, int inFormat);

    public static native void draw(int inEngineID, boolean inFlag, float[] inMatrix, int inTextureID, float inValue, boolean inMirror);

    public static native void exit(int inEngineID);

    static {
        // Runs once, at class initialization, loading frostfire before ARAnimation; if either load
        // throws UnsatisfiedLinkError, the class fails to initialize and no method here can be
        // called.
        System.loadLibrary("frostfire");
        System.loadLibrary("ARAnimation");
    }

}
