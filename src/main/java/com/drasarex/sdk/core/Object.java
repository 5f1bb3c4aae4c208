/*
 * Base for native-backed wrappers: self holds the native pointer, which release frees.
 */
package com.drasarex.sdk.core;

import com.jd.lib.frostfire.MatrixArNative;

public class Object {
    //实例标记
    long self;

    protected long getCPtr() {
        return self;
    }

    //释放对象
    public void release() {
        MatrixArNative.release(self);
    }
}
