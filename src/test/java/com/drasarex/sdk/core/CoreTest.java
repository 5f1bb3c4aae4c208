/*
 * Tests the core recognition pipeline and the static projection helpers in Global under
 * Robolectric. Before each test, buildGallery initializes a fresh Gallery with the KPM algorithms,
 * adds two marker models written into a temporary folder, and realizes it. Recognizer and Tracker
 * are both initialized from that gallery. The tracker test calls recognize first so the tracker
 * has a target to follow. Global keeps projection matrices in static fields that every test
 * shares, so the projection test clears them before reading and resets them at the end.
 */
package com.drasarex.sdk.core;

import static com.drasarex.sdk.camera.Markers.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Each test gets its own root folder, and marker() is given that root for the model files it
     * creates.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    Context context = new Context();
    Gallery gallery = context.createGallery();

    @Before
    public void buildGallery() throws Exception {
        // initialize runs before any model is added and realize runs after both, so getModelCount
        // and getModelInfo see the finished gallery.
        gallery.initialize(RecogAlgorithm.KPM, TrackingAlgorithm.KPM);
        // This model is found later under the id "m1" passed here, and its info reports the name
        // "cup".
        gallery.addModelDBFile(marker(dir.getRoot(), "cup", 1), "m1", "/models/cup");
        // The HAF-file call takes no id, yet the test later finds this model under "box", the name
        // given to marker().
        gallery.addModelHafFile(marker(dir.getRoot(), "box", 2));
        gallery.realize();
    }

    @Test
    public void galleryIsBuiltAndQueried() {
        assertTrue(gallery.isRealized());
        assertEquals(2, gallery.getModelCount());
        ModelInfo info = gallery.getModelInfo("box");
        assertEquals("box", info.id);
        assertEquals(SIZE, info.width);
        assertEquals("cup", gallery.getModelInfo("m1").name);
        // Unrealizing and removing models are separate steps: isRealized is checked after the
        // first, the model count after the second.
        gallery.unrealize();
        assertFalse(gallery.isRealized());
        gallery.removeAllModel();
        assertEquals(0, gallery.getModelCount());
        gallery.release();
        context.release();
    }

    /**
     * recognize and track write their results into the array they are given and return how many
     * slots they filled, so each call needs a fresh TargetInfo in slot 0.
     */
    TargetInfo[] targets() {
        return new TargetInfo[] { new TargetInfo() };
    }

    @Test
    public void recognizerFindsAMarkerInTheFrame() {
        Recognizer recognizer = context.createRecognizer();
        recognizer.initialize(gallery);
        TargetInfo[] found = targets();
        // The first frame gives no match and the second gives exactly one: the "box" model in
        // state 1, with the x and y translation entries of its pose (pose[12] and pose[13]) both
        // zero.
        assertEquals(0, recognizer.recognize(frame(0, 0, 0), W, H, found));
        assertEquals(1, recognizer.recognize(frame(2, 312, 232), W, H, found));
        assertEquals("box", found[0].modelId);
        assertEquals(1, found[0].state);
        assertEquals(0f, found[0].pose[12], 0f);
        assertEquals(0f, found[0].pose[13], 0f);
    }

    @Test
    public void trackerFollowsAndDropsTargets() {
        Recognizer recognizer = context.createRecognizer();
        recognizer.initialize(gallery);
        Tracker tracker = context.createTracker();
        tracker.initialize(gallery);
        TargetInfo[] found = targets();
        recognizer.recognize(frame(1, 0, 0), W, H, found);
        TargetInfo[] tracked = targets();
        // Tracking keeps the targetId the recognizer assigned and moves state to 2; the expected
        // pose[13] is 230 minus half of SIZE.
        assertEquals(1, tracker.track(frame(1, 20, 10), W, H, tracked));
        assertEquals(2, tracked[0].state);
        assertEquals(found[0].targetId, tracked[0].targetId);
        assertEquals(230f - SIZE / 2, tracked[0].pose[13], 0f);
        // On a frame the tracker no longer follows, track still counts the target but state leaves
        // 2. The next call returns 0 even on the frame that tracked before, so by then the target
        // has been dropped.
        assertEquals(1, tracker.track(frame(0, 0, 0), W, H, tracked));
        assertNotEquals(2, tracked[0].state);
        assertEquals(0, tracker.track(frame(1, 0, 0), W, H, tracked));

        recognizer.recognize(frame(1, 0, 0), W, H, found);
        // removeAllTarget and the static Global.clearTargets each drop a newly recognized target,
        // so track returns 0 after either one.
        tracker.removeAllTarget();
        assertEquals(0, tracker.track(frame(1, 0, 0), W, H, tracked));
        recognizer.recognize(frame(1, 0, 0), W, H, found);
        Global.clearTargets();
        assertEquals(0, tracker.track(frame(1, 0, 0), W, H, tracked));
    }

    @Test
    public void projectionFollowsFrameAndWindow() {
        // The calibration is set for this frame size, and the static cache originalProject is
        // cleared so the origin matrix comes from this set-up. The clone stops later resizes from
        // changing the copy that the assertions compare against.
        Global.getCalibInfo(W, H);
        Global.originalProject = null;
        float[] origin = Global.getOriginProject().clone();
        // In the origin matrix the X scale term is three quarters of the Y scale term.
        assertEquals(origin[5] * 3 / 4, origin[0], 1e-5f);

        // A window wider than the frame scales the Y terms, a narrower one the X terms.
        float[] wide = origin.clone();
        Global.resizeProjectMatrix(W, H, 1920, 1080, wide);
        assertEquals(origin[5] * 4 / 3, wide[5], 1e-4f);
        assertEquals(origin[0], wide[0], 0f);
        float[] narrow = origin.clone();
        // Worked case: a 1920x1080 frame (16:9) shown in a 1280x960 window (4:3) gives a ratio of
        // (16/9)/(4/3) = 4/3, which lands on the X term while the Y term is unchanged.
        Global.resizeProjectMatrix(1920, 1080, 1280, 960, narrow);
        assertEquals(origin[0] * 4 / 3, narrow[0], 1e-4f);
        assertEquals(origin[5], narrow[5], 0f);

        // A portrait window turns the projection by 270 degrees; the original stays.
        Global.project = null;
        // The output array here is only scratch. The check reads Global.getGLProject, the matrix
        // this resize stores after Global.project was cleared.
        Global.resizeProjectMatrix(W, H, 480, 640, new float[16]);
        float[] project = Global.getGLProject();
        // After the 270-degree turn the scale terms change places: project[1] holds minus the
        // origin's X term, project[4] holds its Y term, and project[0] becomes zero.
        assertEquals(-origin[0], project[1], 1e-6f);
        assertEquals(origin[5], project[4], 1e-6f);
        assertEquals(0f, project[0], 1e-6f);
        assertArrayEquals(origin, Global.getOriginProject(), 0f);
        // Reset so that later tests do not read the rotated matrix.
        Global.project = null;
    }
}
