/*
 * Drives one native engine instance, identified by its id, from GLSurfaceView's renderer callbacks
 * on the GL thread. Each frame draws the native background, water and scene in that order, with
 * Listener hooks between them, so an overlay can draw below or above any layer. The surface size
 * goes to the native side first and then to the listener. setListener and release can swap the
 * listener from another thread, which is why the field is volatile.
 */
package com.pelderen.wallpapers;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TMERenderer implements GLSurfaceView.Renderer {
    // Called at each phase of a frame, so overlays can draw between the native layers.
    public interface Listener {
        default void onSurfaceChanged(GL10 gl, int width, int height) {}
        default void onBeforeDraw(GL10 gl) {}
        default void onAfterBkgDraw(GL10 gl) {}
        default void onBeforeWaterDraw(GL10 gl) {}
        default void onAfterWaterDraw(GL10 gl) {}
        default void onAfterDraw(GL10 gl) {}
    }

    // Stands for the listener while none is set.
    private static final Listener NO_LISTENER = new Listener() {
    };

    private final int mEngineId;
    private volatile Listener mListener = NO_LISTENER;

    public TMERenderer(int engineId) {
        mEngineId = engineId;
    }

    public int getEngineId() {
        return mEngineId;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void release() {
        // Only the listener is dropped; the native instance is not freed here.
        mListener = NO_LISTENER;
    }

    public void onTouchEvent(MotionEvent event) {
        // The raw action is passed, so for multi-touch events it still carries the pointer index
        // bits.
        Native.onTouchEvent(mEngineId, event.getAction(), event.getX(), event.getY());
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Native.onSurfaceChanged(mEngineId, width, height);
        mListener.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Read once: the engine may release the renderer while the GL thread draws.
        Listener listener = mListener;
        listener.onBeforeDraw(gl);
        Native.drawBackground(mEngineId);
        listener.onAfterBkgDraw(gl);
        // onAfterBkgDraw and onBeforeWaterDraw run one after the other, with no native draw
        // between them.
        listener.onBeforeWaterDraw(gl);
        Native.drawWater(mEngineId);
        listener.onAfterWaterDraw(gl);
        Native.drawScene(mEngineId);
        listener.onAfterDraw(gl);
    }
}
