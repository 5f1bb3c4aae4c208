package com.drasarex.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native EGL library's set-up in EGLImpl: its static block binds natives that
 * don't exist here, and its constructor makes EGL objects whose classes need them. An EGLImpl
 * made here holds nothing; EGL itself is never called.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGLImpl {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__() {
    }
}
