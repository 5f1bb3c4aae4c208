/*
 * Tests CameraView, which connects the camera, a gallery, per-model AR info and ListenerManager.
 * When a marker is recognized it plays a video or shows a 3-D model with sound. setUp registers
 * fake media durations, realizes a gallery with markers "v" and "m", attaches a view to a started
 * activity, and gives "v" model type 2 with a video and "m" type 1 with a model and sound. It then
 * calls the surface callbacks by hand. The tests call onRecognized, onTracking and onLost directly
 * and run the main looper with idle or later before each check, because results only appear after
 * it runs. Native rendering is checked through the views and models that ShadowMatrixArNative
 * records.
 */
package com.drasarex.sdk.view;

import static android.media.AudioManager.*;
import static com.drasarex.sdk.camera.Markers.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.os.Looper;

import com.drasarex.sdk.core.ARModelInfo;
import com.drasarex.sdk.core.Context;
import com.drasarex.sdk.core.Gallery;
import com.drasarex.sdk.core.Global;
import com.drasarex.sdk.core.TargetInfo;
import com.drasarex.sdk.listener.ListenerManager;
import com.drasarex.sdk.widget.Video;
import com.drasarex.stubs.ShadowMatrixArNative;
import com.google.android.gles_jni.EGLImpl;
import com.jd.lib.frostfire.MainActivity;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    Gallery gallery = new Context().createGallery();
    CameraView view;
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        addCamera();
        // Every media path gets a 60000 ms duration, longer than the looper time any test moves
        // forward, so no video or sound ends by itself.
        for (String media : new String[] { "/v.mp4", "/s.mp3", "/s2.mp3" })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(60000, 0));
        gallery.addModelDBFile(marker(dir.getRoot(), "v", 1), "v", "");
        gallery.addModelDBFile(marker(dir.getRoot(), "m", 2), "m", "");
        gallery.realize();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = new CameraView(activity);
        activity.setContentView(view);
        view.setGallery(gallery);
        // Type 2 makes "v" a video marker and type 1 makes "m" a model marker.
        view.AddARModelInfo(info("v", 2, "/v.mp4"));
        view.AddARModelInfo(info("m", 1, "/s.mp3"));
        view.setListener(new CameraView.MarkerListener() {
            public void onRecognized() { heard.add("recognized"); }
            public void onLost() { heard.add("lost"); }
        });
        view.surfaceCreated(view.getHolder());
        // The surface callbacks are called by hand, and the portrait 1080x1920 size is passed
        // straight to surfaceChanged.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        idle();
    }

    @After
    public void tearDown() {
        // Destroying the surface takes the view out of ListenerManager's singleton lists. Without
        // this, views from earlier tests would keep receiving callbacks.
        view.surfaceDestroyed(view.getHolder());
    }

    /**
     * The same path serves as both video and sound. The model path "/<id>.fbx" is the key under
     * which nativeView().models stores the model, and "<id>-key" is what that model's file field
     * records.
     */
    static ARModelInfo info(String id, int type, String media) {
        ARModelInfo info = new ARModelInfo();
        info.modelId = id;
        info.modelType = type;
        info.videoPath = media;
        info.soundPath = media;
        info.modelPath = "/" + id + ".fbx";
        info.password = id + "-key";
        return info;
    }

    static List<TargetInfo> targets(String id) {
        TargetInfo target = new TargetInfo();
        target.modelId = id;
        Matrix.setIdentityM(target.pose, 0);
        // Starting from identity and translating by (5, 6, -400) puts 5 in pose[12], which the
        // model test later reads back from the native model matrix.
        Matrix.translateM(target.pose, 0, 5, 6, -400);
        return Collections.singletonList(target);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(int ms) {
        // The main looper's clock moves forward by ms, and any message that becomes due is run;
        // this is how the three-second delayed stop is reached exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ShadowMatrixArNative.View nativeView() {
        // The newest native view is the one with the largest key in the map.
        return ShadowMatrixArNative.views.get(Collections.max(ShadowMatrixArNative.views.keySet()));
    }

    @Test
    public void surfaceLifecycleDrivesCameraAndListeners() {
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(ListenerManager.Instance().getProcessListeners().contains(view));
        assertNotNull(view.mVideo);
        // The projection given to the native view's camera info equals Global.getGLProject.
        assertArrayEquals(Global.getGLProject(), nativeView().cameraInfo, 0f);
        view.surfaceDestroyed(view.getHolder());
        assertNull(camera());
        assertFalse(ListenerManager.Instance().getProcessListeners().contains(view));
        assertFalse(ListenerManager.Instance().getNewFrameListeners().contains(view));
    }

    @Test
    public void videoMarkerPlaysFollowsAndStopsThreeSecondsAfterLost() {
        List<TargetInfo> v = targets("v");
        view.onRecognized(v);
        idle();
        Video video = view.mVideo;
        assertTrue(video.isPlaying());
        view.onTracking(v);
        idle();
        assertTrue(video.fitToDraw());
        // Losing the target stops drawing at once but playback goes on. A new recognition within
        // three seconds cancels the pending stop, which is why the video is still playing after a
        // further 3000 ms.
        view.onLost(v);
        idle();
        assertFalse(video.fitToDraw());
        later(2000);
        view.onRecognized(v);
        later(3000);
        assertTrue(video.isPlaying());
        view.onLost(v);
        // After the second loss, playback stops exactly 3000 ms later: it is still playing at 2999
        // ms and stopped at 3000.
        later(2999);
        assertTrue(video.isPlaying());
        later(1);
        assertFalse(video.isPlaying());
        // The first loss, followed by a new recognition inside three seconds, is never reported.
        // "lost" reaches the listener only with the delayed stop.
        assertEquals(Arrays.asList("recognized", "recognized", "lost"), heard);
        // Once playback has stopped, a new recognition builds a new Video for the same path.
        view.onRecognized(v);
        idle();
        assertNotSame(video, view.mVideo);
        assertTrue(view.mVideo.isPlaying());
        assertEquals("/v.mp4", view.mVideo.GetVideoPath());
    }

    @Test
    public void modelMarkerLoadsFollowsHidesAndShowsAgain() throws Exception {
        List<TargetInfo> m = targets("m");
        view.onRecognized(m);
        idle();
        ShadowMatrixArNative.Model model = nativeView().models.get("/m.fbx");
        MediaPlayer sound = view.mARView.getMediaPlayer();
        // Recognition shows the model, starts its animation looped and starts the sound.
        assertTrue(model.shown && model.playing && nativeView().loop);
        assertEquals("m-key", model.file);
        assertTrue(sound.isPlaying());
        view.onTracking(m);
        idle();
        // Tracking copies the target pose into the model matrix; the X translation 5 from
        // targets() shows up in matrix[12].
        assertEquals(SIZE, model.matrix[0], 0f);
        assertEquals(5f, model.matrix[12], 0f);
        view.onLost(m);
        idle();
        assertFalse(model.shown);
        // The model stays hidden while the target is lost. A sound position of 1000 after the 1000
        // ms wait shows the sound was not restarted when the model reappeared.
        later(1000);
        view.onRecognized(m);
        idle();
        assertTrue(model.shown);
        assertEquals(1000, sound.getCurrentPosition());

        // A marker and info added after realize still work: recognizing it shows its own model and
        // switches the same MediaPlayer to its sound.
        gallery.addModelDBFile(marker(dir.getRoot(), "m2", 3), "m2", "");
        view.AddARModelInfo(info("m2", 1, "/s2.mp3"));
        view.onRecognized(targets("m2"));
        idle();
        assertTrue(nativeView().models.get("/m2.fbx").shown);
        assertEquals(DataSource.toDataSource("/s2.mp3"), shadowOf(sound).getDataSource());
        assertTrue(sound.isPlaying());
        assertEquals(3, heard.size());
    }

    @Test
    public void eachFrameDrawsAndAnEndedAnimationCompletesOncePerPlay() {
        view.onRecognized(targets("v"));
        view.onTracking(targets("v"));
        // deliver hands each frame to the view, and nativeView().frames counts one draw per
        // delivered frame.
        deliver(frame(0, 0, 0));
        idle();
        final int[] completions = new int[1];
        view.setVideoCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) { completions[0]++; }
        });
        view.onRecognized(targets("m"));
        idle();
        // Here the animation of "m" is not looped, so it can end.
        assertFalse(nativeView().loop);
        for (int i = 0; i < ShadowMatrixArNative.ANIMATION_FRAMES + 5; i++) {
            deliver(frame(0, 0, 0));
            idle();
        }
        // Five frames are drawn past the animation's end, yet the completion listener fires only
        // once.
        assertEquals(ShadowMatrixArNative.ANIMATION_FRAMES + 5, nativeView().frames);
        assertEquals(1, completions[0]);
        view.onLost(targets("m"));
        // After the loss and the 3000 ms delay, a new recognition plays the animation again, and
        // running ANIMATION_FRAMES frames adds one more completion.
        later(3000);
        view.onRecognized(targets("m"));
        for (int i = 0; i < ShadowMatrixArNative.ANIMATION_FRAMES; i++) {
            deliver(frame(0, 0, 0));
            idle();
        }
        assertEquals(2, completions[0]);
    }

    @Test
    public void audioFocusPausesStopsAndResumes() {
        view.onRecognized(targets("v"));
        idle();
        AudioManager am = (AudioManager) view.getContext().getSystemService(android.content.Context.AUDIO_SERVICE);
        // The listener the view registered with its last audio focus request is called directly to
        // simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        Video video = view.mVideo;
        // A transient loss only pauses the video, which stays ready. A full loss releases it, yet
        // regaining focus still starts playback again.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertTrue(video.isReady() && !video.isPlaying());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        idle();
        assertTrue(video.isPlaying());
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS);
        idle();
        assertFalse(video.isReady());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        idle();
        assertTrue(video.isPlaying());

        view.onRecognized(targets("m"));
        idle();
        assertTrue(view.mARView.getMediaPlayer().isPlaying());
        // A full focus loss also stops the sound of a shown model.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS);
        idle();
        assertFalse(view.mARView.getMediaPlayer().isPlaying());
    }

    @Test
    public void onStopDropsPendingLostAndReleasesPlayback() {
        view.onRecognized(targets("v"));
        idle();
        view.onLost(targets("v"));
        idle();
        // onStop cancels the pending delayed stop: no "lost" reaches the listener even after 3000
        // ms, and the video is no longer playing. For a model marker, onStop stops the sound and
        // hides the model.
        view.onStop();
        later(3000);
        assertFalse(view.mVideo.isPlaying());
        assertEquals(Arrays.asList("recognized"), heard);
        view.onRecognized(targets("m"));
        idle();
        view.onStop();
        assertFalse(view.mARView.getMediaPlayer().isPlaying());
        assertFalse(nativeView().models.get("/m.fbx").shown);
    }

    @Test
    public void configChooserTakesExactColourWithEnoughDepth() {
        final List<Integer> names = Arrays.asList(EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
                EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE);
        // Each row gives the sizes of one config in the order of names. Row 0 has the wrong colour
        // sizes, row 1 has depth 0, and row 2 matches 8-8-8-8 with depth 24 and stencil 8.
        final int[][] sizes = { { 5, 6, 5, 0, 16, 0 }, { 8, 8, 8, 8, 0, 0 }, { 8, 8, 8, 8, 24, 8 } };
        final List<EGLConfig> configs = Arrays.asList(new EGLConfig() {}, new EGLConfig() {}, new EGLConfig() {});
        // EGL10's own constants need the native EGL library, so the fake extends EGLImpl.
        EGL10 egl = new EGLImpl() {
            public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] out, int size, int[] count) {
                // A null array is the count-only query, so only count is set; otherwise all three
                // configs are copied out.
                if (out != null)
                    configs.toArray(out);
                count[0] = configs.size();
                return true;
            }

            public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
                // Looks up the value by the config's position in configs and the attribute's
                // position in names.
                value[0] = sizes[configs.indexOf(config)][names.indexOf(attribute)];
                return true;
            }
        };
        // Colour sizes must match exactly, while depth and stencil need only reach the request.
        // Only row 2 passes with stencil 0, and no row has a stencil of 16, so the second chooser
        // returns null.
        assertSame(configs.get(2), new FrostfireEGLConfig.ConfigChooser(8, 8, 8, 8, 16, 0).chooseConfig(egl, null));
        assertNull(new FrostfireEGLConfig.ConfigChooser(8, 8, 8, 8, 16, 16).chooseConfig(egl, null));
    }
}
