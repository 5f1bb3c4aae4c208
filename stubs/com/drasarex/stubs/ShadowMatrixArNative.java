/*
 * Emulates the AR engine and renderer with static fields that every call shares. Galleries,
 * recognizers, trackers and views take their handles from one counter, and view handles are cast
 * to int. A recognizer or tracker finds its gallery through the binding made when it was
 * initialized. recognize reads only realized galleries, and each marker it finds in the frame adds
 * a newly numbered target with state 1. track then reports only its own gallery's targets, with
 * state 2 while a target is still found and state 3 once it is lost, dropping lost targets.
 * getGlProject takes its aspect ratio from the last getCalibInfo, so getCalibInfo must be called
 * first.
 */
package com.drasarex.stubs;

import android.content.res.AssetManager;
import android.opengl.Matrix;

import com.drasarex.sdk.core.ModelInfo;
import com.drasarex.sdk.core.TargetInfo;
import com.jd.lib.frostfire.MatrixArNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the native AR engine and the native 3D renderer behind MatrixArNative (libraries
 * frostfire, calib, hiar and matrixar), which can't be had here.
 *
 * Engine: handles come from one counter; a tracker keeps the targets found in its gallery. A marker file is a binary PGM (P5) grayscale image. A
 * marker is recognized where its pixels stand exactly in the frame's luminance plane; its pose is
 * the identity moved to where it was found, in frame pixels at the depth where one pixel of the
 * frame is one unit (so the projection of getGlProject puts it back on those pixels).
 *
 * Renderer: per view, the loaded models (shown or hidden, playing, last matrix), the loop flag,
 * camera info and size. A non-looping animation ends after ANIMATION_FRAMES OnDraw calls.
 */
@Implements(MatrixArNative.class)
public class ShadowMatrixArNative {
    static final float FOV_Y = 60f;
    public static final int ANIMATION_FRAMES = 30;

    public static class Marker {
        String id;
        String name;
        int width;
        int height;
        byte[] pixels;
    }

    public static class Target {
        long gallery;
        Marker marker;
        int targetId;
    }

    public static class Model {
        public String file;
        public boolean shown;
        public boolean playing;
        public float[] matrix;
    }

    public static class View {
        public Map<String, Model> models = new LinkedHashMap<>();
        public boolean loop = true;
        public float[] cameraInfo;
        public int width;
        public int height;
        public boolean paused;
        public int frames;
    }

    static long nextHandle;
    static int nextTargetId;
    static int frameWidth;
    static int frameHeight;
    /** gallery handle to its markers, by id; realized galleries are listed in realized. */
    static Map<Long, Map<String, Marker>> galleries = new HashMap<>();
    static List<Long> realized = new ArrayList<>();
    /** recognizer or tracker handle to the gallery handle it was initialized with. */
    static Map<Long, Long> bindings = new HashMap<>();
    static List<Target> targets = new ArrayList<>();
    public static Map<Integer, View> views = new HashMap<>();

    // ---- engine ----

    @Implementation
    protected static long createContext() {
        return ++nextHandle;
    }

    @Implementation
    protected static long contextRelease(long obj) {
        return 0;
    }

    @Implementation
    protected static void release(long handle) {
        galleries.remove(handle);
        realized.remove(handle);
        bindings.remove(handle);
    }

    @Implementation
    protected static long createGallery(long context) {
        long handle = ++nextHandle;
        galleries.put(handle, new LinkedHashMap<String, Marker>());
        return handle;
    }

    @Implementation
    protected static long createRecognizer(long context) {
        return ++nextHandle;
    }

    @Implementation
    protected static long createTracker(long context) {
        return ++nextHandle;
    }

    @Implementation
    protected static void galleryInitialize(long gallery, int recogAlgorithm, int trackingAlgorithm) {
    }

    @Implementation
    protected static void recognizerInitialize(long recognizer, long gallery) {
        bindings.put(recognizer, gallery);
    }

    @Implementation
    protected static void trackerInitialize(long tracker, long gallery) {
        bindings.put(tracker, gallery);
    }

