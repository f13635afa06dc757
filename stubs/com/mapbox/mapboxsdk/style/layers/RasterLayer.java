// Stand-in for Mapbox 6.8.1's RasterLayer, compiled over the AAR's class (same name wins): the real one is
// created in the native libmapbox-gl, which can't load here. Its state lives in Layer (Java).
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {

    public RasterLayer(String layerId, String sourceId) {
        initialize(layerId, sourceId);
    }

    public RasterLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<Float> getRasterOpacity() {
        return getProperty("raster-opacity");
    }
}
