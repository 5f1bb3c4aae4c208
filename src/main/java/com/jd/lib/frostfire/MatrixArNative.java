/*
 * Static native bindings loaded from four libraries. The int handles from CreateApp and CreateView
 * select the target of the app and view calls, and ARView keeps the CreateView handle. The
 * recognition, tracking and gallery calls pass long handles of the kind that createContext,
 * createRecognizer, createTracker and createGallery return.
 */
package com.jd.lib.frostfire;

import android.content.res.AssetManager;

import com.drasarex.sdk.core.ModelInfo;
import com.drasarex.sdk.core.TargetInfo;

public class MatrixArNative {
	static {
		System.loadLibrary("frostfire");
		System.loadLibrary("calib");
		System.loadLibrary("hiar");
		System.loadLibrary("matrixar");

	}

	/**
	 * The returned int is the handle taken by ReleaseApp, InitApp, CallFunc, SendEvent,
	 * RegisterCallback and getCalibInfo.
	 */
	static public native int CreateApp(String appid, String apppath);
	
	static public native void ReleaseApp(int handle);

	static public native void InitApp(int handle, AssetManager mgr, String path);

	static public native void CallFunc(int handle, String full_class_method);

	static public native void SendEvent(int handle, String eventJson);

	static public native void RegisterCallback(int handle, Object obj,
			String methodName);
	
	static public native void getCalibInfo(int handle, int baseFov);

	/**
	 * Returns the int handle taken by SetCameraInfo, OnDraw, OnResize, the model calls and
	 * OnPause/OnResume.
	 */
	static public native int CreateView(AssetManager mgr, int width, int height);

	static public native void SetCameraInfo(int handle, float[] camera_info);

	static public native void OnDraw(int handle);

	/**
	 * Unlike the calls around it, this and getGlProject take no handle.
	 */
	static public native void glReadPixels(int x, int y, int width, int height,
			int R, int G);

	static public native void getGlProject(float x, float y, float[] data);

	static public native void OnResize(int handle, int width, int height);

	static public native int LoadModel(int handle, String modName, String file);

	static public native void UpdateModel(int handle, String modName, float[] mat);

	static public native void ShowModel(int handle, String modName);

	static public native void HideModel(int handle, String modName);

	static public native void PlayModel(int handle, String modName);

	static public native void SetAnimationIsLoop(int handle, boolean isLoop);

	static public native boolean GetAnimationIsEnd(int handle);

	static public native void OnPause(int handle);
	static public native void OnResume(int handle);

	static public native long createContext();
	
	static public native long contextRelease(long obj);
	
	/**
	 * Recognizer and tracker creation both take a long context handle, the type that createContext
	 * returns.
	 */
	static public native long createRecognizer(long  jContextHandle);
	
	static public native long createTracker(long jContextHandle);
	
	static  public native void trackerInitialize(long jTrackerHandle, long jContextHandle);
	static public native void recognizerInitialize(long jRecognizerHandle,long jContextHandle);
	static public native void release(long jRecognizerHandle);
	static public native long createGallery(long jHandle);
	static public native boolean isGalleryRealized(long jGalleryHandle);
	static public native void galleryInitialize(long jGalleryHandle,int width,int height);	
	static public native void galleryRealize(long jGalleryHandle);
	static public native void galleryUnrealize(long jGalleryHandle);
	/**
	 * recognize and track both receive the image bytes with their width and height, plus a
	 * TargetInfo array from the caller.
	 */
	static public native int recognize(long jRecognizerHandle, byte[] rotimg, int imgWidth, int imgHeight, TargetInfo[] infos);
	static public native void addModelDBFile(long jRecognizerHandle, String modelfile,String scenename,String modelpath);
	static public native void addModelHafFile(long jRecognizerHandle, String hafFilename); 
	static public native void clearTargetList();
	static public native int track(long jTrackerHandle, byte[] rotimg, int imgWidth, int imgHeight, TargetInfo[] infos);
	static public native void trackerRemoveTarget(long jTrackerHandle);
	static public native int getModelCount(long jHandle);
	static public native void getModelInfo(long jHandle,String model,ModelInfo info);
	static public native void removeAllModel(long jHandle);
}
