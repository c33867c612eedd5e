/*
 * Stand-in for the JNI bridge to the native renderer library, which this source lacks. It renders
 * nothing: it keeps each engine's calls as text lines; setCurrentTime is for all engines, under id 0.
 */
package com.pelderen.livewallpaper;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Native {
    private static final Map<Integer, List<String>> sCalls = new HashMap<>(Map.of(0, new ArrayList<>()));
    private static AssetManager sAssets;
    private static int sLastId;

    public static synchronized void init(AssetManager assets) {
        sAssets = assets;
    }

    public static synchronized int createEngine() {
        if (sAssets == null)
            throw new IllegalStateException("Native.init was not called");
        sCalls.put(++sLastId, new ArrayList<>());
        return sLastId;
    }

    public static synchronized void destroyEngine(int id) {
        sCalls.remove(id);
    }

    // Null when there is no such engine.
    public static synchronized List<String> calls(int id) {
        return sCalls.get(id);
    }

    // A call for an unknown id addresses no instance.
    private static synchronized void call(int id, String line) {
        if (sCalls.containsKey(id))
            sCalls.get(id).add(line);
    }

    public static void setCurrentTime(int hr, int min, int sec) {
        call(0, "setCurrentTime " + hr + ":" + min + ":" + sec);
    }

    public static void onOffsetsChanged(int id, float xOffset, boolean horizontalScrollDisabled) {
        call(id, "onOffsetsChanged " + xOffset + " " + horizontalScrollDisabled);
    }

    public static void onVisibilityChanged(int id, boolean visible) {
        call(id, "onVisibilityChanged " + visible);
    }

    public static void onSurfaceChanged(int id, int width, int height) {
        call(id, "onSurfaceChanged " + width + "x" + height);
    }

    public static void onTouchEvent(int id, int action, float x, float y) {
        call(id, "onTouchEvent " + action + " " + x + "," + y);
    }

    public static void drawBackground(int id) {
        call(id, "drawBackground");
    }

    public static void drawWater(int id) {
        call(id, "drawWater");
    }

    public static void drawScene(int id) {
        call(id, "drawScene");
    }

    public static void drawImage(int id, Bitmap image, float left, float top, float scale) {
        call(id, "drawImage " + image.getWidth() + "x" + image.getHeight() + " at " + left + "," + top + " x" + scale);
    }
}
