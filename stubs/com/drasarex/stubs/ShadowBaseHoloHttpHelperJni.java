package com.drasarex.stubs;

import com.jd.lib.frostfire.BaseHoloHttpHelperJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the native side of BaseHoloHttpHelperJni (libraries frostfire and threed_view):
 * it hands out context handles and keeps, per live context, the responses that the Java side
 * passes back through callNativeCallback.
 */
@Implements(BaseHoloHttpHelperJni.class)
public class ShadowBaseHoloHttpHelperJni {
    static long nextContext;
    private long context;
    /** Status code and data of each response the native side received. */
    public final List<Object[]> responses = new ArrayList<>();

    @Implementation
    protected long createJNIContextImpl() {
        context = ++nextContext;
        return context;
    }

    @Implementation
    protected void destroyJNIContextImpl(long pContext) {
        if (pContext == context)
            context = 0;
    }

    @Implementation
    protected void callNativeCallbackImpl(long contentId, int statusCode, byte[] data, long connId, long conncb, long datacb) {
        if (context != 0)
            responses.add(new Object[] { statusCode, data });
    }
}
