/*
 * Static relay for animation start and end events: one process-wide FridgeCallback receives them,
 * and events that arrive while none is set are dropped. setFridgeCallback replaces any earlier
 * callback, and passing null turns delivery off.
 */
package com.jd.lib.frostfire;

public class FridgeView {
    public static interface FridgeCallback {
        public void onStart(String url, float position, float rotation);
        public void onEnd(String url, float position, float rotation);
    }

    private static FridgeCallback mFridgeCallback = null;

    static public void setFridgeCallback(FridgeCallback fridgeCallback) {
        mFridgeCallback = fridgeCallback;
    }

    static public void onAnimationPlayStart(String url, float position, float rotation) {
        if(mFridgeCallback != null) {
            mFridgeCallback.onStart(url, position, rotation);
        }
    }

    static public void onAnimationPlayEnd(String url, float position, float rotation) {
        if(mFridgeCallback != null) {
            mFridgeCallback.onEnd(url, position, rotation);
        }
    }

    static {
        System.loadLibrary("frostfire");
        System.loadLibrary("threed_view");
    }
}
