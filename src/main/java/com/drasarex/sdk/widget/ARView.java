/*
 * Wraps one native AR view handle and one MediaPlayer. createView gets the handle from
 * MatrixArNative.CreateView, and every render, model and lifecycle method passes that handle back
 * to the matching native call; until createView runs, they all receive handle 0. Sound playback is
 * separate Java state: playSound reuses the single player, and muteSound saves the music-stream
 * volume that resumeSound later turns into a player volume. The loop flag set by
 * setAnimationIsLoop applies to both the native animation and the sound's looping.
 */
package com.drasarex.sdk.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.drasarex.sdk.utils.LogUtil;
import com.jd.lib.frostfire.MatrixArNative;

public class ARView {
	
	private int mIrrViewHandle;
	private Context mContext;
	
    private MediaPlayer mediaPlayer = null;
    /**
     * Defaults to true, so sounds loop until setAnimationIsLoop(false) is called; playSound reads
     * it after starting playback.
     */
    private boolean mLoop = true;
    /**
     * Music-stream volume saved by muteSound; it stays 0 until then, and while it is 0 resumeSound
     * changes nothing.
     */
    private int mVolume;
    private String mSoundPath;
    private AudioManager mAudioManager;
    private static final float DEFAULT_RATE = 1.0f;

	public ARView(Context context) {
		mContext = context;
        mediaPlayer = new MediaPlayer();
        // The player uses the music stream, the same stream that muteSound and resumeSound read
        // their levels from.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	public void createView( int width, int height) {
		mIrrViewHandle = MatrixArNative.CreateView(mContext.getAssets(),width,height);
	}
	
	public void setCameraInfo(float[] cameraInfo) {
		MatrixArNative.SetCameraInfo(mIrrViewHandle, cameraInfo);
	}
	
	public void onDraw(){
		MatrixArNative.OnDraw(mIrrViewHandle);
	}
	public void onResize(int width,int height){
		MatrixArNative.OnResize(mIrrViewHandle, width, height);
	}
	public void loadModel(String modelName,String modelPath) {
		MatrixArNative.LoadModel(mIrrViewHandle, modelName, modelPath);
	}
	public void updateModel(String modelName,float[] mat) {
		MatrixArNative.UpdateModel(mIrrViewHandle, modelName, mat);
	}
	public void showModel(String modelName) {
		MatrixArNative.ShowModel( mIrrViewHandle, modelName);
	}
	public void playModel(String modelName){
		MatrixArNative.PlayModel( mIrrViewHandle, modelName);
	}
	public void hideModel(String modelName){
		MatrixArNative.HideModel( mIrrViewHandle, modelName);
	}
	public void setAnimationIsLoop(boolean loop) {
		 MatrixArNative.SetAnimationIsLoop(mIrrViewHandle,loop);
		 mLoop = loop;
	}
	public boolean getAnimationIsEnd() {
		return MatrixArNative.GetAnimationIsEnd( mIrrViewHandle);
	}
	public void onPause() {
		MatrixArNative.OnPause( mIrrViewHandle);
	}
	
	public void onResume() {
		MatrixArNative.OnResume( mIrrViewHandle);
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public String getSoundPath(){
		return mSoundPath;
	}
	public void playSound(String soundPath){
		if((soundPath != null)&&(!soundPath.isEmpty())){
			
	        try {
	            // 请注意setOnErrorListener接口
	            if(mediaPlayer != null){
	                // reset returns the player to the idle state, which setDataSource requires
	                // when an earlier sound was loaded.
	                mediaPlayer.reset();
	                mediaPlayer.setDataSource(soundPath);
	                mSoundPath = soundPath;
	                // prepare blocks until the source is ready, so start always follows a
	                // completed load; failures from setDataSource or prepare land in the catch.
	                mediaPlayer.prepare();
	        		mediaPlayer.start();
	                mediaPlayer.setLooping(mLoop);
	            }

	        } catch (Exception e) {
	            // No sound plays, so getSoundPath reports none.
	            LogUtil.Logi("sound " + soundPath + ": " + e.getMessage());
	            mSoundPath = null;
	        }
		}

	}
	public void muteSound(){
        if(mediaPlayer != null){
        	// Only the player is silenced; the system stream volume is read and kept, not changed.
        	mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        	mediaPlayer.setVolume(0.0f, 0.0f);
        }
	}
	public void resumeSound(){
        if(mediaPlayer != null){
        	float maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (mVolume > 0) {
                // Maps the saved stream level to a player gain plus 0.1: level 7 of 15 gives 7/15
                // + 0.1 ≈ 0.567, and level 15 of 15 gives 1.1, which is clamped to 1.0 below.
                float volume = (float) mVolume / maxVolume + DEFAULT_RATE * 0.1f;
                if (DEFAULT_RATE * volume > 1.0f) {
                    volume = 1.0f;
                }
                mediaPlayer.setVolume(DEFAULT_RATE * volume, DEFAULT_RATE * volume);
            }        	
        }
	}
}
