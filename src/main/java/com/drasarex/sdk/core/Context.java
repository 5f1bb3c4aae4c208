/*
 * Owns a native context handle obtained on construction and hands out galleries, recognizers and
 * trackers whose pointers the native layer creates from that handle.
 */
package com.drasarex.sdk.core;

import com.jd.lib.frostfire.MatrixArNative;

public class Context extends Object {

    public Context() {
        self = MatrixArNative.createContext();
    }

    //创建resources
    public Gallery createGallery() {
        long pointer = MatrixArNative.createGallery(self);
        return new Gallery(pointer);
    }

    //创建识别器
    public Recognizer createRecognizer() {
        long pointer = MatrixArNative.createRecognizer(self);
        return new Recognizer(pointer);
    }

    //创建跟踪器
    public Tracker createTracker() {
        long pointer = MatrixArNative.createTracker(self);
        return new Tracker(pointer);
    }

    /**
     * Frees the context through its own native call rather than the generic object release.
     */
    @Override
    public void release() {
        MatrixArNative.contextRelease(self);
    }
}
