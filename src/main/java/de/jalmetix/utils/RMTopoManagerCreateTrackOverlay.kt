/*
 * Draws one track as a line in the given color, first removing any layer and source left from an
 * earlier draw of the same track id. It runs only when invoked and a map is present. The layer is
 * placed below one of the order marks so that it stacks correctly with the other overlays.
 */
package de.jalmetix.utils

import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

@Suppress("EXPERIMENTAL_OVERRIDE")
internal class RMTopoManagerCreateTrackOverlay(private val trackId: Int, private val featureCollection: FeatureCollection,
        private val color: Int) : () -> Unit
{
    override operator fun invoke()
    {
        RMMapboxManager.mapviewMap?.let {
            // clean up old displayed track
            val sourceName = RMTopoManager.SourceBaseNameTrack + trackId.toString()
            // Each name is a base name plus the track id, the same scheme RMTopoManagerHideTrack
            // uses to find this layer.
            val layerName = RMTopoManager.LayerBaseNameTrack + trackId.toString()
            // The layer is removed before its source so that the source is no longer used by it.
            it.removeLayer(layerName)
            it.removeSourceNoThrow(sourceName)
            it.addSource(GeoJsonSource(sourceName, featureCollection))
            val lineLayer = LineLayer(layerName, sourceName)
                    .withProperties(PropertyFactory.lineColor(color),
                            // same thickness for every zoom
                            PropertyFactory.lineWidth(CommonUtils.convertDpToPixel(1.5f)))
            // currently recording track goes below the tracking mark, others below the tracks mark
            it.addLayerBelowNoThrow(lineLayer, if(trackId == RMTopoManager.trackManagerAPI.getCurrentlyRecordingTrack())
                    RMTopoManager.LayerNameOrderMarkTrackingUpper else RMTopoManager.LayerNameOrderMarkTracksUpper)
        }
    }
}
