/*
 * Checks that preview frames reach a ProcessThread through CameraSource and ListenerManager and
 * come back as recognized, tracking and lost events in that order. Also checks that
 * RendererController keeps the latest frame and can draw it on a portrait screen.
 */
package com.drasarex.sdk.camera;

import static com.drasarex.sdk.camera.Markers.*;
import static org.junit.Assert.*;

import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.thread.ProcessThread;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraSourceTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void framesReachARegisteredProcessThread() throws Exception {
        ProcessThread thread = processThread(dir.getRoot(), null);
        ListenerManager.Instance().addNewFrameListener(thread);
        Recorder recorder = new Recorder();
        ListenerManager.Instance().addProcessListener(recorder);
        addCamera();
        CameraSource.Instance().openCamera(1);
        CameraSource.Instance().startPreview();
        thread.start();
        try {
            deliver(frame(1, 100, 50));
            // Waits for the first event before sending the moved frame, then for all three events
            // in order.
            assertEquals(Arrays.asList("recognized"), recorder.await(1));
            deliver(frame(1, 120, 60));
            deliver(frame(0, 0, 0));
            assertEquals(Arrays.asList("recognized", "tracking", "lost"), recorder.await(3));
            // With one marker in the gallery, recognized adds one target, so index 1 is the target
            // reported with tracking.
            assertEquals(-192f, recorder.targets.get(1).pose[12], 0f);
            // After a short wait, no fourth event may have arrived.
            Thread.sleep(50);
            assertEquals(3, recorder.events.size());
        } finally {
            // ListenerManager and CameraSource are shared singletons, so the listeners and the
            // camera are removed even when an assertion fails.
            thread.myStop();
            ListenerManager.Instance().removeProcessListener(recorder);
            ListenerManager.Instance().removeNewFrameListener(thread);
            CameraSource.Instance().closeCamera();
        }
    }

    @Test
    public void rendererKeepsAndDrawsTheLatestFrame() {
        RendererController renderer = RendererController.Instance();
        renderer.init();
        renderer.configScreen(1080, 1920);
        byte[] last = frame(1, 0, 0);
        renderer.onFrame(frame(0, 0, 0), W, H);
        renderer.onFrame(last, W, H);
        // The renderer holds the last array passed in, by reference.
        assertSame(last, renderer.mFrame);
        renderer.drawVideoBackground();
    }
}
