package com.drasarex.sdk.listener;

import com.drasarex.sdk.core.TargetInfo;

import java.util.List;

/**
 * listener for process of recognize and track
 */
public interface ProcessListener {
    /**
     * Each callback receives the targets that are in that stage.
     */
    void onRecognized(List<TargetInfo> targets);
    void onTracking(List<TargetInfo> targets);
    void onLost(List<TargetInfo> targets);
}
