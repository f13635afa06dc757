// Stand-in for Mapbox 6.8.1's MapRenderer, compiled over the AAR's class (same name wins): the real one
// renders through the native libmapbox-gl, which can't load here. No GL drawing is done; the frame
// callbacks are kept so that the surface life cycle still reaches the map.
package com.mapbox.mapboxsdk.maps.renderer;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class MapRenderer implements MapRendererScheduler {
    private MapboxMap.OnFpsChangedListener onFpsChangedListener;

    public MapRenderer(Context context, String localIdeographFontFamily) {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void setOnFpsChangedListener(MapboxMap.OnFpsChangedListener listener) {
        onFpsChangedListener = listener;
    }

    protected void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    protected void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    protected void onDrawFrame(GL10 gl) {
    }

    void queueEvent(MapRendererRunnable runnable) {
        queueEvent((Runnable) runnable);
    }
}
