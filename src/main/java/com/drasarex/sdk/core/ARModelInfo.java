package com.drasarex.sdk.core;

/**
 * Plain holder for one model's paths and state; both flags start false.
 */
public class ARModelInfo {
    public String modelId;          //模型ID
    public String modelPath;        //模型文件目录
    public String soundPath;        //声音文件目录
    public String videoPath;        //视频文件目录
    public int modelType;           //模型类型
    public String password;         //模型密码

    public boolean isLoadModel = false;     //是否加载AR模型
    public boolean isPlayVideo = false;     //视频是否在播放
}
