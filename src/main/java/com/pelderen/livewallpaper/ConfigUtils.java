/*
 * Guards the native asset setup so repeated or concurrent calls run Native.init at most once.
 */
package com.pelderen.livewallpaper;

import android.content.Context;

public class ConfigUtils {
    private static boolean sInitialized;

    // The native renderer loads its assets once per process.
    public static synchronized void initializeOnce(Context context) {
        if (sInitialized)
            return;
        Native.init(context.getAssets());
        // The flag is set only after init returns, so an init that throws is tried again on the
        // next call.
        sInitialized = true;
    }
}
