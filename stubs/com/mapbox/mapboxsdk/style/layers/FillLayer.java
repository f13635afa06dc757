// Stand-in for Mapbox 6.8.1's FillLayer, compiled over the AAR's class (same name wins): the real one is
// created in the native libmapbox-gl, which can't load here. Its state lives in Layer (Java).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class FillLayer extends Layer {

    public FillLayer(String layerId, String sourceId) {
        initialize(layerId, sourceId);
    }

    public FillLayer withFilter(Expression filter) {
        setFilter(filter);
        return this;
    }

    public FillLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<String> getFillColor() {
        return getProperty("fill-color");
    }
}
