/*
 * Runs target recognition on a background loop while tracking runs on whichever thread calls
 * onNewFrame. Each frame goes to the renderer. It is also stored for the loop and, while targets
 * are held, tracked at once. The loop recognizes on the stored frame only while fewer than
 * maxTargets targets are held. Both sides rebuild recognizerList, trackerList and lostList under
 * lock, and report to the ProcessListeners from ListenerManager. The volatile status is moved by
 * myResume, mySuspend, mySuspendImmediately and myStop; run holds the object monitor and releases
 * it only inside wait().
 */
package com.drasarex.sdk.thread;

import android.util.Log;

import com.drasarex.sdk.camera.RendererController;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.core.Recognizer;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.core.Tracker;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.NewFrameListener;
import com.drasarex.sdk.listener.ProcessListener;
import com.drasarex.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ProcessThread extends Thread implements NewFrameListener {
    public static String TAG = "MatrixAr";
    /**
     * Size of both result arrays and the cap on held targets; with 1, recognition stops once one
     * target is recognized or tracked.
     */
    static final int maxTargets = 1;

    /**
     * Output buffers passed to recognize and track; the count each call returns says how many
     * leading slots are read back.
     */
    TargetInfo[] recogTargets;
    TargetInfo[] trackTargets;

    /**
     * Rebuilt only under lock; the combined size of the recognizer and tracker lists decides both
     * whether recognition runs and whether tracking runs.
     */
    ArrayList<TargetInfo> recognizerList;
    ArrayList<TargetInfo> trackerList;
    ArrayList<TargetInfo> lostList;

    ReentrantLock lock;

    RunnableSateCallback callback;

    /**
     * Held-target count set in onNewFrame; volatile because run reads it to decide whether a plain
     * SUSPEND keeps looping.
     */
    volatile int needTracks = 0;


    /**
     * Frame for the loop, with picWidth and picHeight; hasUpdate marks it as not yet recognized.
     */
    byte[] camData;
    int picWidth;
    int picHeight;
    boolean hasUpdate = false;
    boolean hasRecognized = true;      //previous frame has recognized;


    Recognizer mRecognizer;
    Tracker mTracker;
    Gallery mGallery;

    private final int STOP = -1;
    private final int SUSPEND = 0;
    private final int RUNNING = 1;
    private final int SUSPENDIMMDIATELY = 2;

    /**
     * Written without the monitor by mySuspend and mySuspendImmediately; volatile lets the loop
     * see the change on its next pass.
     */
    private volatile int status = RUNNING;

    public ProcessThread(Recognizer recognizer,
                         Tracker tracker,
                         Gallery gallery,
                         RunnableSateCallback sateCallback) {
        super("hiar process thread");
        mRecognizer = recognizer;
        mTracker = tracker;
        mGallery = gallery;
        callback = sateCallback;
        lock = new ReentrantLock();
        recognizerList = new ArrayList<>();
        trackerList = new ArrayList<>();
        lostList = new ArrayList<>();

        recogTargets = new TargetInfo[maxTargets];
        trackTargets = new TargetInfo[maxTargets];
        // Fills every slot. recognize and track write into these arrays, and their state is read
        // back afterwards.
        for (int i = 0; i < maxTargets; i++) {
            recogTargets[i] = new TargetInfo();
            trackTargets[i] = new TargetInfo();
        }
    }

    /**
     * Wakes run from its untimed wait(); when already RUNNING nothing is signalled.
     */
    public synchronized void myResume() {
        Log.d(TAG, "ProcessThread::myResume()");
        if (status != RUNNING) {
            status = RUNNING;
            notify();
        }
    }

    /**
     * 暂停线程，中途悬停状态会一直继续
     * 直到myresume()
     */
    public void mySuspend() {
        // No notify and no monitor: the loop sees the change on its next pass and parks only once
        // needTracks reaches zero.
        status = SUSPEND;
    }

    /**
     * 立即暂停，即使后边接着myresume()，也不能立即接着跑。只能重头再来
     */
    public void mySuspendImmediately() {
        Log.d(TAG, "ProcessThread::mySuspendImmediately()");
        // The loop then clears all results and Global targets and parks until myResume or myStop.
        status = SUSPENDIMMDIATELY;
    }

    /**
     * 停止线程
     */
    public synchronized void myStop() {
        Log.d(TAG, "ProcessThread::myStop()");
        // A suspended loop is parked in wait(), so cleanup is done from the caller here, and
        // notify() wakes the loop so that it ends.
        if (status == SUSPEND || status == SUSPENDIMMDIATELY) {
            threadFinally();
        }
        status = STOP;
        notify();
    }

    /*
     * 输出tracker结果，包括检测到的和丢失的
     */
    void generateTrackResult(int trackNum) {
        // Clearing recognizerList here moves each recognized target into either trackerList or
        // lostList, taken from the first trackNum tracker slots.
        lock.lock();
        recognizerList.clear();
        trackerList.clear();
        lostList.clear();

        for (int i = 0; i < trackNum; i++) {
            // Only state 2 is kept as tracked; every other state is reported as lost.
            if (trackTargets[i].state == 2) {
                trackerList.add(trackTargets[i]);
            } else {
                lostList.add(trackTargets[i]);
            }
        }
        int trackerSize = trackerList.size();
        int lostSize = lostList.size();
        if (trackerSize > 0) {
            for (ProcessListener listener : ListenerManager.Instance().getProcessListeners()) {
                // Each listener gets a shallow copy: a new list over the same TargetInfo objects,
                // so the next clear does not empty it.
                listener.onTracking((ArrayList<TargetInfo>) trackerList.clone());
            }
        }
        if (lostSize > 0) {
            for (ProcessListener listener : ListenerManager.Instance().getProcessListeners()) {
                listener.onLost((ArrayList<TargetInfo>) lostList.clone());
            }
        }
        lock.unlock();
    }

    /*
     *识别结果 recognizerList.
     */
    void generateRecognizerResult(int recognizedNum) {
        lock.lock();
        recognizerList.clear();
        for (int i = 0; i < recognizedNum; i++) {
            // Only state 1 is reported as recognized; other slots are dropped.
            if (recogTargets[i].state == 1) {
                recognizerList.add(recogTargets[i]);
            }
        }
        if (recognizerList.size() > 0) {
            for (ProcessListener listener : ListenerManager.Instance().getProcessListeners()) {
                listener.onRecognized((ArrayList<TargetInfo>) recognizerList.clone());
            }
        }

        lock.unlock();
    }


    @Override
    public synchronized void run() {
        try {
            while (status != STOP) {
                // While needTracks is above zero a plain SUSPEND falls through to the else branch
                // and keeps looping.
                if (status == SUSPEND && needTracks <= 0) {
                    Log.d(TAG, "ProcessThread::run()SUSPEND");
                    if (callback != null) {
                        callback.onRunnableSuspend();
                    }
                    this.wait();
                } else if (status == SUSPENDIMMDIATELY) {
                    if (callback != null) {
                        callback.onRunnableSuspend();
                    }
                    Log.d(TAG, "ProcessThread::run()SUSPENDIMMDIATELY,needTracks=" + needTracks);
                    // Drops every held target and resets the flags, so the first frame after
                    // resume is stored and recognized afresh.
                    lock.lock();
                    recognizerList.clear();
                    trackerList.clear();
                    lostList.clear();
                    Global.clearTargets();
                    lock.unlock();
                    hasUpdate = false;
                    hasRecognized = true;
                    this.wait();
                } else {
                    // With no models in the gallery nothing is recognized, but the loop keeps
                    // polling.
                    if (mGallery.getModelCount() > 0) {
                        lock.lock();
                        // With maxTargets 1: nothing held gives 1 and recognition runs; one
                        // recognized or tracked target gives 0 and it is skipped.
                        int stillNeedTracks = maxTargets - (recognizerList.size() + trackerList.size());

                        lock.unlock();
                        if (stillNeedTracks > 0 && hasUpdate) {
                            // Works on the last stored frame; setting hasRecognized afterwards
                            // lets onNewFrame store the next one.
                            int recognizedNumber = mRecognizer.recognize(camData, picWidth, picHeight, recogTargets);
                            generateRecognizerResult(recognizedNumber);
                            hasUpdate = false;
                            hasRecognized = true;
                        }
                    }
                }
                // Runs every pass, including right after returning from wait(). A timed wait, not a
                // sleep, so myResume and myStop get this monitor between passes.
                this.wait(10);
            }

        } catch (Exception e) {
            // Any exception, including an InterruptedException from wait, ends the loop; finally
            // still clears state and reports the stop.
            LogUtil.Logi(e.getMessage());
        } finally {
            threadFinally();
        }
    }

    /**
     * The callback is told once and then dropped, so when myStop and the finally block both run it
     * is not told twice.
     */
    private void threadFinally() {
        lock.lock();
        recognizerList.clear();
        trackerList.clear();
        lostList.clear();
        lock.unlock();
        if (callback != null) {
            callback.onRunnableStop();
        }
        callback = null;
        hasUpdate = false;
        hasRecognized = true;
    }

    public void onNewFrame(byte[] image, int width, int height) {
        // Every frame reaches the renderer, whatever the status.
        RendererController.Instance().onFrame(image, width, height);

        this.picWidth = width;
        this.picHeight = height;

        // A plain SUSPEND goes on tracking until no target is left; see needTracks.
        if (status == RUNNING || status == SUSPEND && needTracks > 0) {

            // needTracks still holds the last frame's count here. While targets were tracked the
            // loop does not recognize, so the newest frame replaces the stored one; recognition
            // never resumes on a frame older than the one that lost the targets.
            if (hasRecognized || needTracks > 0) {
                // Stores the reference, not a copy. Otherwise a new frame is taken only after the
                // loop has consumed the previous one.
                camData = image;
                hasRecognized = false;
                hasUpdate = true;
            }
            lock.lock();
            // Taken from the lists left by the last recognize or track, before this frame is
            // tracked.
            needTracks = recognizerList.size() + trackerList.size();
            lock.unlock();

            // Tracks the live image, not camData, on the caller's thread; an immediate suspend
            // arriving meanwhile skips it.
            if (needTracks > 0 && status != SUSPENDIMMDIATELY) {
                int trackNum = mTracker.track(image, width, height, trackTargets);
                generateTrackResult(trackNum);
            }

        }
    }


}
