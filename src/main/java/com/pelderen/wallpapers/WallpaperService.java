/*
 * Runs a live wallpaper service that keeps one clock source pushing the current time into native
 * code and creates a separate GL engine for each wallpaper instance. Each engine sets up an OpenGL
 * ES 2 context and a renderer, then forwards touch, scroll offset and visibility events to native
 * code under the engine id the renderer reports. The renderer calls back into the engine at fixed
 * points in its draw pass, and the engine relays those calls to an optional notification overlay
 * and an optional dashboard overlay. Every shared-preference change re-evaluates the customize
 * notification and, outside preview, reschedules a delayed analytics tag.
 */
package com.pelderen.wallpapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pelderen.livewallpaper.ConfigUtils;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.GLDashboard;
import com.pelderen.livewallpaper.tb_wallpaper.GLNotification;
import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.utils.VarPool.VarPool;
import com.pelderen.livewallpaper.widgets.TheTick;
import com.pelderen.livewallpaper.widgets.TheTickCallback;

import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class WallpaperService extends GLWallpaperService {
    /*
     * Once the "max_step" preference reaches this value, the customize
     * notification is no longer shown.
     */
    private static final int STEP_NOTIFICATION = 1;
    /**
     * Lives as long as the service: created in onCreate, torn down in onDestroy, and shared by
     * every engine.
     */
    private  TheTick theTick;
    /**
     * Sets one process-wide native time and carries no engine id, so all engines see the same
     * clock.
     */
    private TheTickCallback mTheTickCallback = new TheTickCallback() {
		public void onTick(int hr, int min, int sec) {
			Native.setCurrentTime(hr, min, sec);
		}
	};

    /**
     * One instance per wallpaper surface, including previews. It is also the renderer's listener,
     * so the draw-phase hooks below run from the renderer.
     */
    public class MyEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener, TMERenderer.Listener {
        /**
         * Stays -1 until onCreate reads the renderer's engine id. Every Native call from this
         * engine passes it.
         */
        int id = -1;
        TMERenderer renderer = null;
        public TMERenderer getRenderer() {
            return renderer;
        }
        protected VarPool mVarPool;
        protected GLNotification mNotification;
        protected GLDashboard mDashboard;
        /**
         * Wall-clock milliseconds at engine creation. onBeforeDraw measures elapsed seconds from
         * here.
         */
        protected long mStartTime;
        /**
         * Seconds since mStartTime at the previous frame, used to derive the frame delta.
         */
        protected float mLastTime;
        
        /**
         * Left null in preview, so preference changes in a preview schedule no analytics work.
         */
        private Handler mHandler;
        private Runnable mSetAnalyticsTagRunnable;
        /**
         * Last preferences sent to analytics. It lets setAnalyticsTags skip tagging an unchanged
         * set.
         */
        private Utils.WallpaperPreferences mCurrentPreferences;

        /**
         * The default of 0 keeps the notification on until "max_step" reaches 1. While below the
         * threshold an existing notification is kept, not rebuilt. Past it, the overlay is emptied
         * and dropped.
         */
        protected void updateNotification(SharedPreferences sharedPreferences) {
                    int max_step = sharedPreferences.getInt("max_step", 0);
                    if (max_step >= STEP_NOTIFICATION) {
                        if (mNotification != null) {
                            mNotification.setEmpty();
                            mNotification = null;
                        }
                    } else if (mNotification == null) {
                        mNotification = new GLNotification(renderer);
                        mNotification.setImage(getBaseContext(), R.drawable.notif_customize);
                        // Scales by screen density. For example, density 2.0 gives a scale range
                        // of 1.5 to 2.0.
                        float scale = getBaseContext().getResources().getDisplayMetrics().density;
                        mNotification.setScaleMinMax(0.75f* scale, 1.0f * scale);
                    }
        }
        @Override
        public void onDestroy() {
        	// Unregisters before the renderer is released, so later preference changes no longer
        	// reach updateNotification, which builds overlays on the renderer.
        	SharedPreferences sharedPreferences = Utils.getSharedPrefs(getApplicationContext());
        	sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            // Drops any pending delayed analytics tag so it cannot run after the engine is gone.
            if (mHandler != null)
                mHandler.removeCallbacks(mSetAnalyticsTagRunnable);
            Utils.destroyRenderer(renderer);
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }

            setTouchEventsEnabled(false);
            super.onDestroy();
        }
        @Override
        public void onTouchEvent(MotionEvent event) {
        	super.onTouchEvent(event);
            // Each touch goes to the renderer first, then to the notification if it is shown.
            renderer.onTouchEvent(event);
            if (mNotification != null)
                mNotification.onTouch(getBaseContext(), event);
        }
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            mVarPool = new VarPool(getBaseContext());
            mStartTime = System.currentTimeMillis();
            mLastTime = 0;
            // Requests OpenGL ES 2 and an 8-bit RGBA surface with no depth or stencil buffer.
            // These must be set before setRenderer.
            setEGLContextClientVersion(2);
            setEGLConfigChooser(8, 8, 8, 8, 0, 0);
            setPreserveEGLContextOnPause(true);

            // The renderer is created first because its engine id and its use in setRenderer both
            // depend on it.
            renderer = Utils.createRenderer(getBaseContext(), this);
            id = renderer.getEngineId();

            setRenderer(renderer);
            setTouchEventsEnabled(true);
            
            // Set Analytics tag and subscribe to interested/affecting preference changes
            if (!isPreview()) {
                mHandler = new Handler();
                mSetAnalyticsTagRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setAnalyticsTags();
                    }
                };
                // Tags once at creation, so the current settings are recorded even if no
                // preference ever changes.
                setAnalyticsTags();
            }
            SharedPreferences sharedPreferences = Utils.getSharedPrefs(getApplicationContext());
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            // Applies the stored "max_step" now, since the listener only fires on later changes.
            updateNotification(sharedPreferences);
            renderer.setListener(this);
            // Without this, onOffsetsChanged would not be called during home-screen scrolling.
            setOffsetNotificationsEnabled(true);
        }
        
        @Override
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
        	super.onDesiredSizeChanged(desiredWidth, desiredHeight);

        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
        	float xOffsetStep, float yOffsetStep, int xPixelOffset,
        	int yPixelOffset) {
        	super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

        	boolean horizontalScrollDisabled = false;
        	float horizontalOffset = xOffset;

        	/*
        	 * A (near) zero xOffsetStep means the launcher does not scroll the
        	 * wallpaper horizontally; keep it centred in that case.
        	 */
        	if (xOffsetStep <= 0.0001) {
        		horizontalScrollDisabled = true;
       		}
        	if (horizontalScrollDisabled) {
        		horizontalOffset = 0.5f;
        	}

        	Native.onOffsetsChanged(id, horizontalOffset, horizontalScrollDisabled);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Native code learns which engine is visible through its id.
            Native.onVisibilityChanged(id, visible);
        }
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Passes the new surface size to each overlay that exists.
            if (mNotification != null)
                mNotification.onSurfaceChanged(gl, width, height);
            if (mDashboard != null)
                mDashboard.onSurfaceChanged(gl, width, height);
        }
        @Override
        public void onBeforeDraw(GL10 gl) {
            long currentTime = System.currentTimeMillis();
            // Seconds since the engine was created, as a float.
            float time = (currentTime - mStartTime) / 1000.0f;
            float dt = time - mLastTime;

            // Caps large gaps. For example, after a 3-second pause between frames, dt becomes 0.25
            // instead of 3.0, so animated values don't jump.
            if (dt > 0.25f) {
                dt = 0.25f;
            }
            mLastTime = time;
            // VarPool advances once per frame by the capped delta, before the overlays draw.
            mVarPool.update(dt);

            // In this hook and in each hook below, the notification is handled before the
            // dashboard, and an overlay that is null is skipped.
            if (mNotification != null)
                mNotification.onBeforeDraw(gl);
            if (mDashboard != null)
                mDashboard.onBeforeDraw(gl);
        }
        @Override
        public void onAfterDraw(GL10 gl) {
            if (mNotification != null)
                mNotification.onAfterDraw(gl);
            if (mDashboard != null)
                mDashboard.onAfterDraw(gl);
        }
        @Override
        public void onAfterBkgDraw(GL10 gl) {
            if (mNotification != null)
                mNotification.onAfterBkgDraw(gl);
            if (mDashboard != null)
                mDashboard.onAfterBkgDraw(gl);
        }
        @Override
        public void onBeforeWaterDraw(GL10 gl) {
            if (mNotification != null)
                mNotification.onBeforeWaterDraw(gl);
            if (mDashboard != null)
                mDashboard.onBeforeWaterDraw(gl);
        }
        @Override
        public void onAfterWaterDraw(GL10 gl) {
            if (mNotification != null)
                mNotification.onAfterWaterDraw(gl);
            if (mDashboard != null)
                mDashboard.onAfterWaterDraw(gl);
        }
        /**
         * The first call always tags because mCurrentPreferences starts null. Later calls tag only
         * when the freshly read preferences differ.
         */
        private void setAnalyticsTags() {
            Context context = getApplicationContext();
            SharedPreferences sharedPreferences = Utils.getSharedPrefs(context);
            Utils.WallpaperPreferences newWallpaperPreferences =
                    Utils.getCurrentWallpaperPreferences(sharedPreferences, context);
        	if (mCurrentPreferences == null || !mCurrentPreferences.equals(newWallpaperPreferences)) {
        		mCurrentPreferences = newWallpaperPreferences;
				Analytics.tagEvent(Analytics.Event.APPLY_WALLPAPER,
						new Analytics.ParamValue(Analytics.Param.BACKGROUND, mCurrentPreferences.backgroundName),
						new Analytics.ParamValue(Analytics.Param.CLOCK_HANDS, mCurrentPreferences.clockHandsName),
						new Analytics.ParamValue(Analytics.Param.PARTICLES_ENABLED, Boolean.toString(mCurrentPreferences.particlesEnabled)),
						new Analytics.ParamValue(Analytics.Param.RAIN_ENABLED, Boolean.toString(mCurrentPreferences.rainEnabled)),
						new Analytics.ParamValue(Analytics.Param.WATER_ENABLED, Boolean.toString(mCurrentPreferences.waterEnabled)),
						new Analytics.ParamValue(Analytics.Param.HPOTTER_ENABLED, Boolean.toString(mCurrentPreferences.HPotterEnabled)),
						new Analytics.ParamValue(Analytics.Param.HUE, Integer.toString(mCurrentPreferences.huePreset)));
        	}
        }
        
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Every change restarts the five-minute wait. For example, edits at minutes 0 and 3
            // produce one tag at minute 8.
            if (mHandler != null) {
                // Batch many preference change events: tag the analytics event once changes have settled for five minutes
                mHandler.removeCallbacks(mSetAnalyticsTagRunnable);
                mHandler.postDelayed(mSetAnalyticsTagRunnable, TimeUnit.MINUTES.toMillis(5));
            }
            // Runs on every change, whatever the key, because only "max_step" is read inside.
            updateNotification(sharedPreferences);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "====== WallpaperService <init> ======");
        // Runs before any engine exists, so engines see configuration already in place.
        ConfigUtils.initializeOnce(getApplicationContext());
        theTick = new TheTick(getApplicationContext(),mTheTickCallback);
    }

    @Override
    public android.service.wallpaper.WallpaperService.Engine onCreateEngine() {
        // Each call yields an independent engine with its own renderer and id.
        return new MyEngine();
    }
    @Override
    public void onDestroy() {
        // Stops the shared clock that feeds Native.setCurrentTime.
        theTick.teardown(getApplicationContext());
        super.onDestroy();
    }
    private static final String TAG = WallpaperService.class.getSimpleName();
}
