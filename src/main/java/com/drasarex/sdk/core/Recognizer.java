package com.drasarex.sdk.core;

import com.jd.lib.frostfire.MatrixArNative;

public class Recognizer extends Object {

    protected Recognizer(long pointer) {
        self = pointer;
    }

    //初始化识别器
    public void initialize(Gallery gallery) {
        // Only the gallery's native handle is passed, and the Java Gallery is not kept here.
        MatrixArNative.recognizerInitialize(self, gallery.getCPtr());
    }


    /**
     * 识别图像
     *
     * @param inData       - 图像数据
     * @param imageWidth   - 图像宽
     * @param imageHeight  - 图像高
     * @param targetInfos  - 返回目标信息数组
     * @return 识别到的目标数量
     */
    public int recognize(byte[] inData, int imageWidth, int imageHeight, TargetInfo[] targetInfos) {
        // targetInfos is allocated by the caller and filled natively. The return value is the
        // recognized count.
        return MatrixArNative.recognize(self, inData, imageWidth, imageHeight, targetInfos);
    }
}
