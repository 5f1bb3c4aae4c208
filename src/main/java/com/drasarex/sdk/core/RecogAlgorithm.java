/*
 * Ordinals are the native codes Gallery.initialize sends, so order matters.
 */
package com.drasarex.sdk.core;

/**
 * 识别图像的方法
 */
public enum RecogAlgorithm {
    None,
    KPM,
    VLAD,
}
