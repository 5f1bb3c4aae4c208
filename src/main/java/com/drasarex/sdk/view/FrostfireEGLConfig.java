/*
 * Provides the two GLSurfaceView hooks for EGL. The context factory asks for an OpenGL ES 2
 * context that shares with no other context. The config chooser narrows what eglChooseConfig
 * returns down to a config with exactly the given colour sizes.
 */
package com.drasarex.sdk.view;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * EGL set-up for CameraView: an OpenGL ES 2 context, and a config of the asked sizes.
 */
public class FrostfireEGLConfig {
	/**
	 * EGL10 defines neither value, so they are declared here for the context attribute list and
	 * the renderable-type filter.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	public static class ContextFactory implements GLSurfaceView.EGLContextFactory {

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			int[] attribList = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Takes the first config with exactly the given colour sizes and at least the given depth and
	 * stencil sizes, or null when there is none.
	 */
	public static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		protected int mRedSize;
		protected int mGreenSize;
		protected int mBlueSize;
		protected int mAlphaSize;
		protected int mDepthSize;
		protected int mStencilSize;

		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
			mRedSize = r;
			mGreenSize = g;
			mBlueSize = b;
			mAlphaSize = a;
			mDepthSize = depth;
			mStencilSize = stencil;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// eglChooseConfig takes these as minimums and may return larger colour sizes too.
			int[] configSpec = { EGL10.EGL_RED_SIZE, mRedSize, EGL10.EGL_GREEN_SIZE, mGreenSize,
					EGL10.EGL_BLUE_SIZE, mBlueSize, EGL10.EGL_ALPHA_SIZE, mAlphaSize,
					EGL10.EGL_DEPTH_SIZE, mDepthSize, EGL10.EGL_STENCIL_SIZE, mStencilSize,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
			int[] numConfigs = new int[1];
			// The first call passes no array and only reads the count; the second fills an array
			// of that length. When no config matches, the array is empty and the method returns
			// null.
			egl.eglChooseConfig(display, configSpec, null, 0, numConfigs);
			EGLConfig[] configs = new EGLConfig[numConfigs[0]];
			egl.eglChooseConfig(display, configSpec, configs, configs.length, numConfigs);

			for (EGLConfig config : configs) {
				// Depth and stencil may exceed the request, but colour must match exactly: a
				// request for 8,8,8,0 skips an 8,8,8,8 config.
				if (getAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) < mDepthSize
						|| getAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) < mStencilSize)
					continue;
				if (getAttrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
						&& getAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
						&& getAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
						&& getAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize)
					return config;
			}
			return null;
		}

		private int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
			int[] value = new int[1];
			// A failed query reads as 0, which fails any nonzero depth or stencil minimum and
			// matches only a colour size of 0.
			return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
		}
	}
}
