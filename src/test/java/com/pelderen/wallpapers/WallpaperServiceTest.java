/*
 * Drives the wallpaper service and its engines on Robolectric's main looper, and checks what
 * reaches each native instance through the lines Native records. engine() builds the service once
 * per test and creates each engine as the system would, including the onCreate call. Timed
 * behaviour is tested by idling the main looper for whole minutes, and broadcasts are delivered by
 * idling it for zero minutes. ShadowEngine replaces Engine.isPreview so that a test can make an
 * engine a preview.
 */
package com.pelderen.wallpapers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.wallpapers.WallpaperService.MyEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;

// Calls the engine's callbacks as the system would, and the renderer's as the GL thread would.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperServiceTest.ShadowEngine.class)
public class WallpaperServiceTest {
    // No system attaches the engine here to tell it whether it is a preview.
    @Implements(android.service.wallpaper.WallpaperService.Engine.class)
    public static class ShadowEngine {
        /**
         * Static, so it carries over to later engines; a test that sets it must set it back.
         */
        static boolean sPreview;

        @Implementation
        protected boolean isPreview() {
            return sPreview;
        }
    }

    private WallpaperService mService;
    private final SharedPreferences mPrefs = Utils.getSharedPrefs(RuntimeEnvironment.getApplication());

    private MyEngine engine() {
        // Built lazily, so every engine() call within one test shares one service.
        if (mService == null)
            mService = Robolectric.buildService(WallpaperService.class).create().get();
        MyEngine engine = (MyEngine) mService.onCreateEngine();
        // onCreateEngine does not call onCreate, so the helper calls it with the engine's own
        // holder.
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    private static String last(int id) {
        List<String> calls = Native.calls(id);
        // Throws if the id has no instance or no recorded calls.
        return calls.get(calls.size() - 1);
    }

    private static void idle(long minutes) {
        // A duration of 0 runs only tasks that are already due, such as delivering a sent
        // broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    private static void tap(MyEngine engine, float x, float y) {
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes last, so last(id) afterwards shows action 1, which is ACTION_UP.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int sentTimes() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(0);
        // Returns the size of id 0's list, where every setCurrentTime is recorded, so each live
        // receiver adds one line.
        return Native.calls(0).size();
    }

    private static List<ShadowLog.LogItem> tags() {
        return ShadowLog.getLogsForTag("Analytics");
    }

    @Test
    public void serviceSendsTheTimeUntilDestroyed() {
        int before = Native.calls(0).size();
        var service = Robolectric.buildService(WallpaperService.class).create();
        // Creating the service already sent the time; the hour is not zero-padded and is followed
        // by a colon.
        assertTrue(last(0).startsWith("setCurrentTime " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":"));
        // Plus 2: one line from creation and one from the broadcast.
        assertEquals(before + 2, sentTimes());
        service.destroy();
        // The count is unchanged after destroy, so the receiver no longer hears ticks.
        assertEquals(before + 2, sentTimes());
    }

    @Test
    public void engineReachesItsOwnNativeInstance() {
        MyEngine engine = engine();
        int id = engine.getRenderer().getEngineId();
        // A second engine must get a different native id.
        assertNotEquals(id, engine().getRenderer().getEngineId());
        engine.onOffsetsChanged(0.2f, 0, 0, 0, 0, 0);
        // With an x step of 0, the expected line has offset 0.5 and scrolling disabled, whatever
        // offset was passed.
        assertEquals("onOffsetsChanged 0.5 true", last(id));
        engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, 0, 0);
        // With a step of 0.25, the offset passes through unchanged and scrolling stays enabled.
        assertEquals("onOffsetsChanged 0.75 false", last(id));
        engine.onVisibilityChanged(true);
        assertEquals("onVisibilityChanged true", last(id));
        tap(engine, 10, 20);
        assertEquals("onTouchEvent 1 10.0,20.0", last(id));

        mPrefs.edit().putInt("max_step", 1).commit();
        engine.onDestroy();
        // Null means destroyEngine removed this instance.
        assertNull(Native.calls(id));
        mPrefs.edit().putInt("max_step", 0).commit();
        // max_step changed again after onDestroy, and the notification must still be null.
        assertNull(engine.mNotification);
    }

