// Stand-in for Mapbox 6.8.1's Source, compiled over the AAR's class (same name wins): the real one keeps
// its state in the native libmapbox-gl, which can't load here. Keeps the id in Java.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.mapboxsdk.utils.ThreadUtils;

public abstract class Source {
    private String id;

    protected Source(long nativePtr) {
    }

    public Source() {
    }

    /** Sets the id of a new source (what the native initialize did). */
    void initialize(String id) {
        this.id = id;
    }

    protected void checkThread() {
        ThreadUtils.checkThread("Source");
    }

    public String getId() {
        checkThread();
        return id;
    }

    public String getAttribution() {
        checkThread();
        return null;
    }

    public long getNativePtr() {
        return 0;
    }
}
