/*
 * Redraws annotation outlines by dropping any layer and source already under the given ids, then
 * adding the supplied source with a line layer on top of all layers. Unlike the track overlays, it
 * ignores the order marks, and it expects a map to be present.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

@Suppress("EXPERIMENTAL_OVERRIDE")
internal class RMTopoManagerDrawOverlayAnnotations(private val layerID: String, private val sourceID: String,
        private val geoJsonSource: GeoJsonSource) : () -> Unit
{
    override operator fun invoke()
    {
        val mapboxMap = RMMapboxManager.mapviewMap!!
        // delete layer if it exists already
        if (mapboxMap.getLayer(layerID) != null)
        {
            mapboxMap.removeLayer(layerID)
        }
        // delete source if it exists already to redraw everything
        if (mapboxMap.getSource(sourceID) != null)
        {
            mapboxMap.removeSourceNoThrow(sourceID)
        }
        mapboxMap.addSource(geoJsonSource)
        val newRegionLayer = LineLayer(layerID, sourceID)
                .withProperties(PropertyFactory.lineColor(Expression.get(RMTopoManager.PropertyLineColor)),
                        PropertyFactory.lineWidth(CommonUtils.convertDpToPixel(1.5f)))
        mapboxMap.addLayer(newRegionLayer)
    }
}
