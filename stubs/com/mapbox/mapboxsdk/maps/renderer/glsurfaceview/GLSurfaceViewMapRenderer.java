// Stand-in for Mapbox 6.8.1's GLSurfaceViewMapRenderer, compiled over the AAR's class (same name wins):
// the real one starts a GL thread on the GLSurfaceView, which can't run here. The surface counts as
// created once the view is attached to a window (and as changed when it is laid out); queued events
// run on the main thread.
package com.mapbox.mapboxsdk.maps.renderer.glsurfaceview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.mapbox.mapboxsdk.maps.renderer.MapRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceViewMapRenderer extends MapRenderer implements GLSurfaceView.Renderer {
    private final GLSurfaceView glSurfaceView;

    public GLSurfaceViewMapRenderer(Context context, GLSurfaceView glSurfaceView, String localIdeographFontFamily) {
        super(context, localIdeographFontFamily);
        this.glSurfaceView = glSurfaceView;
        glSurfaceView.post(new Runnable() {
            @Override
            public void run() {
                GLSurfaceViewMapRenderer.this.onSurfaceCreated(null, null);
            }
        });
        glSurfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    GLSurfaceViewMapRenderer.this.onSurfaceChanged(null, right - left, bottom - top);
                }
            }
        });
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
    }

    @Override
    public void requestRender() {
    }

    @Override
    public void queueEvent(Runnable runnable) {
        glSurfaceView.post(runnable);
    }
}
