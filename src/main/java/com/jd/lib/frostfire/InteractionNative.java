/*
 * Static callbacks named javaXxx turn their arguments into an android.os.Message tagged with a
 * MsgReceiver WHAT_ code and hand it to the MsgReceiver singleton, which redelivers it to
 * observers on the main thread, so they can be invoked from any thread. javaGetPictures instead
 * works synchronously: it renders text to a PNG under ModelPath and returns the file path.
 * setTempDir and getTempDir manage a separate temp directory, and the native declarations at the
 * end take an int handler.
 */
package com.jd.lib.frostfire;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class InteractionNative {

	
	static{
		System.loadLibrary("frostfire");
        System.loadLibrary("threed_view");	
        
	}
	
	/**
	 * Target directory for text PNGs, set by setModelPath; when it is empty, textToBitmapPath
	 * falls back to a fixed external-storage directory.
	 */
	private static String ModelPath;
	private static String sTempDir;
	
	/**
	 * @brief show image ui in the model viewport
	 * 
	 * @param imgName
	 * @param data    file raw data
	 * @param pos_x_type    horizontal alignment type
	 * @param pos_y_type    vertical alignment type
	 * @param isOriginX 
	 * @param isOriginY
	 */
	public static void javaPutPutUI(String imgName, byte[] data, int pos_x_type,
			int pos_y_type, boolean isOriginX, boolean isOriginY) {

		// Parameters map by position: pos_x_type and pos_y_type become the anchor types, and
		// isOriginX and isOriginY become stretchX and stretchY.
		MsgReceiver.DisplayImageInfo info = new MsgReceiver.DisplayImageInfo(imgName, data, pos_x_type, pos_y_type, isOriginX, isOriginY);
		// Message.obtain reuses a pooled Message; here it is only a carrier, because MsgReceiver
		// posts a Runnable and passes this object to observers rather than enqueuing it.
		Message msg = Message.obtain();
		msg.obj = info;
		msg.what = MsgReceiver.WHAT_DISPLAY_IMAGE;
		MsgReceiver.getInstance().notifyDataChange(msg);
	}
	
	public static void javaClearUI(String key){

		Message msg = Message.obtain(); 
		msg.obj = key;
		msg.what = MsgReceiver.WHAT_CLEAR_UI;
		MsgReceiver.getInstance().notifyDataChange(msg);
		
	}

	public static void javaSetSceneButtonPicture(String fileName, byte[] data, int index) {
		Message msg = Message.obtain();
		msg.obj = new MsgReceiver.SceneButtonPicInfo(fileName, data, index);
		msg.what = MsgReceiver.WHAT_SET_SCENE_BUTTON_PICTURE;
		MsgReceiver.getInstance().notifyDataChange(msg);
	}
	
	public static void  javaPlayShake(double duration, int amplitude){
		Message msg = Message.obtain();
        // Scales duration by 1000 and truncates toward zero: 1.5 gives 1500 and 0.0009 gives 0;
        // values past the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
        msg.arg1 = (int) (duration*1000);
        msg.arg2 = amplitude;
        msg.what = MsgReceiver.WHAT_PLAY_SHAKE;
        MsgReceiver.getInstance().notifyDataChange(msg);
	} 
	
	public static void javaStopShake(){
		Message msg = Message.obtain(); 
	    // Carries no payload; the code alone tells observers what to do.
	    msg.what = MsgReceiver.WHAT_STOP_SHAKE;
		MsgReceiver.getInstance().notifyDataChange(msg);
	}
	
	public static void javaPlaySound(String sound, byte[] data) {
		Message msg = Message.obtain();
		msg.obj = new MsgReceiver.AudioInfo(sound, data);
		msg.what = MsgReceiver.WHAT_PLAY_AUDIO;
		MsgReceiver.getInstance().notifyDataChange(msg);
 		
	}
	
	public static void javaStopSound(String sound){
		Message msg = Message.obtain(); 
		msg.obj = sound;
		msg.what = MsgReceiver.WHAT_STOP_AUDIO;
		MsgReceiver.getInstance().notifyDataChange(msg);
	}
	
	public static void javaBuriedCallBackFunc(String param){
		Message msg = Message.obtain();
		msg.what = MsgReceiver.WHAT_BURIED;
		msg.obj = param;
		MsgReceiver.getInstance().notifyDataChange(msg);
	}
		
	public static String javaGetPictures(String text){

		// Returns null for empty text or when writing the image fails.
		return textToBitmapPath(text);
	}
	
	public static void setModelPath(String path){
		ModelPath = path;
	}
	
	public static void setTempDir(String path) {
		sTempDir = path;
        // Empty or null paths are stored but no directory is created; the mkdirs result is not
        // checked.
        if (!TextUtils.isEmpty(sTempDir)) {
            File output = new File(sTempDir);
            if (!output.exists()) {
                output.mkdirs();
            }
        }
	}
	
	public static String getTempDir() {
        // An unset or empty value is replaced by a fixed path and stored, so later calls return
        // the same path; unlike setTempDir, this does not create the directory.
        if (TextUtils.isEmpty(sTempDir)) {
            sTempDir = "/sdcard/Android/data/com.example.app/files/app/file/temp";
        }
        return sTempDir;
	}
	
	 /**
     * 将文字转换为bitmap，并保存为本地文件
     *
     * @param text
     * @return 文件路径
     */
    public static String textToBitmapPath(String text) {
        String path = null;
        if (!TextUtils.isEmpty(text)) {
            Bitmap bitmap = textAsBitmap(text);
            if (bitmap != null) {
                String imgPath = ModelPath;
                if (TextUtils.isEmpty(imgPath)) {
                    imgPath = "/sdcard/Android/data/com.example.app/files/app/file/text";
                }
                FileOutputStream out = null;
                File output = new File(imgPath);
                if (!output.exists()) {
                    output.mkdirs();
                }
                // Names the file by the current millisecond; two calls in the same millisecond get
                // the same name, and the delete below means the later image replaces the earlier
                // one.
                path = imgPath + File.separator + System.currentTimeMillis() + ".png";
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                }
                try {
                    out = new FileOutputStream(f);
                    // PNG is lossless, so the quality value 90 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();

                } catch (IOException e) {
                    e.printStackTrace();
                    path = null;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return path;
    }
    
    /**
     * 根据字符串计算bitmap，默认是单行
     *
     * @param text
     * @return Bitmap
     */
    public static Bitmap textAsBitmap(String text) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(text)) {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            float textSize = 30 * 2;
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            //文字加黑色阴影
            textPaint.setShadowLayer(1, 0, 2, Color.parseColor("#b3000000"));
            // 这里需要再细化
            float width = text.length() * textSize;
            // Uses a line-spacing multiplier of 1.2 with no added spacing; includepad adds font
            // padding, and the bitmap takes the layout's width and height.
            StaticLayout layout = new StaticLayout(text,
                    textPaint, (int) width,
                    Layout.Alignment.ALIGN_CENTER, 1.2F, 0, true);
            // If creation throws, bitmap stays null and the method returns null.
            try {
                bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.translate(0, 0);
                // 近乎透明的背景色
                canvas.drawColor(Color.argb(3, 255, 255, 255));
                layout.draw(canvas);
            }

        }
        return bitmap;
    }

	static public native boolean SetARScene(int param);
	
	static public native void SetCur3DScene(int handler,int no);
	
	static public native int Get3DSceneNum(int handler);
	
	static public native void GetSceneMargin(int handler, int[] param);
	
	static public native boolean  GetIsInteraction(int handler);
	
	static public native void  GetSceneButtonPicture(int handler);
	
	/**
	 * Gesture calls pass integer coordinates, unlike the float versions in IrrView.
	 */
	static public native void OnSingleClick(int handler, int x, int y);
	
	static public native void OnDoubleClick(int handler, int x, int y);

	static public native void OnMoveBegin(int handler, int x, int y);

	static public native void OnMove(int handler, int x, int y);

	static public native void OnMoveEnd(int handler, int x, int y);
	
	static public native int GetInteractionManagerHandler(int handler);
	
	static public native void PlaySoundEnd(int handler);
	
	static public native void PlayVideoEnd(int handler);
	
}
