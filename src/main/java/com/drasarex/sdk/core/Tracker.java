package com.drasarex.sdk.core;

import com.jd.lib.frostfire.MatrixArNative;

public class Tracker extends Object {

    protected Tracker(long pointer) {
        self = pointer;
    }

    //初始化跟踪器
    public void initialize(Gallery gallery) {
        // Only the gallery's native handle is passed, and the Java Gallery is not kept.
        MatrixArNative.trackerInitialize(self, gallery.getCPtr());
    }

    /**
     * 跟踪目标数据
     *
     * @param data         - 图像数据
     * @param imageWidth   - 图像宽
     * @param imageHeight  - 图像高
     * @param targetInfos  - 返回目标信息
     * @return 跟踪到的目标数量
     */
    public int track(byte[] data, int imageWidth, int imageHeight, TargetInfo[] targetInfos) {
        // Native code fills the caller's targetInfos array and returns the tracked count.
        return MatrixArNative.track(self, data, imageWidth, imageHeight, targetInfos);
    }

    /**
     * Clears the tracker's targets. Gallery models are removed through Gallery.removeAllModel.
     */
    public void removeAllTarget() {
        MatrixArNative.trackerRemoveTarget(self);
    }
}
