/*
 * Tests the Java side of the native bridge. It covers the main activity starting,
 * InteractionNative's static callbacks being turned into messages for MsgReceiver observers on the
 * main thread, text rendered as PNG into the model path, FridgeView's static animation callbacks,
 * and the HTTP helper's JNI context life cycle. Finally it checks that the native entry points
 * load and return 0 in the test runtime. heard collects the callbacks from the fridge and HTTP
 * tests in order.
 */
package com.jd.lib.frostfire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.beltelor.multifacetrackerlib.ARAnimationNative;
import com.drasarex.stubs.ShadowBaseHoloHttpHelperJni;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class FrostfireTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    final List<String> heard = new ArrayList<>();

    @Test
    public void mainActivityStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("com.jd.lib.frostfire", activity.getPackageName());
    }

    @Test
    public void nativeCallsReachObserversOnTheMainThread() throws Exception {
        final List<Message> messages = new ArrayList<>();
        Observer observer = new Observer() {
            public void update(Observable o, Object msg) {
                // Every message must arrive on the main looper, not on the thread that made the
                // native call.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                messages.add((Message) msg);
            }
        };
        MsgReceiver.getInstance().addObserver(observer);
        final byte[] data = { 1, 2 };
        // The calls come from a separate thread. The list stays empty until the main looper idles,
        // which shows that each call posts a message rather than calling observers directly.
        Thread renderer = new Thread() {
            public void run() {
                InteractionNative.javaPutPutUI("ui.png", data, 1, 2, true, false);
                InteractionNative.javaClearUI("ui-key");
                InteractionNative.javaSetSceneButtonPicture("button.png", data, 3);
                InteractionNative.javaPlayShake(0.25, 7);
                InteractionNative.javaStopShake();
                InteractionNative.javaPlaySound("s.mp3", data);
                InteractionNative.javaStopSound("s.mp3");
                InteractionNative.javaBuriedCallBackFunc("event=1");
            }
        };
        renderer.start();
        renderer.join();
        assertTrue(messages.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // MsgReceiver is a singleton, so the observer is removed to keep it out of other tests.
        MsgReceiver.getInstance().deleteObserver(observer);

        int[] whats = new int[messages.size()];
        for (int i = 0; i < whats.length; i++)
            whats[i] = messages.get(i).what;
        // Each call yields exactly one message, in call order, identified by its what code.
        assertArrayEquals(new int[] { MsgReceiver.WHAT_DISPLAY_IMAGE, MsgReceiver.WHAT_CLEAR_UI,
                MsgReceiver.WHAT_SET_SCENE_BUTTON_PICTURE, MsgReceiver.WHAT_PLAY_SHAKE, MsgReceiver.WHAT_STOP_SHAKE,
                MsgReceiver.WHAT_PLAY_AUDIO, MsgReceiver.WHAT_STOP_AUDIO, MsgReceiver.WHAT_BURIED }, whats);
        MsgReceiver.DisplayImageInfo image = (MsgReceiver.DisplayImageInfo) messages.get(0).obj;
        // The int argument 2 becomes the anchor Y type, and the first boolean sets stretchX.
        assertTrue(image.getPictureFileName().equals("ui.png") && image.getAnchorYType() == 2 && image.isStretchX());
        assertEquals("ui-key", messages.get(1).obj);
        assertEquals(3, ((MsgReceiver.SceneButtonPicInfo) messages.get(2).obj).getSceneIndex());
        // Worked case: the shake duration 0.25 arrives as 250 in arg1 and the 7 as arg2.
        assertEquals(250, messages.get(3).arg1);
        assertEquals(7, messages.get(3).arg2);
        // The audio message carries the caller's own byte array, not a copy.
        assertSame(data, ((MsgReceiver.AudioInfo) messages.get(5).obj).getFileData());
        assertEquals("s.mp3", messages.get(6).obj);
        assertEquals("event=1", messages.get(7).obj);
    }

    @Test
    public void textBecomesAPngUnderTheModelPath() throws Exception {
        InteractionNative.setModelPath(dir.getRoot().getPath());
        String path = InteractionNative.javaGetPictures("abc");
        assertEquals(dir.getRoot(), new File(path).getParentFile());
        // Bytes 1 to 3 of a PNG file spell "PNG", the format's signature.
        assertEquals("PNG", new String(Files.readAllBytes(new File(path).toPath()), 1, 3));
        assertEquals(180, InteractionNative.textAsBitmap("abc").getWidth());
        // Empty text gives no picture path.
        assertNull(InteractionNative.javaGetPictures(""));
        String temp = dir.getRoot() + "/temp/dir";
        // setTempDir creates missing parent directories, and getTempDir returns the path
        // unchanged.
        InteractionNative.setTempDir(temp);
        assertTrue(new File(temp).isDirectory());
        assertEquals(temp, InteractionNative.getTempDir());
    }

    @Test
    public void fridgeEventsReachTheCallbackWhileOneIsSet() {
        FridgeView.setFridgeCallback(new FridgeView.FridgeCallback() {
            public void onStart(String url, float position, float rotation) { heard.add("start " + url + position + rotation); }
            public void onEnd(String url, float position, float rotation) { heard.add("end " + url + position + rotation); }
        });
        FridgeView.onAnimationPlayStart("a", 1, 2);
        FridgeView.onAnimationPlayEnd("a", 3, 4);
        // Once the callback is cleared, later events are dropped without error.
        FridgeView.setFridgeCallback(null);
        FridgeView.onAnimationPlayStart("b", 0, 0);
        assertEquals(Arrays.asList("start a1.02.0", "end a3.04.0"), heard);
    }

    /**
     * Implements the abstract Impl methods by recording each call in heard, so forwarding from the
     * base class can be checked.
     */
    class Helper extends BaseHoloHttpHelperJni {
        public void getHoloFileSizeImpl(String url, long contentId, long connId, long conncb) { heard.add("size " + url); }
        public void getHoloFileRangeImpl(String url, long contentId, long connId, long conncb, int rangeType, long from, long to) { heard.add("range " + from + "-" + to); }
        public void cancelAllHoloRequestsImpl() { heard.add("cancel"); }
        public void onHoloNetworkSuccessImpl() { heard.add("success"); }
        public void onHoloNetworkFailureImpl() { heard.add("failure"); }
    }

    @Test
    public void httpHelperWorksUntilItsContextIsDestroyed() {
        Helper helper = new Helper();
        ShadowBaseHoloHttpHelperJni nativeSide = Shadow.extract(helper);
        // createJNIContext succeeds once. After destroyJNIContext it returns false, and neither
        // getFileSize nor callNativeCallback has any effect: "size u" appears once and the
        // response count stays at 1.
        assertTrue(helper.createJNIContext());
        helper.getFileSize("u", 1, 2, 3);
        helper.getFileRange("u", 1, 2, 3, 0, 0, 9);
        helper.callNativeCallback(1, 200, new byte[] { 1 }, 2, 3, 4);
        assertEquals(1, nativeSide.responses.size());
        helper.destroyJNIContext();
        assertFalse(helper.createJNIContext());
        helper.getFileSize("u", 1, 2, 3);
        helper.callNativeCallback(1, 200, new byte[] { 1 }, 2, 3, 4);
        assertEquals(1, nativeSide.responses.size());
        // These three forward to their Impl methods even after the context has been destroyed.
        helper.cancelAllRequests();
        helper.onHLNetworkSuccess();
        helper.onHLNetworkFailure();
        assertEquals(Arrays.asList("size u", "range 0-9", "cancel", "success", "failure"), heard);
    }

    @Test
    public void nativeBindingsLoadUnderTheStandIns() {
        // The static load flag is already set when the class is first used.
        assertTrue(IrrView.isLoadSuccess);
        FrostfireView.loadLibrary();
        assertEquals(0, MatrixArNative.CreateApp("app", "/"));
        assertEquals(0, InteractionNative.Get3DSceneNum(1));
        assertEquals(0, ARAnimationNative.init(1, 1));
    }
}
