// Stand-in for Mapbox 6.8.1's RasterSource, compiled over the AAR's class (same name wins): the real one
// is created in the native libmapbox-gl, which can't load here. Keeps its URL or tile set in Java.
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {
    private String url;
    private TileSet tileSet;
    private int tileSize = 512;

    public RasterSource(String id, String url) {
        initialize(id);
        this.url = url;
    }

    public RasterSource(String id, String url, int tileSize) {
        this(id, url);
        this.tileSize = tileSize;
    }

    public RasterSource(String id, TileSet tileSet) {
        initialize(id);
        this.tileSet = tileSet;
    }

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        this(id, tileSet);
        this.tileSize = tileSize;
    }

    public String getUrl() {
        checkThread();
        return url;
    }
}
