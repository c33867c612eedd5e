/*
 * Keeps a bitmap centred on the surface and draws it through the native engine after the scene.
 * bounds() relies on the size stored by onSurfaceChanged, so both hit tests and drawing need that
 * call first; before it, the image is centred on the origin. A press inside the image shrinks it
 * to the min scale, and a release inside stores max_step 1 in the shared preferences. After
 * setEmpty, touches and drawing do nothing.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.wallpapers.TMERenderer;

import javax.microedition.khronos.opengles.GL10;

// An image centred on the wallpaper; tapping it records the customize step.
public class GLNotification implements TMERenderer.Listener {
    private final TMERenderer mRenderer;
    private Bitmap mImage;
    /**
     * Both scales stay 0 until setScaleMinMax runs, which gives the image zero size.
     */
    private float mScaleMin;
    private float mScaleMax;
    private boolean mPressed;
    private int mWidth;
    private int mHeight;

    public GLNotification(TMERenderer renderer) {
        mRenderer = renderer;
    }

    public void setImage(Context context, int resId) {
        // If the resource cannot be decoded, mImage becomes null, which turns the notification off
        // just as setEmpty does.
        mImage = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public void setScaleMinMax(float min, float max) {
        mScaleMin = min;
        mScaleMax = max;
    }

    public void setEmpty() {
        mImage = null;
    }

    // Drawn centred, at max scale, or at min while pressed.
    private float scale() {
        return mPressed ? mScaleMin : mScaleMax;
    }

    private RectF bounds() {
        // For example, a 48x48 image at scale 1 on a 1080x1920 surface spans 516 to 564 across and
        // 936 to 984 down.
        float width = mImage.getWidth() * scale();
        float height = mImage.getHeight() * scale();
        return new RectF((mWidth - width) / 2, (mHeight - height) / 2, (mWidth + width) / 2, (mHeight + height) / 2);
    }

    public void onTouch(Context context, MotionEvent event) {
        if (mImage == null)
            return;
        // The box uses the current scale, so during a press the smaller box decides whether the
        // release counts.
        boolean inside = bounds().contains(event.getX(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down outside the image clears mPressed, so a tap has to start on the image.
            mPressed = inside;
        } else if (event.getAction() == MotionEvent.ACTION_UP && mPressed) {
            mPressed = false;
            // A release after sliding off does not record the step, but the image still returns to
            // max scale.
            if (inside)
                Utils.getSharedPrefs(context).edit().putInt("max_step", 1).apply();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    // The last phase, so the image shows on top of the scene.
    @Override
    public void onAfterDraw(GL10 gl) {
        if (mImage == null)
            return;
        RectF bounds = bounds();
        // The native call receives the top-left corner and the scale, not the scaled size.
        Native.drawImage(mRenderer.getEngineId(), mImage, bounds.left, bounds.top, scale());
    }
}
