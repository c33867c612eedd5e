/*
 * Reads the wall-clock hour, minute and second from Calendar and hands them to the callback. The
 * constructor delivers one reading at once and then registers for the system's time broadcasts, so
 * the callback must be ready before construction. teardown unregisters the receiver; a second call
 * throws, because Android rejects unregistering a receiver that is not registered.
 */
package com.pelderen.livewallpaper.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

// Sends the wall-clock time now and on every minute tick, time or time zone change.
public class TheTick extends BroadcastReceiver {
    private final TheTickCallback mCallback;

    public TheTick(Context context, TheTickCallback callback) {
        mCallback = callback;
        // onReceive ignores its intent, so null is acceptable for this first reading.
        onReceive(context, null);
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar now = Calendar.getInstance();
        // HOUR_OF_DAY is 0 to 23 in the default time zone.
        mCallback.onTick(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    public void teardown(Context context) {
        context.unregisterReceiver(this);
    }
}
