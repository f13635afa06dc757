// Stand-in for Mapbox 6.8.1's GeoJsonSource, compiled over the AAR's class (same name wins): the real one
// keeps its data in the native libmapbox-gl, which can't load here. Keeps its features (or URL) in Java;
// querySourceFeatures returns the features that pass the filter.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each setGeoJson overload replaces the list that querySourceFeatures filters, and a text is
 * sorted by its type member.
 */
public class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();
    private String url;

    public GeoJsonSource(String id) {
        initialize(id);
    }

    /**
     * The options are ignored here, while the SDK applies them, such as clustering.
     */
    public GeoJsonSource(String id, GeoJsonOptions options) {
        initialize(id);
    }

    public GeoJsonSource(String id, String geoJson) {
        initialize(id);
        setGeoJson(geoJson);
    }

    public GeoJsonSource(String id, URL url) {
        initialize(id);
        setUrl(url);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        initialize(id);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        this(id, features);
    }

    public GeoJsonSource(String id, Feature feature) {
        initialize(id);
        setGeoJson(feature);
    }

    public GeoJsonSource(String id, Feature feature, GeoJsonOptions options) {
        this(id, feature);
    }

    public GeoJsonSource(String id, Geometry geometry) {
        initialize(id);
        setGeoJson(geometry);
    }

    public void setGeoJson(Feature feature) {
        checkThread();
        features = Collections.singletonList(feature);
    }

    public void setGeoJson(Geometry geometry) {
        setGeoJson(Feature.fromGeometry(geometry));
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        checkThread();
        List<Feature> list = featureCollection == null ? null : featureCollection.features();
        features = list == null ? Collections.<Feature>emptyList() : new ArrayList<>(list);
    }

    /** A GeoJSON text: a FeatureCollection, a Feature or a bare geometry. */
    public void setGeoJson(String json) {
        checkThread();
        String type = new com.google.gson.JsonParser().parse(json).getAsJsonObject().get("type").getAsString();
        if ("FeatureCollection".equals(type)) {
            setGeoJson(FeatureCollection.fromJson(json));
        } else if ("Feature".equals(type)) {
            setGeoJson(Feature.fromJson(json));
        } else {
            setGeoJson(FeatureCollection.fromJson("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + json + "}]}"));
        }
    }

    public void setUrl(URL url) {
        setUrl(url.toExternalForm());
    }

    public void setUrl(String url) {
        checkThread();
        // Nothing is fetched from the URL, so the features stay as they were.
        this.url = url;
    }

    public String getUrl() {
        checkThread();
        return url;
    }

    public List<Feature> querySourceFeatures(Expression filter) {
        checkThread();
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            if (FeatureFilter.matches(filter, feature)) {
                result.add(feature);
            }
        }
        return result;
    }
}
