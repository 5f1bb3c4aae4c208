package com.drasarex.sdk.camera;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.drasarex.sdk.core.Context;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.Recognizer;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.core.Tracker;
import com.drasarex.sdk.listener.ProcessListener;
import com.drasarex.sdk.thread.ProcessThread;
import com.drasarex.sdk.thread.RunnableSateCallback;

import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helper: marker files for the stand-in engine, NV21 frames, and the camera's part. */
public class Markers {
    public static final int W = 640, H = 480, SIZE = 16;

    static byte pixel(int seed, int i) {
        return (byte) (1 + (i * 7 + seed * 31) % 250);
    }

    /** Writes a SIZE x SIZE binary PGM marker whose pixels follow seed; returns its path. */
    public static String marker(File dir, String name, int seed) throws IOException {
        File file = new File(dir, name + ".pgm");
        FileOutputStream out = new FileOutputStream(file);
        out.write(("P5\n" + SIZE + " " + SIZE + "\n255\n").getBytes());
        for (int i = 0; i < SIZE * SIZE; i++)
            out.write(pixel(seed, i));
        out.close();
        return file.getPath();
    }

    /** A W x H NV21 frame, with marker seed's pixels at (x, y) when seed is above 0. */
    public static byte[] frame(int seed, int x, int y) {
        byte[] frame = new byte[W * H * 3 / 2];
        for (int i = 0; seed > 0 && i < SIZE * SIZE; i++)
            frame[(y + i / SIZE) * W + x + i % SIZE] = pixel(seed, i);
        return frame;
    }

    /** A ProcessThread, not started, over a realized gallery of marker 1 (id "m1"). */
    public static ProcessThread processThread(File dir, Recorder callback) throws IOException {
        Context context = new Context();
        Gallery gallery = context.createGallery();
        gallery.addModelDBFile(marker(dir, "cup", 1), "m1", "");
        gallery.realize();
        Recognizer recognizer = context.createRecognizer();
        recognizer.initialize(gallery);
        Tracker tracker = context.createTracker();
        tracker.initialize(gallery);
        return new ProcessThread(recognizer, tracker, gallery, callback);
    }

    public static void addCamera() {
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
    }

    public static Camera camera() {
        return CameraSource.Instance().mCamera;
    }

    /** Hands the frame to the preview callback of the camera that CameraSource opened. */
    public static void deliver(byte[] frame) {
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    /** Records each callback by name ("recognized", "tracking", "lost", "suspend", "stop"). */
    public static class Recorder implements ProcessListener, RunnableSateCallback {
        public final List<String> events = new ArrayList<>();
        public final List<TargetInfo> targets = new ArrayList<>();

        synchronized void add(String event, List<TargetInfo> list) {
            events.add(event);
            if (list != targets)
                targets.addAll(list);
        }

        public void onRecognized(List<TargetInfo> list) { add("recognized", list); }
        public void onTracking(List<TargetInfo> list) { add("tracking", list); }
        public void onLost(List<TargetInfo> list) { add("lost", list); }
        public void onRunnableSuspend() { add("suspend", targets); }
        public void onRunnableStop() { add("stop", targets); }

        /** Waits up to two seconds for the given number of events. */
        public synchronized List<String> await(int count) throws InterruptedException {
            for (int i = 0; i < 200 && events.size() < count; i++)
                wait(10);
            return new ArrayList<>(events);
        }
    }
}