    @Test
    public void frameDrawsLayersAndOverlaysInOrder() {
        MyEngine engine = engine();
        int id = engine.getRenderer().getEngineId();
        // Hands each phase on to the engine, noting how many native calls came before it.
        List<String> phases = new ArrayList<>();
        engine.getRenderer().setListener((TMERenderer.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TMERenderer.Listener.class}, (proxy, method, args) -> {
                    phases.add(method.getName() + " " + Native.calls(id).size());
                    // Delegating to the engine keeps its own drawing, which is why drawImage still
                    // appears below.
                    return method.invoke(engine, args);
                }));
        engine.getRenderer().onSurfaceChanged(null, 1080, 1920);
        engine.getRenderer().onDrawFrame(null);
        // The counts trace one frame: the size is sent before the listener (1), then background,
        // water and scene each add one call between hooks.
        assertEquals(List.of("onSurfaceChanged 1", "onBeforeDraw 1", "onAfterBkgDraw 2", "onBeforeWaterDraw 2",
                "onAfterWaterDraw 3", "onAfterDraw 4"), phases);
        // A 48x48 image at scale 1 on 1080x1920 sits at ((1080-48)/2, (1920-48)/2) = (516, 936),
        // drawn after the scene.
        assertEquals(List.of("onSurfaceChanged 1080x1920", "drawBackground", "drawWater", "drawScene",
                "drawImage 48x48 at 516.0,936.0 x1.0"), Native.calls(id));

        float time = engine.mVarPool.getTime();
        // Moving mStartTime back by 3000 must advance the clock by 0.25 on the next frame, within
        // 0.001.
        engine.mStartTime -= 3000;
        engine.getRenderer().onDrawFrame(null);
        assertEquals(time + 0.25f, engine.mVarPool.getTime(), 0.001f);
    }

    @Test
    public void tappingTheNotificationRecordsTheStep() {
        MyEngine engine = engine();
        // Sets the size the notification centres its bounds on.
        engine.getRenderer().onSurfaceChanged(null, 1080, 1920);
        // (10,10) is outside the 516..564 by 936..984 box, so the notification stays.
        tap(engine, 10, 10);
        assertNotNull(engine.mNotification);
        // The centre lies inside the box, so this tap stores max_step 1.
        tap(engine, 540, 960);
        assertEquals(1, mPrefs.getInt("max_step", 0));
        assertNull(engine.mNotification);
        // A new engine, reading the stored step, must start without a notification too.
        assertNull(engine().mNotification);
    }

    @Test
    public void analyticsTagsChangedSettingsAfterFiveMinutes() {
        MyEngine engine = engine();
        // A new engine tags its settings at once; with empty preferences, every value is a default
        // from getCurrentWallpaperPreferences.
        assertEquals("APPLY_WALLPAPER BACKGROUND=default CLOCK_HANDS=default PARTICLES_ENABLED=false"
                + " RAIN_ENABLED=false WATER_ENABLED=false HPOTTER_ENABLED=false HUE=0", tags().get(0).msg);
        mPrefs.edit().putString("background", "night").putInt("hue", 3).commit();
        idle(4);
        // Four minutes after the change, there is no second tag yet.
        assertEquals(1, tags().size());
        idle(1);
        // At five minutes, the changed settings are tagged.
        assertTrue(tags().get(1).msg.matches("APPLY_WALLPAPER BACKGROUND=night .* HUE=3"));
        mPrefs.edit().putString("unrelated", "x").commit();
        // A key outside the snapshot leaves it equal, so no tag is added.
        idle(5);
        engine.onDestroy();
        // A preview engine must not tag; sPreview is cleared right after creation so later engines
        // are not previews.
        ShadowEngine.sPreview = true;
        engine();
        ShadowEngine.sPreview = false;
        mPrefs.edit().putString("background", "day").commit();
        idle(5);
        // Still 2: neither the destroyed engine nor the preview tagged the background change.
        assertEquals(2, tags().size());
    }
}
