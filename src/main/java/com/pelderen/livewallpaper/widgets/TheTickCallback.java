/*
 * Receives a wall-clock time as a 24-hour hour, a minute and a second.
 */
package com.pelderen.livewallpaper.widgets;

public interface TheTickCallback {
    void onTick(int hr, int min, int sec);
}
