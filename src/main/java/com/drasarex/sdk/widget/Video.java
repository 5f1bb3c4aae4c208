/*
 * Plays a video file through a MediaPlayer into a SurfaceTexture backed by an external OES
 * texture, and draws the latest decoded frame on a quad placed by a tracked pose. The constructor
 * and draw make GL calls, so both need the GL context current. setDataSource prepares the player
 * asynchronously and onPrepared starts it; play, pause and stop then drive that player. draw
 * places the quad using the pose from setParentMVMatirx and the size from setWidth and setHeight;
 * with the default size of 0 the quad has no area.
 */
package com.drasarex.sdk.widget;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.utils.LogUtil;

import java.io.IOException;
import java.nio.FloatBuffer;

/**
 * A video played by a MediaPlayer into an external GL texture, drawn as a width x height quad at
 * the tracked pose. Created and drawn on the GL thread.
 */
public class Video implements MediaPlayer.OnPreparedListener {

	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"    gl_Position = uMVPMatrix * aPosition;\n" +
			"    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES uTexture;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
			"}\n";

	// x, y, s, t of a unit quad centred on the pose's origin.
	private static final float[] QUAD = {
			-0.5f, -0.5f, 0f, 0f,
			0.5f, -0.5f, 1f, 0f,
			-0.5f, 0.5f, 0f, 1f,
			0.5f, 0.5f, 1f, 1f,
	};

	private MediaPlayer mMediaPlayer;
	private MediaPlayer.OnCompletionListener mCompletionListener;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface;
	private String mVideoPath;
	private boolean mIsReady = false;
	/**
	 * Only stored and reported here; draw does not read it.
	 */
	private boolean mFitToDraw = false;
	private int mWidth;
	private int mHeight;

	private float[] mParentMVMatrix = new float[16];
	private float[] mTexMatrix = new float[16];
	private float[] mMVPMatrix = new float[16];
	private int mProgram;
	private int mTextureId;
	private FloatBuffer mQuad;

	public Video() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		mTextureId = textures[0];
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		mSurfaceTexture = new SurfaceTexture(mTextureId);
		mSurface = new Surface(mSurfaceTexture);
		mProgram = RendererController.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		mQuad = RendererController.createQuad(QUAD);
		Matrix.setIdentityM(mParentMVMatrix, 0);
	}

	public void setVideoCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mCompletionListener = listener;
		// The listener is also kept for players that setDataSource creates later.
		if (mMediaPlayer != null)
			mMediaPlayer.setOnCompletionListener(listener);
	}

	/**
	 * Prepares the video in a new player; it starts playing once ready.
	 */
	public void setDataSource(String path) {
		mVideoPath = path;
		mIsReady = false;
		// The old player is released before a new one takes the same Surface. mIsReady stays false
		// until onPrepared, so play does nothing in between.
		if (mMediaPlayer != null)
			mMediaPlayer.release();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setSurface(mSurface);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		try {
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			// After an IOException the player is never prepared, so isReady and isPlaying stay
			// false.
			LogUtil.Logi("video " + path + ": " + e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mIsReady = true;
		mp.start();
	}

	public String GetVideoPath() {
		return mVideoPath;
	}

	public boolean isReady() {
		return mIsReady;
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mIsReady && mMediaPlayer.isPlaying();
	}

	public void play() {
		// Guarded by mIsReady, which stop and setDataSource clear whenever they release or replace
		// the player.
		if (mIsReady)
			mMediaPlayer.start();
	}

	public void pause() {
		if (isPlaying())
			mMediaPlayer.pause();
	}

	/**
	 * Releases the player; the path is kept, so setDataSource(GetVideoPath()) loads it again.
	 */
	public void stop() {
		mIsReady = false;
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void setFitToDraw(boolean fitToDraw) {
		mFitToDraw = fitToDraw;
	}

	public boolean fitToDraw() {
		return mFitToDraw;
	}

	/**
	 * Copies the tracked pose, since the tracker refills its array every frame.
	 */
	public void setParentMVMatirx(float[] pose) {
		System.arraycopy(pose, 0, mParentMVMatrix, 0, 16);
	}

	public void draw() {
		// updateTexImage latches the newest decoded frame into the texture, and getTransformMatrix
		// gives the matching texture transform; both run on the GL thread.
		mSurfaceTexture.updateTexImage();
		mSurfaceTexture.getTransformMatrix(mTexMatrix);
		// MVP = projection × pose × scale. Because scaleM multiplies on the right, the ±0.5 quad
		// is scaled first: width 200 and height 100 span x -100..100 and y -50..50 around the
		// pose's origin.
		Matrix.multiplyMM(mMVPMatrix, 0, Global.getGLProject(), 0, mParentMVMatrix, 0);
		Matrix.scaleM(mMVPMatrix, 0, mWidth, mHeight, 1f);

		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"), 1, false, mMVPMatrix, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);

		RendererController.drawQuad(mProgram, mQuad);
	}
}
