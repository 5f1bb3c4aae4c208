/*
 * Draws the camera preview as a background and, over it, either a video or a 3D model tied to a
 * recognized marker. Recognition, tracking and loss callbacks arrive from ListenerManager and are
 * all passed to the GL thread with queueEvent. There each callback looks up the marker's
 * ARModelInfo by model id and sets the mPlayVideo and mPlayModel flags that onDrawFrame reads,
 * with modelType 2 handled as video and 1 as model. A loss hides the content at once but stops
 * playback only after a three-second Handler message, which a new recognition cancels. Audio focus
 * is requested when sound starts and given up when it stops, and focus changes pause, stop or
 * resume playback.
 */
package com.drasarex.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.ARModelInfo;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.core.ModelInfo;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.NewFrameListener;
import com.drasarex.sdk.listener.ProcessListener;
import com.drasarex.sdk.widget.ARView;
import com.drasarex.sdk.widget.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 相机视图类， 除了相机的生命周期同步， 从相机得到数据送渲染类等功能，
 * 添加了AR识别结果对实景显示的影响（通过onRecognized, onLost), 模型方
 * 位变化的影响(onTracking)。
 */
public class CameraView extends GLSurfaceView implements ProcessListener, NewFrameListener {
	/**
	 * The application-level context, later handed to ARView when the GL surface is created.
	 */
	private Context mContext;

	private AudioManager mAm;
	private boolean mHasRequestAudioFoucs = false;
	
	/**
	 * Set in pairs by onRecognized so that only one of the two is true; both start false, so only
	 * the camera background is drawn until the first recognition.
	 */
	boolean mPlayModel = false;
	boolean mPlayVideo = false;

	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = null;
	/**
	 * When set, the model animation plays once instead of looping and onCompletion(null) fires
	 * when it ends; it is also given to each Video created here.
	 */
	MediaPlayer.OnCompletionListener mVideoCompletionListener = null;
	/**
	 * Keeps the completion callback to one call per model play; reset whenever a model is loaded
	 * or played again.
	 */
	private boolean mHasInvokeCompletionListener = false;
	
	/**
	 * Keyed by model id; the isPlayVideo and isLoadModel flags of its entries are changed here to
	 * remember what has already been loaded.
	 */
	HashMap<String, ARModelInfo> mModelIdToARModelInfo;

	/**
	 * Both are null until onSurfaceCreated runs on the GL thread.
	 */
	ARView mARView;
	Video mVideo;
	Gallery gallery;

	/**
	 * Describes the model now shown; stopModel clears both.
	 */
	boolean mIsPlayingModel = false;

	String mCurrentModelName;
	MarkerListener mListener;

	private MyRenderer mRenderer;

	/**
	 * Callback interface for AR View
	 * 
	 */
	public interface MarkerListener {
		/**
		 * Called when marker is recognized.
		 */
		void onRecognized();

		/**
		 * Called when marker is lost.
		 */
		void onLost();
	}

	/**
	 * Constructs the CameraView with {@link Context}.
	 * 
	 * @param context
	 *            The {@link Context} to create the CameraView
	 */
	public CameraView(Context context) {
		super(context);

		mContext = context.getApplicationContext();
		setEGLContextFactory(new FrostfireEGLConfig.ContextFactory());

		setEGLConfigChooser(new FrostfireEGLConfig.ConfigChooser(8, 8, 8, 8,
				16, 0));

		mRenderer = new MyRenderer();
		setRenderer(mRenderer);
		// No frame is drawn until requestRender is called.
		setRenderMode(RENDERMODE_WHEN_DIRTY);

		mModelIdToARModelInfo = new HashMap<String, ARModelInfo>();

		mAm = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		mAudioFocusChangeListener = new MyAudioFocusChangeListener();
	}
	
	/**
	 * Hands the projection from Global to ARView; it needs mARView, so it runs only after
	 * onSurfaceCreated.
	 */
	public void SetCameraInfo(){
		mARView.setCameraInfo(Global.getGLProject());
	}

	public void setListener(MarkerListener listener) {
		mListener = listener;
	}

	public void setGallery(Gallery gallery) {
		this.gallery = gallery;
	}

