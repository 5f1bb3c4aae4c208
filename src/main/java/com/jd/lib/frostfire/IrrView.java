/*
 * Static native bindings with no handle argument, unlike MatrixArNative. The static initializer
 * loads frostfire and then IrrView inside a catch, so a missing library leaves isLoadSuccess false
 * instead of failing class initialization. In that state any native method here throws
 * UnsatisfiedLinkError, so checking the flag first avoids that.
 */
package com.jd.lib.frostfire;

import android.content.res.AssetManager;

public class IrrView {
	
	public static boolean isLoadSuccess = false;


    static{
		// Catching Throwable covers UnsatisfiedLinkError; if frostfire loads and IrrView fails,
		// the flag is false even though frostfire stays loaded.
		try{
			System.loadLibrary("frostfire");
			System.loadLibrary("IrrView");
			isLoadSuccess = true;
		}catch (Throwable t){
			isLoadSuccess = false;
			t.printStackTrace();
		}
	}

	public static native void OnInit(AssetManager mgr, int width, int height,String fliePath);
	
	public static native void OnPause();
	
	public static native void OnResume();
	
	public static native void OnExit();
	
	public static native void OnResize(int width, int height);
	
	public static native void OnDraw();
	
	public static native void OnMoveBegin(float x, float y);

	public static native void OnMove(float x, float y);

	public static native void OnMoveEnd(float x, float y);
	
	public static native void OnScaleBegin(float scale);
	
	public static native void OnScale(float scale);
	
	public static native void OnScaleEnd(float scale);
	
	public static native int getFps();
	
	public static native int getFaces();
	
	public static native void setRotation(float x, float y, float z);
	
	public static native void setCurrentRotation();
	
	public static native void rePlayAnimation();
	
	public static native void reset();
	
	public static native void setOnAnimationListener(Object obj, String args);
}
