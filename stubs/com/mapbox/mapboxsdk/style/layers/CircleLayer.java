// Stand-in for Mapbox 6.8.1's CircleLayer, compiled over the AAR's class (same name wins): the real one is
// created in the native libmapbox-gl, which can't load here. Its state lives in Layer (Java).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class CircleLayer extends Layer {

    public CircleLayer(String layerId, String sourceId) {
        initialize(layerId, sourceId);
    }

    public CircleLayer withFilter(Expression filter) {
        setFilter(filter);
        return this;
    }

    public CircleLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
