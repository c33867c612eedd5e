/*
 * Adds each value passed to update to a running total that starts at 0; the Context argument is
 * not kept.
 */
package com.pelderen.livewallpaper.tb_wallpaper.utils.VarPool;

import android.content.Context;

// The wallpaper's animation clock, advanced by each frame's step.
public class VarPool {
    private float mTime;

    public VarPool(Context context) {
    }

    public void update(float dt) {
        mTime += dt;
    }

    public float getTime() {
        return mTime;
    }
}