	/**
	 * A second info with the same modelId replaces the first.
	 */
	public void AddARModelInfo(ARModelInfo info) {
		mModelIdToARModelInfo.put(info.modelId, info);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		
		CameraSource.Instance().openCamera(1);
		ListenerManager.Instance().addProcessListener(this);
		ListenerManager.Instance().addNewFrameListener(this);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		
		// The preview stops before the camera closes, and both listeners are removed so that no
		// further callbacks queue work for a surface that is gone.
		CameraSource.Instance().stopPreview();
		CameraSource.Instance().closeCamera();
		ListenerManager.Instance().removeProcessListener(this);
		ListenerManager.Instance().removeNewFrameListener(this);
	}

	/**
	 * Each camera frame leads to one redraw, since the view renders only when dirty.
	 */
	@Override
	public void onNewFrame(byte[] newFrame, int width, int height) {
		requestRender();
	}

	/**
	 * GLSurfaceView calls onSurfaceCreated, then onSurfaceChanged, then onDrawFrame for each
	 * requested render, all on the GL thread.
	 */
	class MyRenderer implements Renderer {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			RendererController.Instance().init();
			mARView = new ARView(mContext);
			mARView.createView(getWidth(), getHeight());
			mVideo = new Video();
			mVideo.setVideoCompletionListener(mVideoCompletionListener);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			RendererController.Instance().configScreen(width, height);
			// The projection is fitted to the frame and window sizes before it is first read.
			Camera.Size frameSize = CameraSource.Instance().getPreviewSize();
			if (frameSize != null) {
				Global.resizeProjectMatrix(frameSize.width, frameSize.height, width, height,
						Global.getOriginProject());
				SetCameraInfo();
			}
			// Preview starts only after the projection is set; if no preview size is known yet,
			// the projection is left unchanged.
			CameraSource.Instance().startPreview();
		}

