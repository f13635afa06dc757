// Stand-in for Mapbox 6.8.1's Layer, compiled over the AAR's class (same name wins): the real one keeps
// its state in the native libmapbox-gl, which can't load here. Keeps id, source, filter, zoom range and
// every property set on it (by style-spec name) in Java.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.utils.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private String id;
    private String sourceId;
    private String sourceLayer;
    private Expression filter;
    private float minZoom = 0f;
    private float maxZoom = 24f;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected Layer(long nativePtr) {
    }

    public Layer() {
    }

    /** Sets id and source of a new layer (what the native initialize did). */
    void initialize(String layerId, String sourceId) {
        this.id = layerId;
        this.sourceId = sourceId;
    }

    protected void checkThread() {
        ThreadUtils.checkThread("Layer");
    }

    public void setProperties(PropertyValue<?>... properties) {
        checkThread();
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property.value);
        }
    }

    public String getId() {
        checkThread();
        return id;
    }

    public PropertyValue<String> getVisibility() {
        checkThread();
        Object value = properties.get("visibility");
        return new PaintPropertyValue<>("visibility", value instanceof String ? (String) value : Property.VISIBLE);
    }

    public float getMinZoom() {
        checkThread();
        return minZoom;
    }

    public float getMaxZoom() {
        checkThread();
        return maxZoom;
    }

    public void setMinZoom(float zoom) {
        checkThread();
        minZoom = zoom;
    }

    public void setMaxZoom(float zoom) {
        checkThread();
        maxZoom = zoom;
    }

    public long getNativePtr() {
        return 0;
    }

    /** The id of the source the layer draws ({@code null} for layers without one). */
    public String getSourceId() {
        checkThread();
        return sourceId;
    }

    /** The layer's filter, or {@code null}. */
    public Expression getFilter() {
        checkThread();
        return filter;
    }

    /** Filter and source layer: set on the line, fill, symbol and circle layers (their withFilter returns their own type). */
    public void setFilter(Expression filter) {
        checkThread();
        this.filter = filter;
    }

    public void setSourceLayer(String sourceLayer) {
        checkThread();
        this.sourceLayer = sourceLayer;
    }

    public String getSourceLayer() {
        checkThread();
        return sourceLayer;
    }

    @SuppressWarnings("unchecked")
    <T> PropertyValue<T> getProperty(String name) {
        checkThread();
        return new PropertyValue<>(name, (T) properties.get(name));
    }
}
