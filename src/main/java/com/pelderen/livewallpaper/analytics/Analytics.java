/*
 * Turns an event and its parameters into one Logcat line under the tag Analytics, for example
 * "APPLY_WALLPAPER BACKGROUND=night HUE=3".
 */
package com.pelderen.livewallpaper.analytics;

import android.util.Log;

public class Analytics {
    public enum Event { APPLY_WALLPAPER }

    public enum Param { BACKGROUND, CLOCK_HANDS, PARTICLES_ENABLED, RAIN_ENABLED, WATER_ENABLED, HPOTTER_ENABLED, HUE }

    public record ParamValue(Param param, String value) {
    }

    // No analytics service is set up, so an event goes to Logcat as one line.
    public static void tagEvent(Event event, ParamValue... params) {
        StringBuilder line = new StringBuilder(event.name());
        for (ParamValue p : params)
            line.append(' ').append(p.param).append('=').append(p.value);
        Log.i("Analytics", line.toString());
    }
}
