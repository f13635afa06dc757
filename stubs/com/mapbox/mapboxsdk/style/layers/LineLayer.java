// Stand-in for Mapbox 6.8.1's LineLayer, compiled over the AAR's class (same name wins): the real one is
// created in the native libmapbox-gl, which can't load here. Its state lives in Layer (Java).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        initialize(layerId, sourceId);
    }

    public LineLayer withFilter(Expression filter) {
        setFilter(filter);
        return this;
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<String> getLineColor() {
        return getProperty("line-color");
    }

    public PropertyValue<Float> getLineWidth() {
        return getProperty("line-width");
    }
}