    @Implementation
    protected static void addModelDBFile(long gallery, String file, String id, String modelPath) {
        addMarker(gallery, file, id);
    }

    @Implementation
    protected static void addModelHafFile(long gallery, String file) {
        addMarker(gallery, file, null);
    }

    static void addMarker(long gallery, String file, String id) {
        String name = file.substring(file.lastIndexOf('/') + 1);
        if (name.lastIndexOf('.') > 0)
            name = name.substring(0, name.lastIndexOf('.'));
        try {
            Marker marker = readPgm(file);
            marker.name = name;
            marker.id = id != null ? id : name;
            galleries.get(gallery).put(marker.id, marker);
        } catch (IOException e) {
            System.err.println("marker " + file + ": " + e.getMessage());
        }
    }

    static Marker readPgm(String file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            if (!"P5".equals(token(in)))
                throw new IOException("not a binary PGM");
            Marker marker = new Marker();
            marker.width = Integer.parseInt(token(in));
            marker.height = Integer.parseInt(token(in));
            token(in); // maximum grey value; one byte a pixel
            marker.pixels = new byte[marker.width * marker.height];
            in.readFully(marker.pixels);
            return marker;
        } finally {
            in.close();
        }
    }

    /** The next header token; reads the one white space character after it. */
    static String token(DataInputStream in) throws IOException {
        StringBuilder token = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '#') {
                while (c != '\n' && c != -1)
                    c = in.read();
            }
            if (Character.isWhitespace(c) || c == -1) {
                if (token.length() > 0)
                    break;
            } else {
                token.append((char) c);
            }
        }
        return token.toString();
    }

    @Implementation
    protected static void galleryRealize(long gallery) {
        if (!realized.contains(gallery))
            realized.add(gallery);
    }

    @Implementation
    protected static void galleryUnrealize(long gallery) {
        realized.remove(gallery);
    }

    @Implementation
    protected static boolean isGalleryRealized(long gallery) {
        return realized.contains(gallery);
    }

    @Implementation
    protected static int getModelCount(long gallery) {
        Map<String, Marker> markers = galleries.get(gallery);
        return markers == null ? 0 : markers.size();
    }

    @Implementation
    protected static void getModelInfo(long gallery, String id, ModelInfo info) {
        Marker marker = galleries.get(gallery).get(id);
        if (marker == null)
            return;
        info.id = marker.id;
        info.name = marker.name;
        info.width = marker.width;
        info.height = marker.height;
    }

    @Implementation
    protected static void removeAllModel(long gallery) {
        galleries.get(gallery).clear();
    }

    @Implementation
    protected static synchronized int recognize(long recognizer, byte[] image, int width, int height, TargetInfo[] infos) {
        Long gallery = bindings.get(recognizer);
        if (gallery == null || !realized.contains(gallery))
            return 0;
        int count = 0;
        for (Marker marker : galleries.get(gallery).values()) {
            if (count == infos.length)
                break;
            if (find(marker, image, width, height, infos[count].pose)) {
                Target target = new Target();
                target.gallery = gallery;
                target.marker = marker;
                target.targetId = ++nextTargetId;
                targets.add(target);
                infos[count].modelId = marker.id;
                infos[count].targetId = target.targetId;
                infos[count].state = 1;
                count++;
            }
        }
        return count;
    }

    @Implementation
    protected static synchronized int track(long tracker, byte[] image, int width, int height, TargetInfo[] infos) {
        int count = 0;
        Iterator<Target> it = targets.iterator();
        while (it.hasNext() && count < infos.length) {
            Target target = it.next();
            if (!bindings.get(tracker).equals(target.gallery))
                continue;
            TargetInfo info = infos[count++];
            info.modelId = target.marker.id;
            info.targetId = target.targetId;
            if (find(target.marker, image, width, height, info.pose)) {
                info.state = 2;
            } else {
                info.state = 3;
                it.remove();
            }
        }
        return count;
    }

    @Implementation
    protected static synchronized void trackerRemoveTarget(long tracker) {
        Iterator<Target> it = targets.iterator();
        while (it.hasNext()) {
            if (bindings.get(tracker).equals(it.next().gallery))
                it.remove();
        }
    }

    @Implementation
    protected static synchronized void clearTargetList() {
        targets.clear();
    }

    /** Looks for the marker's pixels in the luminance plane; on a match, writes its pose. */
    static boolean find(Marker marker, byte[] image, int width, int height, float[] pose) {
        for (int y = 0; y + marker.height <= height; y++) {
            for (int x = 0; x + marker.width <= width; x++) {
                if (matches(marker, image, width, x, y)) {
                    float depth = height / 2f / (float) Math.tan(Math.toRadians(FOV_Y / 2));
                    Matrix.setIdentityM(pose, 0);
                    Matrix.translateM(pose, 0, x + marker.width / 2f - width / 2f,
                            height / 2f - y - marker.height / 2f, -depth);
                    return true;
                }
            }
        }
        return false;
    }

    static boolean matches(Marker marker, byte[] image, int width, int x, int y) {
        for (int row = 0; row < marker.height; row++) {
            int offset = (y + row) * width + x;
            for (int col = 0; col < marker.width; col++) {
                if (image[offset + col] != marker.pixels[row * marker.width + col])
                    return false;
            }
        }
        return true;
    }

    /** Global.getCalibInfo passes the camera frame's width and height. */
    @Implementation
    protected static void getCalibInfo(int frameWidth, int frameHeight) {
        ShadowMatrixArNative.frameWidth = frameWidth;
        ShadowMatrixArNative.frameHeight = frameHeight;
    }

    @Implementation
    protected static void getGlProject(float near, float far, float[] data) {
        Matrix.perspectiveM(data, 0, FOV_Y, frameWidth * 1f / frameHeight, near, far);
    }

    // ---- renderer ----

    @Implementation
    protected static int CreateView(AssetManager mgr, int width, int height) {
        View view = new View();
        view.width = width;
        view.height = height;
        int handle = (int) ++nextHandle;
        views.put(handle, view);
        return handle;
    }

    @Implementation
    protected static void SetCameraInfo(int handle, float[] cameraInfo) {
        views.get(handle).cameraInfo = cameraInfo.clone();
    }

    @Implementation
    protected static void OnResize(int handle, int width, int height) {
        views.get(handle).width = width;
        views.get(handle).height = height;
    }

    @Implementation
    protected static int LoadModel(int handle, String name, String file) {
        Model model = new Model();
        model.file = file;
        views.get(handle).models.put(name, model);
        PlayModel(handle, name);
        return 1;
    }

    @Implementation
    protected static void PlayModel(int handle, String name) {
        Model model = views.get(handle).models.get(name);
        if (model == null)
            return;
        model.shown = true;
        model.playing = true;
        views.get(handle).frames = 0;
    }

    @Implementation
    protected static void ShowModel(int handle, String name) {
        Model model = views.get(handle).models.get(name);
        if (model != null)
            model.shown = true;
    }

    @Implementation
    protected static void HideModel(int handle, String name) {
        Model model = views.get(handle).models.get(name);
        if (model != null)
            model.shown = false;
    }

    @Implementation
    protected static void UpdateModel(int handle, String name, float[] matrix) {
        Model model = views.get(handle).models.get(name);
        if (model != null)
            model.matrix = matrix.clone();
    }

    @Implementation
    protected static void SetAnimationIsLoop(int handle, boolean loop) {
        views.get(handle).loop = loop;
    }

    @Implementation
    protected static void OnDraw(int handle) {
        View view = views.get(handle);
        if (view.paused)
            return;
        for (Model model : view.models.values()) {
            if (model.shown && model.playing) {
                view.frames++;
                break;
            }
        }
    }

    @Implementation
    protected static boolean GetAnimationIsEnd(int handle) {
        View view = views.get(handle);
        return !view.loop && view.frames >= ANIMATION_FRAMES;
    }

    @Implementation
    protected static void OnPause(int handle) {
        views.get(handle).paused = true;
    }

    @Implementation
    protected static void OnResume(int handle) {
        views.get(handle).paused = false;
    }
}
