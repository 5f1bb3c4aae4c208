/*
 * Bridges file-size and byte-range requests between native code and a Java subclass: the public
 * request methods forward to abstract Impl methods, and callNativeCallback hands results back to
 * native code. createJNIContext stores a native context value, and destroyJNIContext frees it and
 * sets destroyed. After that, createJNIContext returns false and requests and callbacks are
 * dropped silently, while cancelAllRequests and the two network notifications still forward.
 */
package com.jd.lib.frostfire;

/**
 * Base class holding data, callbacks for JNI access.
 * 
 */
public abstract class BaseHoloHttpHelperJni {

	public void getFileSize(final String url, long contentId, long connId, long conncb) {
		if (!destroyed) {
			getHoloFileSizeImpl(url, contentId, connId, conncb);
		}
	}

	public void getFileRange(final String url, long contentId, long connId, long conncb, int rangeType, long from, long to) {
		if (!destroyed) {
			getHoloFileRangeImpl(url, contentId, connId, conncb, rangeType, from, to);
		}
	}

	public void cancelAllRequests() {
		cancelAllHoloRequestsImpl();
	}

	public void onHLNetworkSuccess() {
		onHoloNetworkSuccessImpl();
	}

	public void onHLNetworkFailure() {
		onHoloNetworkFailureImpl();
	}

	public abstract void getHoloFileSizeImpl(final String url, long contentId, long connId, long conncb);

	public abstract void getHoloFileRangeImpl(final String url, long contentId, long connId, long conncb, int rangeType, long from, long to);

	public abstract void cancelAllHoloRequestsImpl();

	public abstract void onHoloNetworkSuccessImpl();

	public abstract void onHoloNetworkFailureImpl();

	public final boolean createJNIContext() {
		if (destroyed) {
			return false;
		}
		context = createJNIContextImpl();
		// Success means the native side returned a nonzero value; 0 stays the no-context marker
		// that destroyJNIContext checks.
		return (context != 0);
	}

	private long context = 0;

	public final void destroyJNIContext() {
		if (context != 0) {
			destroyJNIContextImpl(context);
			// Zeroing the field makes a second destroyJNIContext skip the native release.
			context = 0;
		}
		destroyed  = true;
	}
	private boolean destroyed = false;


	public final void callNativeCallback(long contentId, int status_code, final byte[] data, long connId, long conncb, long datacb) {
		if (!destroyed) {
			callNativeCallbackImpl(contentId, status_code, data, connId, conncb, datacb);
		}
	}

	// Implemented in the native libraries
	private native long createJNIContextImpl();
	private native void destroyJNIContextImpl(long pContext);
	private native void callNativeCallbackImpl(long contentId, int status_code, final byte[] data, long connId, long conncb, long datacb);

    static {
        // Loading in the static initializer links the native methods before any instance exists.
        System.loadLibrary("frostfire");
        System.loadLibrary("threed_view");
    }
}
