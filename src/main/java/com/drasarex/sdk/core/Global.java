/*
 * Holds static projection state for rendering. The native layer supplies a base projection matrix
 * for the fixed near and far planes, which is cached on first use. getGLProject derives a cached
 * copy rotated 270 degrees about z when the last window given to resizeProjectMatrix was portrait.
 * Both matrices are computed once, so a window size recorded after the first getGLProject call
 * does not change its result, and before any resize the zero sizes mean no rotation.
 */
package com.drasarex.sdk.core;

import android.opengl.Matrix;

import com.jd.lib.frostfire.MatrixArNative;

public class Global {
    static float[] project;
    static float[] originalProject;
    static int viewWidth;
    static int viewHeight;
    static float near = 5.0f;
    static float far = 50000.0f;

    public static void getCalibInfo(int sureFrameWidth, int sureFrameHeight) {
        MatrixArNative.getCalibInfo(sureFrameWidth, sureFrameHeight);
    }

    public static float[] getGLProject() {
        if (project != null)
            return project;
        project = getOriginProject().clone();
        if (viewWidth < viewHeight) {
            float[] rotateMat = new float[16];
            Matrix.setIdentityM(rotateMat, 0);
            Matrix.setRotateM(rotateMat, 0, 270f, 0, 0, 1.0f);
            // Reads the original, since multiplyMM's result must not overlap an operand.
            Matrix.multiplyMM(project, 0, rotateMat, 0, getOriginProject(), 0);
        }

        return project;
    }

    /**
     * 获取原始的视景矩阵
     *
     * @return 原始视景矩阵
     */
    public static float[] getOriginProject() {
        if (originalProject != null)
            return originalProject;
        originalProject = new float[16];
        MatrixArNative.getGlProject(near, far, originalProject);
        return originalProject;
    }

    /**
     * 根据帧的宽高比与窗口的宽高比调整视景矩阵的缩放
     *
     * @param sureFrameWidth  确定帧的宽度
     * @param sureFrameHeight 确定帧的高度
     * @param windowWidth     屏幕窗口宽度
     * @param windowHeight    屏幕窗口高度
     * @param project         准备设置的视景矩阵
     */
    public static void resizeProjectMatrix(int sureFrameWidth, int sureFrameHeight, int windowWidth, int windowHeight, float[] project) {
        // The stored size is what getGLProject later checks for portrait orientation.
        viewWidth = windowWidth;
        viewHeight = windowHeight;

        float windowWidFloat = windowWidth * 1.0f;
        float windowHeiFloat = windowHeight * 1.0f;
        float windowMaxFloat = windowWidth > windowHeight ? windowWidFloat : windowHeiFloat;
        float windowMinFloat = windowWidth > windowHeight ? windowHeiFloat : windowWidFloat;

        float frameRatio = sureFrameWidth * 1.0f / sureFrameHeight;  //确定帧比值
        float windowRatio = windowMaxFloat / windowMinFloat;          //窗口比值

        // Both factors equal the larger ratio over the smaller. Example: a 640x480 frame (1.33) in
        // a 1920x1080 window (1.78) gives 1920*480/640/1080 = 1.33, scaling y-row entries 5 and 9;
        // equal ratios leave the matrix unchanged.
        if (windowRatio > frameRatio) {//窗口比值大于帧比值  调整比例
            frameRatio = windowMaxFloat * sureFrameHeight / sureFrameWidth / windowMinFloat;
            project[5] = project[5] * frameRatio;
            project[9] = project[9] * frameRatio;
        } else if (windowRatio < frameRatio) {//窗口比值小于帧比值  调整比例
            // Example: a 1920x1080 frame (1.78) in a 1280x960 window (1.33) gives
            // 960*1920/1080/1280 = 1.33, scaling x-row entries 0 and 8.
            frameRatio = windowMinFloat * sureFrameWidth / sureFrameHeight / windowMaxFloat;
            project[0] = project[0] * frameRatio;
            project[8] = project[8] * frameRatio;
        }
    }

    public static void clearTargets() {
        MatrixArNative.clearTargetList();
    }
}
