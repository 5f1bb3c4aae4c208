/*
 * Wraps a native gallery of recognition models that is initialized with algorithm choices, filled
 * from model files and then realized. Every method passes the gallery's native pointer to a
 * matching native call, so loaded models and realization state live on the native side.
 */
package com.drasarex.sdk.core;

import com.jd.lib.frostfire.MatrixArNative;

public class Gallery extends Object {
    /**
     * Reused by every getModelInfo call, so a returned ModelInfo is overwritten by the next
     * lookup.
     */
    ModelInfo modelInfo;

    protected Gallery(long pointer) {
        self = pointer;
        modelInfo = new ModelInfo();
    }

    /**
     * 初始化模型资料库
     * @param recogAlgorithm - 识别算法
     * @param trackingAlgorithm - 跟踪算法
     */
    public void initialize(RecogAlgorithm recogAlgorithm, TrackingAlgorithm trackingAlgorithm) {
        // Enum ordinals are the codes sent to native, so reordering RecogAlgorithm or
        // TrackingAlgorithm constants changes what the native layer receives.
        MatrixArNative.galleryInitialize(self, recogAlgorithm.ordinal(), trackingAlgorithm.ordinal());
    }

    /**
     * 添加模型数据库文件
     */
    public void addModelDBFile(String configFile, String uuid, String mp) {
        MatrixArNative.addModelDBFile(self, configFile, uuid, mp);
    }

    /**
     * 添加Haf模型文件
     */
    public void addModelHafFile(String configFile) {
        MatrixArNative.addModelHafFile(self, configFile);
    }

    //实现资源
    public void realize() {
        MatrixArNative.galleryRealize(self);
    }

    //取消资源实现
    public void unrealize() {
        MatrixArNative.galleryUnrealize(self);
    }

    // 删除所有的资源
    public void removeAllModel() {
        MatrixArNative.removeAllModel(self);
    }

    //返回资源的实现状态
    public boolean isRealized() {
        return MatrixArNative.isGalleryRealized(self);
    }

    //返回资源中的模型数量
    public int getModelCount() {
        return MatrixArNative.getModelCount(self);
    }

    //返回模型信息
    public ModelInfo getModelInfo(String uuid) {
        // The native call writes into the shared modelInfo instance rather than returning a new
        // object.
        MatrixArNative.getModelInfo(self, uuid, modelInfo);
        return modelInfo;
    }
}
