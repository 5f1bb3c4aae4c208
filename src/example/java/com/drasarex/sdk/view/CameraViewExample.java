package com.drasarex.sdk.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;

import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.core.ARModelInfo;
import com.drasarex.sdk.core.Context;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.RecogAlgorithm;
import com.drasarex.sdk.core.Recognizer;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.core.Tracker;
import com.drasarex.sdk.core.TrackingAlgorithm;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.listener.ProcessListener;
import com.drasarex.sdk.thread.ProcessThread;
import com.drasarex.stubs.ShadowMatrixArNative;
import com.jd.lib.frostfire.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Example: a caller wires the library and shows a video on one marker and a 3D model with sound on
 * another, with Robolectric as the host and the stand-ins of stubs/ as the native engine and
 * renderer. It prints what reached the listeners and what the view did.
 *
 * Run: mvn -B -q test -Dtest=CameraViewExample -Dsurefire.failIfNoSpecifiedTests=false
 * (it sits in the view's package to show the view's video and model state).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraViewExample {
    static final int WIDTH = 640, HEIGHT = 480, MARKER = 24;

    CameraView view;
    Camera camera;

    @Test
    public void run() throws Exception {
        File dir = Files.createTempDirectory("example").toFile();

        // The host's part: a camera and the media files that the player knows.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        String video = dir + "/intro.mp4", sound = dir + "/robot.mp3";
        for (String media : new String[] { video, sound })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(20000, 0));

        // The caller's part: a gallery of two markers, the recognition thread and the view.
        Context context = new Context();
        Gallery gallery = context.createGallery();
        gallery.initialize(RecogAlgorithm.KPM, TrackingAlgorithm.KPM);
        gallery.addModelDBFile(writeMarker(dir, "poster", 1), "poster", dir.getPath());
        gallery.addModelDBFile(writeMarker(dir, "robot", 2), "robot", dir.getPath());
        gallery.realize();
        Recognizer recognizer = context.createRecognizer();
        recognizer.initialize(gallery);
        Tracker tracker = context.createTracker();
        tracker.initialize(gallery);
        ProcessThread thread = new ProcessThread(recognizer, tracker, gallery, null);
        ListenerManager.Instance().addNewFrameListener(thread);
        ListenerManager.Instance().addProcessListener(new Printer());
        thread.start();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = new CameraView(activity);
        activity.setContentView(view);
        view.setGallery(gallery);
        view.AddARModelInfo(modelInfo("poster", 2, video, null));
        view.AddARModelInfo(modelInfo("robot", 1, dir + "/robot.fbx", sound));
        view.setListener(new CameraView.MarkerListener() {
            public void onRecognized() { System.out.println("  marker listener: recognized"); }
            public void onLost() { System.out.println("  marker listener: lost"); }
        });

        // The host's part again: the window system gives the view its surface.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        Field field = CameraSource.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        camera = (Camera) field.get(CameraSource.Instance());

        for (int seed = 1; seed <= 2; seed++) {
            frame(seed, 100, 100);
            frame(seed, 140, 120);
            frame(0, 0, 0);
            System.out.println("3 s later");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            printView();
        }
        thread.myStop();
        view.surfaceDestroyed(view.getHolder());
    }

    static ARModelInfo modelInfo(String id, int type, String path, String sound) {
        ARModelInfo info = new ARModelInfo();
        info.modelId = id;
        info.modelType = type;
        info.videoPath = path;
        info.modelPath = path;
        info.soundPath = sound;
        return info;
    }

    static byte pixel(int seed, int i) {
        return (byte) (1 + (i * 13 + seed * 57) % 254);
    }

    /** A marker of the stand-in engine: a binary PGM image. */
    static String writeMarker(File dir, String name, int seed) throws Exception {
        File file = new File(dir, name + ".pgm");
        FileOutputStream out = new FileOutputStream(file);
        out.write(("P5\n" + MARKER + " " + MARKER + "\n255\n").getBytes());
        for (int i = 0; i < MARKER * MARKER; i++)
            out.write(pixel(seed, i));
        out.close();
        return file.getPath();
    }

    /** Gives the camera an NV21 frame with marker seed at (x, y), or without one for seed 0. */
    void frame(int seed, int x, int y) throws Exception {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; seed > 0 && i < MARKER * MARKER; i++)
            frame[(y + i / MARKER) * WIDTH + x + i % MARKER] = pixel(seed, i);
        System.out.println(seed > 0 ? "frame with " + (seed == 1 ? "poster" : "robot") + " at (" + x + ", " + y + ")" : "frame without a marker");
        shadowOf(camera).invokePreviewCallback(frame);
        Thread.sleep(200); // recognition runs on the process thread
        shadowOf(Looper.getMainLooper()).idle();
        printView();
    }

    void printView() {
        if (view.mPlayVideo)
            System.out.println("  view: video " + (view.mVideo.isPlaying() ? "playing" : "stopped")
                    + (view.mVideo.fitToDraw() ? ", drawn at the marker" : ", not drawn"));
        if (view.mPlayModel || view.mCurrentModelName != null) {
            ShadowMatrixArNative.View renderer = ShadowMatrixArNative.views.get(Collections.max(ShadowMatrixArNative.views.keySet()));
            ShadowMatrixArNative.Model model = renderer.models.values().iterator().next();
            System.out.println("  view: model " + (model.shown ? "shown" : "hidden")
                    + (model.matrix != null ? " at x=" + model.matrix[12] : "")
                    + ", sound " + (view.mARView.getMediaPlayer().isPlaying() ? "playing" : "stopped"));
        }
    }

    static class Printer implements ProcessListener {
        void print(String what, List<TargetInfo> targets) {
            for (TargetInfo target : targets)
                System.out.println("  process listener: " + what + " " + target.modelId + (what.equals("lost") ? ""
                        : " (pose x=" + target.pose[12] + ", y=" + target.pose[13] + ")"));
        }

        public void onRecognized(List<TargetInfo> targets) { print("recognized", targets); }
        public void onTracking(List<TargetInfo> targets) { print("tracking", targets); }
        public void onLost(List<TargetInfo> targets) { print("lost", targets); }
    }
}
