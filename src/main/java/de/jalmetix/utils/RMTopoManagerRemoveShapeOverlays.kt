/*
 * Removes the given polyline annotation from the map on the UI thread; the !! throws if mapviewMap
 * is null.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.annotations.Polyline

internal class RMTopoManagerRemoveShapeOverlays(private val polyline: Polyline): () -> Unit {
    // runs on UI thread
    override operator fun invoke() {
        val mapviewMap = RMMapboxManager.mapviewMap!!

        mapviewMap.removeAnnotation(polyline)
    }
}
