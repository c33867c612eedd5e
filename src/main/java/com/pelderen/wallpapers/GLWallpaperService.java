/*
 * Lets a wallpaper engine draw with OpenGL ES through a GLSurfaceView that is never attached to a
 * window. The view is built in onCreate, and its getHolder returns the engine's surface holder, so
 * the view's surface callbacks are driven by the wallpaper surface. The protected setters forward
 * to that view, so they must run after onCreate, and the EGL options must be set before
 * setRenderer, which starts the GL thread. Visibility changes pause and resume rendering, and
 * onDestroy stops the GL thread.
 */
package com.pelderen.wallpapers;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService {

    public class GLEngine extends Engine {
        // Renders into the wallpaper's surface: the engine calls the callbacks added on its holder.
        class WallpaperGLSurfaceView extends GLSurfaceView {
            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                // The GLSurfaceView constructor registers itself as a callback on getHolder(), so
                // this override is what attaches it to the wallpaper's holder.
                return getSurfaceHolder();
            }

            // Detaching is what stops the GL thread.
            void onDestroy() {
                // Called directly, because no window will ever detach this view.
                super.onDetachedFromWindow();
            }
        }

        private WallpaperGLSurfaceView mGLSurfaceView;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The service serves as the Context, since the engine has none of its own.
            mGLSurfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible)
                mGLSurfaceView.onResume();
            else
                mGLSurfaceView.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // After this call the view must not be used again.
            mGLSurfaceView.onDestroy();
        }

        protected void setEGLContextClientVersion(int version) {
            mGLSurfaceView.setEGLContextClientVersion(version);
        }

        protected void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
            // GLSurfaceView throws if the config chooser is set after setRenderer.
            mGLSurfaceView.setEGLConfigChooser(red, green, blue, alpha, depth, stencil);
        }

        protected void setPreserveEGLContextOnPause(boolean preserve) {
            mGLSurfaceView.setPreserveEGLContextOnPause(preserve);
        }

        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            mGLSurfaceView.setRenderer(renderer);
        }
    }
}
