/*
 * Replaces the shape highlight on the UI thread. The old layer is removed before the source it
 * reads, then the new source is added before its layer. The !! throws when mapviewMap is null.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

internal class RMTopoManagerHighlightShape(private val source: GeoJsonSource, private val layer: LineLayer) : () -> Unit {
    // runs on UI thread
    override fun invoke() {
        val mapviewMap = RMMapboxManager.mapviewMap!!

        mapviewMap.removeLayer(RMTopoManager.SHAPE_HIGHLIGHT_LAYER_ID)

        mapviewMap.removeSourceNoThrow(RMTopoManager.SHAPE_HIGHLIGHT_SOURCE_ID)
        mapviewMap.addSource(source)

        mapviewMap.addLayer(layer)
    }
}
