package de.jalmetix.interfaces;

import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.cocoahero.android.geojson.Feature;

import java.io.File;

/*
 * A interface definition for calling back after object store traversal
 */
public interface IFeatureTraversalCallback {
    public RectF expandLatLonRect(RectF latLonRect, float factor);

    public RectF addFeatureForRegion(Feature feature, String id);

    /**
     * The file passed in at the end of traversal is annotated non-null.
     */
    public void traversalDone(@NonNull File sqliteFile);
}
