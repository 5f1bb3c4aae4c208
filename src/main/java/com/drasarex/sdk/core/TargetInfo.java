/*
 * Per-target result record for recognize and track arrays: a 16-float pose, model and target ids,
 * state.
 */
package com.drasarex.sdk.core;

import java.io.Serializable;

public class TargetInfo implements Serializable {
    public float[] pose = new float[16];        //目标位姿
    public String modelId;                      //模型ID
    public int targetId;                        //目标id
    public int state;                           //状态
}
