/*
 * Ordinal is sent to native by Gallery.initialize; constant order matters.
 */
package com.drasarex.sdk.core;

/**
 * 跟踪图像方法
 */
public enum TrackingAlgorithm {
    None,
    KPM,
}
