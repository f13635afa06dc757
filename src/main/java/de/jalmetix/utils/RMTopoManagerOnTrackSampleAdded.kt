/*
 * Pushes the whole current feature collection of one track into its dynamic GeoJSON source on the
 * UI thread. Source and layer ids are a base name plus the track id, e.g. track 7 uses
 * SourceBaseNameDynTrack + "7". The first sample creates the source and a 1.5 dp line layer in the
 * track's colour. Later samples only replace the data.
 */
package de.jalmetix.utils

import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

internal class RMTopoManagerOnTrackSampleAdded(private val featureCollection: FeatureCollection, private val manager: RMTopoManager, private val trackId: Int, private val sampleLon: Float, private val sampleLat: Float) : () -> Unit {
    // runs on UI thread
    override fun invoke() {
        val mapviewMap = RMMapboxManager.mapviewMap

        if (mapviewMap != null) {
            val strTrackSourceId = RMTopoManager.SourceBaseNameDynTrack + trackId.toString()

            val value = mapviewMap.getSource(strTrackSourceId)
            if (value != null) {
                (value as GeoJsonSource).setGeoJson(featureCollection)
            } else {
                mapviewMap.addSource(GeoJsonSource(strTrackSourceId, featureCollection))

                val strTrackLayerId = RMTopoManager.LayerBaseNameDynTrack + trackId.toString()

                val color = manager.getColorForTrackId(trackId)
                val trackLayer = LineLayer(strTrackLayerId, strTrackSourceId).withProperties(
                        PropertyFactory.lineColor(color),
                        PropertyFactory.lineWidth(CommonUtils.convertDpToPixel(1.5f))
                )

                // The recording track goes below the tracking order mark and every other track
                // below the tracks order mark, which fixes where it is drawn among the other
                // layers.
                val upperLayerId = if (trackId == RMTopoManager.trackManagerAPI.currentlyRecordingTrack) RMTopoManager.LayerNameOrderMarkTrackingUpper else RMTopoManager.LayerNameOrderMarkTracksUpper

                mapviewMap.addLayerBelowNoThrow(trackLayer, upperLayerId)
            }
        }
    }
}
