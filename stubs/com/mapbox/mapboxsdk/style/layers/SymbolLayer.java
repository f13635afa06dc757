// Stand-in for Mapbox 6.8.1's SymbolLayer, compiled over the AAR's class (same name wins): the real one is
// created in the native libmapbox-gl, which can't load here. Its state lives in Layer (Java).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        initialize(layerId, sourceId);
    }

    public SymbolLayer withFilter(Expression filter) {
        setFilter(filter);
        return this;
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    public PropertyValue<String> getIconImage() {
        return getProperty("icon-image");
    }

    public PropertyValue<Float> getIconSize() {
        return getProperty("icon-size");
    }

    public PropertyValue<Boolean> getIconAllowOverlap() {
        return getProperty("icon-allow-overlap");
    }

    public PropertyValue<Float> getTextSize() {
        return getProperty("text-size");
    }
}
