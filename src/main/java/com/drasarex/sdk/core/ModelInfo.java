package com.drasarex.sdk.core;

/**
 * Filled by the native getModelInfo call. Gallery reuses one instance.
 */
public class ModelInfo {
    public String id;           //模型ID
    public String name;         //模型名称
    public int width;           //模型图像宽度
    public int height;          //模型图像高度
}
