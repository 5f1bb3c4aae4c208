/*
 * Process-wide Observable that moves messages onto the main thread. notifyDataChange posts a
 * Runnable to a main-looper Handler, and that Runnable marks the object changed and notifies
 * observers with the Message, so observers run on the UI thread whatever thread called. The WHAT_
 * constants tell observers how to read msg.obj, which holds one of the three nested payload
 * classes, a String, or nothing. The payload classes keep the references they were built with in
 * final fields.
 */
package com.jd.lib.frostfire;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Observable;

public class MsgReceiver extends Observable {
    /**
     * Codes placed in msg.what; each pairs with one payload shape, e.g. WHAT_DISPLAY_IMAGE with a
     * DisplayImageInfo and WHAT_PLAY_SHAKE with arg1 and arg2.
     */
    public static final int WHAT_DISPLAY_IMAGE = 0;
    public static final int WHAT_PLAY_VIDEO = 1;
    public static final int WHAT_PLAY_AUDIO = 2;
    public static final int WHAT_PLAY_SHAKE = 3;
    public static final int WHAT_STOP_SHAKE = 4;
    public static final int WHAT_STOP_AUDIO = 5;
    public static final int WHAT_CLEAR_UI = 6;
    public static final int WHAT_SET_SCENE_BUTTON_PICTURE = 7;
    public static final int WHAT_BURIED = 8;

    /**
     * Created eagerly at class load, so getInstance never returns null and every caller shares one
     * observer list.
     */
    private static final MsgReceiver instance = new MsgReceiver();

    private MsgReceiver() {

    }

    public static MsgReceiver getInstance() {
        return instance;
    }

    /**
     * Bound to the main looper rather than the caller's, which is what lets notifyDataChange be
     * called from worker or native threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 在主线程通知观察者
     *
     * @param msg
     */
    public void notifyDataChange(final Message msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // setChanged is required because Observable.notifyObservers does nothing unless
                // the changed flag is set; notifyObservers clears the flag again.
                setChanged();
                // The Handler never enqueues or recycles the Message itself; it is only the
                // argument that observers receive.
                notifyObservers(msg);
            }
        });
    }

    /**
     * 用来标记put image ui行为，主要是参数
     */
    public static final class DisplayImageInfo {
        private final String pictureFileName;
        private final byte[] fileData;
        private final int anchorXType;
        private final int anchorYType;
        private final boolean stretchX;
        private final boolean stretchY;

        public DisplayImageInfo(final String pictureFileName, final byte[] fileData,
                                final int anchorXType, final int anchorYType,
                                final boolean stretchX, final boolean stretchY) {
            this.pictureFileName = pictureFileName;
            // The array reference is stored as given, so later changes to the caller's array show
            // through getFileData.
            this.fileData = fileData;
            this.anchorXType = anchorXType;
            this.anchorYType = anchorYType;
            this.stretchX = stretchX;
            this.stretchY = stretchY;
        }

        public final String getPictureFileName() {
            return pictureFileName;
        }

        public final byte[] getFileData() {
            return fileData;
        }

        public final int getAnchorXType() {
            return anchorXType;
        }

        public final int getAnchorYType() {
            return anchorYType;
        }

        public final boolean isStretchX() {
            return stretchX;
        }

        public final boolean isStretchY() {
            return stretchY;
        }

        @Override
        public final String toString() {
            // Prints every byte, so the output grows with the data: bytes 1, -2, 3 give [1, -2,
            // 3], with bytes shown signed.
            final StringBuffer sb = new StringBuffer("DisplayImageInfo{");
            sb.append("pictureFileName='").append(pictureFileName).append('\'');
            sb.append(", fileData=");
            if (fileData == null)
                sb.append("null");
            else {
                sb.append('[');
                for (int i = 0; i < fileData.length; ++i)
                    sb.append(i == 0 ? "" : ", ").append(fileData[i]);
                sb.append(']');
            }
            sb.append(", anchorXType=").append(anchorXType);
            sb.append(", anchorYType=").append(anchorYType);
            sb.append(", stretchX=").append(stretchX);
            sb.append(", stretchY=").append(stretchY);
            sb.append('}');
            return sb.toString();
        }
    }

    public static final class SceneButtonPicInfo {
        private final String pictureFileName;
        private final byte[] fileData;
        private final int sceneIndex;

        public SceneButtonPicInfo(final String pictureFileName, final byte[] fileData,
                                  final int sceneIndex) {
            this.pictureFileName = pictureFileName;
            this.fileData = fileData;
            this.sceneIndex = sceneIndex;
        }

        public final String getPictureFileName() {
            return pictureFileName;
        }

        public final byte[] getFileData() {
            return fileData;
        }

        public final int getSceneIndex() {
            return sceneIndex;
        }

        @Override
        public final String toString() {
            // Uses the same byte-by-byte format as DisplayImageInfo.toString, followed by the
            // scene index.
            final StringBuffer sb = new StringBuffer("SceneButtonPicInfo{");
            sb.append("pictureFileName='").append(pictureFileName).append('\'');
            sb.append(", fileData=");
            if (fileData == null)
                sb.append("null");
            else {
                sb.append('[');
                for (int i = 0; i < fileData.length; ++i)
                    sb.append(i == 0 ? "" : ", ").append(fileData[i]);
                sb.append(']');
            }
            sb.append(", sceneIndex=").append(sceneIndex);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Unlike the other two payloads, this class has no toString override, so it prints in Object's
     * default form.
     */
    public static final class AudioInfo {
        private final String soundFileName;
        private final byte[] fileData;

        public AudioInfo(final String soundFileName, final byte[] fileData) {
            this.soundFileName = soundFileName;
            this.fileData = fileData;
        }

        public final String getSoundFileName() {
            return soundFileName;
        }

        public final byte[] getFileData() {
            return fileData;
        }
    }
}