		@Override
		public void onDrawFrame(GL10 gl) {

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
			// The background goes first; depth test and culling are switched on only around the
			// video and off again afterwards, so the next frame's background draws with them off.
			RendererController.Instance().drawVideoBackground();
			
			// 绘制视频
			if(mPlayVideo){
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				GLES20.glEnable(GLES20.GL_CULL_FACE);
				if (mVideo != null && mVideo.fitToDraw()) {
					if(mVideo.isPlaying())
						mVideo.draw();
				}
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glDisable(GLES20.GL_CULL_FACE);
			}
			
			//绘制模型
			if(mPlayModel){
				mARView.onDraw();
				//监听模型播放完成回调
				if (mVideoCompletionListener != null && !mHasInvokeCompletionListener && mARView.getAnimationIsEnd()) {
					mHasInvokeCompletionListener = true;
					mVideoCompletionListener.onCompletion(null);
				}	
			}
		}

	}
	
	/**
	 * Message 1 is the delayed loss; its payload is the lost target list wrapped as the sole
	 * element of a list.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 1:
				// 用于处理onLost

				final List<TargetInfo> list = (List<TargetInfo>) msg.getData()
						.getParcelableArrayList("list").get(0);

				queueEvent(new Runnable() {
					@Override
					public void run() {

						for (TargetInfo target : list) {

							if (mModelIdToARModelInfo.containsKey(target.modelId)) {
								ARModelInfo modelInfo = mModelIdToARModelInfo
										.get(target.modelId);

								// 视频
								if (modelInfo.modelType == 2) {
									// A video target with no Video is skipped entirely, so onLost
									// is not reported for it either.
									if (mVideo == null)
										continue;

									stopVideo();
								}

								// 模型
								else if (modelInfo.modelType == 1) {
									stopModel();
								}

								// Called once per known target, so a list holding two known
								// targets gives two calls.
								if (mListener != null)
									mListener.onLost();
							}
						}
					}
				});
				break;
			}
		};
	};

	/**
	 * Called when marker recognition has got succeeded.
	 * 
	 * @param targets
	 *            Targets which have been recognized.
	 */
	@Override
	public void onRecognized(final List<TargetInfo> targets) {

		// Cancels a pending delayed loss, so a marker that returns within three seconds keeps
		// playing instead of being stopped.
		mHandler.removeMessages(1);

		queueEvent(new Runnable() {
			@Override
			public void run() {
				for (TargetInfo target : targets) {
					ModelInfo modelInfo = gallery.getModelInfo(target.modelId);
					if (mModelIdToARModelInfo.containsKey(target.modelId)) {
						final ARModelInfo info = mModelIdToARModelInfo
								.get(target.modelId);

						// 视频
						if (info.modelType == 2) {
							if (mVideo == null)
								continue;

							stopModel();

							requestAudioFocus();

							// On first recognition the source is set and the marker is marked.
							// Later, a ready Video holding the same path object just plays again;
							// otherwise it is stopped and replaced by a new Video.
							if (!info.isPlayVideo) {
								mVideo.setWidth(modelInfo.width);
								mVideo.setHeight(modelInfo.height);
								// The video stays hidden until onTracking supplies a pose and sets
								// fitToDraw to true.
								mVideo.setFitToDraw(false);
								mVideo.setDataSource(info.videoPath); // 设置视频资源
								info.isPlayVideo = true;
							} else {
								if (mVideo.isReady()
										&& mVideo.GetVideoPath() == info.videoPath) {
									mVideo.play();
								} else {
									mVideo.stop();
									mVideo = new Video();
									mVideo.setVideoCompletionListener(mVideoCompletionListener);
									mVideo.setWidth(modelInfo.width);
									mVideo.setHeight(modelInfo.height);
									mVideo.setFitToDraw(false);
									mVideo.setDataSource(info.videoPath);
								}
							}
							
							mPlayModel = false;
							mPlayVideo = true;
						}

						// 模型
						if (info.modelType == 1) {
							// 设置模型播放时，停止视频
							stopVideo();

							// The first recognition loads the model and its sound; later ones
							// either just show it again or replay it.
							if (!info.isLoadModel) {
								// 播放模型动画(循环显示或者播放一次)
								mARView.setAnimationIsLoop(mVideoCompletionListener == null);
								// 设置模型音频资源
								if(info.soundPath != null){
									requestAudioFocus();
									mARView.playSound(info.soundPath);			
								}
								// 加载模型
								mARView.loadModel(info.modelPath, info.password);
								// Each play of the animation reports its completion once.
								mHasInvokeCompletionListener = false;

								info.isLoadModel = true;
							} else {
								// If the same model is still marked as playing, it is only shown
								// again, without restarting sound or animation.
								if (mIsPlayingModel &&
										info.modelPath == mCurrentModelName) {
									mARView.showModel(info.modelPath);
								} else {
									// 设置模型音频资源
									if(info.soundPath != null){
										requestAudioFocus();
										mARView.playSound(info.soundPath);		
									}
									// 显示模型
									mARView.playModel(info.modelPath);
									mHasInvokeCompletionListener = false;
								}
							}
							
							mIsPlayingModel = true;
							mCurrentModelName = info.modelPath;

							mPlayModel = true;
							mPlayVideo = false;
						}
						
						// Called once for each known recognized target.
						if (mListener != null){
							mListener.onRecognized();	
						}							
					}
				}
			}
		});
	}

	/**
	 * Called when marker tracking.
	 * 
	 * @param targets
	 *            Model pose vector what have been tracked.
	 */
	@Override
	public void onTracking(final List<TargetInfo> targets) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				for (TargetInfo target : targets) {
					if (mModelIdToARModelInfo.containsKey(target.modelId)) {
						final ARModelInfo info = mModelIdToARModelInfo
								.get(target.modelId);

						// 视频
						if (info.modelType == 2) {
							if (mVideo == null)
								continue;

							// Each tracked pose is given to the video and makes it drawable.
							mVideo.setParentMVMatirx(target.pose);
							mVideo.setFitToDraw(true);
						}

						// 模型
						if (info.modelType == 1) {

							// Starts from the identity so that the only change before the pose is
							// the uniform scale.
							float[] m = new float[16];
							Matrix.setIdentityM(m, 0);

							ModelInfo modelInfo = gallery
									.getModelInfo(target.modelId);

							// 根据识别图片的大小自适应缩放模型
							float scale = Math.min(modelInfo.height,
									modelInfo.width);

							Matrix.scaleM(m, 0, scale, scale, scale);
							// The model is scaled the same on all three axes by the smaller side
							// of the marker, then placed by the tracked pose. For example, width
							// 400 and height 300 give a scale of 300. The scale goes in as a copy,
							// since multiplyMM's result must not overlap an operand.
							Matrix.multiplyMM(m, 0, target.pose, 0, m.clone(), 0);
							mARView.updateModel(info.modelPath, m);
							}
						}
				}
			}
		});
	};

	/**
	 * Called when marker lost
	 * 
	 * @param targets
	 *            Targets which have been lost.
	 */
	@Override
	public void onLost(final List<TargetInfo> targets) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				for (TargetInfo target : targets) {
					if (mModelIdToARModelInfo.containsKey(target.modelId)) {
						ARModelInfo info = mModelIdToARModelInfo
								.get(target.modelId);

						// 视频
						if (info.modelType == 2) {
							if (mVideo == null)
								continue;
							mVideo.setFitToDraw(false);
						}

						// 模型
						if (info.modelType == 1) {
							// The content is hidden at once, while the stop waits for the delayed
							// message.
							mARView.hideModel(info.modelPath);
						}
						
						// Runs once per known lost target, but each call removes the pending
						// message, so only one fires, three seconds after the last call, carrying
						// the whole targets list.
						sendOnLostMsg(targets);
					}
				}
			}
		});
	}

	/**
	 * Wraps the list in an ArrayList so it fits into a Bundle, then schedules message 1 to run
	 * 3000 ms later.
	 */
	public void sendOnLostMsg(List<TargetInfo> list) {
		Message msg = new Message();

		msg.what = 1;
		Bundle b = new Bundle();
		ArrayList plist = new ArrayList();
		plist.add(list);
		b.putParcelableArrayList("list", plist);
		msg.setData(b);

		mHandler.removeMessages(1);
		mHandler.sendMessageDelayed(msg, 3000);
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Cancels pending lost handling and releases playback.
	 */
	public void onStop() {
		mHandler.removeMessages(1);
		release();
	}

	public void onRestart() {
	}

	/**
	 * Clear resources
	 */
	public void release() {
		// Stops the video first, then the model, each giving up audio focus only if its sound was
		// playing.
		stopVideo();
		stopModel();
	}

	/**
	 * The model state is cleared even when mARView is null; the sound is stopped and focus given
	 * up only while its MediaPlayer is playing.
	 */
	final void stopModel() {
		mIsPlayingModel = false;
		if (mARView != null) {
			if(mARView.getMediaPlayer().isPlaying()){
				mARView.getMediaPlayer().stop();
				abandonAudioFocus();
			}
			if (mCurrentModelName != null)
				mARView.hideModel(mCurrentModelName);

			mCurrentModelName = null;
		}
	}

	/**
	 * Focus is given up only if the video was playing.
	 */
	final void stopVideo() {
		if (mVideo != null && mVideo.isPlaying()) {
			mVideo.stop();
			abandonAudioFocus();
		}
	}

	/**
	 * Asks for transient focus on the music stream and returns whether it was granted.
	 */
	final boolean requestAudioFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAm.requestAudioFocus(
				mAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	private void abandonAudioFocus() {
		mAm.abandonAudioFocus(mAudioFocusChangeListener);
	}

	/**
	 * Sends a broadcast that asks a music player listening for that action to pause.
	 */
	private void pauseMusic() {
		Intent intent = new Intent();
		intent.setAction("com.android.music.musicservicecommand.pause");
		intent.putExtra("command", "pause");
		getContext().sendBroadcast(intent);
	}

	class MyAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

		@Override
		public void onAudioFocusChange(final int focusChange) {
			// Runs on the main thread. Video and model belong to the GL thread, as in onLost.
			queueEvent(new Runnable() {
				@Override
				public void run() {
					switch (focusChange) {
					// 焦点将会失去一段时间
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						// A transient loss only pauses the video, which leaves it ready to resume
						// on gain.
						if (mPlayVideo) {
							if (mVideo != null)
								mVideo.pause();
						}
						break;
					// 释放焦点
					case AudioManager.AUDIOFOCUS_LOSS:
						// A permanent loss stops whichever of video or model is showing.
						if (mPlayVideo) {
							stopVideo();
						} else if (mPlayModel) {
							stopModel();
						}
						break;
					// Ducking is ignored, so playback goes on at full volume.
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						break;
					// 你已经得到了音频焦点
					case AudioManager.AUDIOFOCUS_GAIN:
						// On gain a ready video resumes; otherwise its source is set again from
						// the path it holds.
						if (mPlayVideo) {
							if (mVideo != null) {
								if(mVideo.isReady()){
									mVideo.play();
								}else{
									mVideo.setDataSource(mVideo.GetVideoPath());
								}	
							}
						}
						break;
					default:
						break;
					}
				}
			});
		}
	}

	/**
	 * Also applied to the current Video; Videos created later in onSurfaceCreated or onRecognized
	 * pick it up from the field.
	 */
	public void setVideoCompletionListener(
			MediaPlayer.OnCompletionListener completionListener) {
		mVideoCompletionListener = completionListener;
		if (mVideo != null) {
			mVideo.setVideoCompletionListener(mVideoCompletionListener);
		}
	}
}
