/*
 * Links the wallpaper code to the app's default shared preferences and to the native engine.
 * createRenderer makes a native engine instance and wraps its id in a TMERenderer. destroyRenderer
 * frees that instance by the same id, so each renderer should be destroyed exactly once.
 * getCurrentWallpaperPreferences takes a snapshot of the settings, and two snapshots compare equal
 * exactly when all seven fields match, so comparing them tells whether any setting changed.
 */
package com.pelderen.livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.pelderen.wallpapers.TMERenderer;

import java.util.Arrays;
import java.util.List;

public class Utils {
    public static class WallpaperPreferences {
        public String backgroundName;
        public String clockHandsName;
        public boolean particlesEnabled;
        public boolean rainEnabled;
        public boolean waterEnabled;
        public boolean HPotterEnabled;
        public int huePreset;

        /**
         * Both sides build the list in the same order, and the booleans and int are boxed, so
         * List.equals compares every field by value.
         */
        private List<Object> values() {
            return Arrays.asList(backgroundName, clockHandsName, particlesEnabled, rainEnabled, waterEnabled,
                    HPotterEnabled, huePreset);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof WallpaperPreferences && values().equals(((WallpaperPreferences) o).values());
        }

        @Override
        public int hashCode() {
            return values().hashCode();
        }
    }

    public static SharedPreferences getSharedPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static TMERenderer createRenderer(Context context, WallpaperService.Engine engine) {
        return new TMERenderer(Native.createEngine());
    }

    public static void destroyRenderer(TMERenderer renderer) {
        // A null renderer is skipped, so a renderer that was never created can be passed without a
        // check.
        if (renderer != null)
            Native.destroyEngine(renderer.getEngineId());
    }

    /**
     * Missing keys fall back to defaults: "default" for both names, false for every flag and 0 for
     * the hue.
     */
    public static WallpaperPreferences getCurrentWallpaperPreferences(SharedPreferences prefs, Context context) {
        WallpaperPreferences p = new WallpaperPreferences();
        p.backgroundName = prefs.getString("background", "default");
        p.clockHandsName = prefs.getString("clock_hands", "default");
        p.particlesEnabled = prefs.getBoolean("particles", false);
        p.rainEnabled = prefs.getBoolean("rain", false);
        p.waterEnabled = prefs.getBoolean("water", false);
        p.HPotterEnabled = prefs.getBoolean("hpotter", false);
        p.huePreset = prefs.getInt("hue", 0);
        return p;
    }
}
