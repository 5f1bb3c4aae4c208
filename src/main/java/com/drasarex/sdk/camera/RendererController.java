/*
 * Draws the newest NV21 camera frame as a full-screen background with OpenGL ES 2. onFrame stores
 * a frame reference under the object's lock from any thread, and drawVideoBackground reads it
 * under the same lock. The draw uploads the Y plane and the interleaved VU plane as two textures,
 * and a shader converts them to RGB. init must have run on the GL thread and configScreen must
 * have set a nonzero size before anything is drawn; the static helpers are also used by Video.
 */
package com.drasarex.sdk.camera;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.drasarex.sdk.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the latest camera frame as the background. init and drawVideoBackground run on the GL
 * thread; onFrame may be called from any thread.
 */
public class RendererController {
    /**
     * One shared instance; with the package-private constructor, code outside this package reaches
     * it only through Instance().
     */
    private static RendererController _instance = new RendererController();

    static public RendererController Instance() {
        return _instance;
    }

    RendererController() {

    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMatrix * aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    // NV21: a full-size Y plane, then interleaved V and U at half size in each direction.
    // As a luminance-alpha texture, V is read from r and U from a.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTextureY;\n" +
            "uniform sampler2D uTextureVU;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    float y = texture2D(uTextureY, vTexCoord).r;\n" +
            "    vec4 vu = texture2D(uTextureVU, vTexCoord);\n" +
            "    float v = vu.r - 0.5;\n" +
            "    float u = vu.a - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
            "}\n";

    // x, y, s, t of a full-screen strip; row 0 of the frame is at the top.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    /**
     * Set up by init: texture 0 holds the Y plane and texture 1 the VU plane; mMatrix is rewritten
     * on every draw.
     */
    int mProgram;
    int[] mTextures = new int[2];
    FloatBuffer mQuad;
    float[] mMatrix = new float[16];

    /**
     * Stay 0 until configScreen is called, and drawVideoBackground draws nothing while either is
     * 0.
     */
    int mScreenWidth;
    int mScreenHeight;

    /**
     * The latest frame and its size, written by onFrame and read by drawVideoBackground under the
     * lock on this; the array is kept by reference, not copied.
     */
    byte[] mFrame;
    int mFrameWidth;
    int mFrameHeight;

    public void init() {
        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

        // With linear filtering the half-size VU plane is interpolated up to the Y plane's size,
        // and with edge clamping samples at the quad's border do not wrap to the opposite side.
        GLES20.glGenTextures(2, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        mQuad = createQuad(QUAD);
    }

    /**
     * Compiles and links a program on the GL thread; compile errors are logged.
     */
    public static int createProgram(String vertexShader, String fragmentShader) {
        // loadShader logs a failed compile and returns the shader handle either way, so a program
        // id is always returned.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            LogUtil.Logi("shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public void configScreen(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
    }

    public synchronized void onFrame(byte[] nv21, int width, int height) {
        mFrame = nv21;
        mFrameWidth = width;
        mFrameHeight = height;
    }

    public void drawVideoBackground() {
        byte[] frame;
        int width;
        int height;
        // Reads all three fields in one locked block, so a frame is never paired with the size of
        // a different frame.
        synchronized (this) {
            frame = mFrame;
            width = mFrameWidth;
            height = mFrameHeight;
        }
        // Nothing is drawn before the first frame, before init has built the strip, or before
        // configScreen has given a size.
        if (frame == null || mQuad == null || mScreenWidth == 0 || mScreenHeight == 0)
            return;

        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(frame, 0, width * height));
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTextureY"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[1]);
        // The VU plane follows the Y plane as width/2 by height/2 two-byte texels. For 640x480
        // that is 320x240 texels, or 153600 bytes starting at offset 307200 and ending at 460800,
        // which is 640*480*3/2. slice() makes that offset index 0 of the buffer GL reads.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(frame, width * height, width * height / 2).slice());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTextureVU"), 1);

        // Covers the screen at the frame's aspect, as Global.resizeProjectMatrix scales the
        // projection; a portrait screen turns the frame by 270 degrees, as Global.getGLProject does.
        float frameRatio = width * 1.0f / height;
        // Example: a 640x480 frame gives frameRatio 1.333 and a 1080x1920 screen gives screenRatio
        // 1.778, so longScale is 1 and shortScale is 1.333. The frame's long axis then spans 1920
        // pixels and its short axis 1080*1.333=1440, which keeps 4:3 and crops the sides.
        float screenRatio = Math.max(mScreenWidth, mScreenHeight) * 1.0f / Math.min(mScreenWidth, mScreenHeight);
        float longScale = screenRatio < frameRatio ? frameRatio / screenRatio : 1f;
        float shortScale = screenRatio > frameRatio ? screenRatio / frameRatio : 1f;
        Matrix.setIdentityM(mMatrix, 0);
        if (mScreenWidth >= mScreenHeight) {
            Matrix.scaleM(mMatrix, 0, longScale, shortScale, 1f);
        } else {
            // scaleM and rotateM multiply on the right, so the vertices are rotated first and then
            // scaled along the screen's x and y.
            Matrix.scaleM(mMatrix, 0, shortScale, longScale, 1f);
            Matrix.rotateM(mMatrix, 0, 270f, 0f, 0f, 1f);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMatrix"), 1, false, mMatrix, 0);

        // Depth testing stays off after this method returns, so later draws that need it must
        // enable it again.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        drawQuad(mProgram, mQuad);
    }

    /**
     * A direct buffer of x, y, s, t rows, for drawQuad.
     */
    public static FloatBuffer createQuad(float[] quad) {
        // GL reads the vertices from native memory, so the buffer is direct and in native byte
        // order; its position is reset to 0 after put.
        FloatBuffer buffer = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(quad).position(0);
        return buffer;
    }

    /**
     * Draws four x, y, s, t rows as a strip through the program's aPosition and aTexCoord.
     */
    public static void drawQuad(int program, FloatBuffer quad) {
        // Each row is 16 bytes (four floats). aPosition reads floats 0–1 and aTexCoord reads
        // floats 2–3, which is why the position is set to 0 and then to 2 before each pointer
        // call.
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // The buffer is left at position 2, which the next call resets; both attribute arrays are
        // disabled again after the draw.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
