/*
 * Marks every feature of one track as selected or not, on the UI thread, for both the static and
 * the dynamic source named base name plus track id. Features are read back with
 * querySourceFeatures, given the boolean property and written again as a new collection. The safe
 * cast skips a missing source or one that is not a GeoJsonSource.
 */
package de.jalmetix.utils

import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

internal class RMTopoManagerSelectTrack(private val trackId: Int, private val select: Boolean) : () -> Unit {
    // runs on UI thread
    override fun invoke() {
        val mapviewMap = RMMapboxManager.mapviewMap

        if (mapviewMap != null) {
            // apply to static and dynamic track sources
            for (strSource in listOf(RMTopoManager.SourceBaseNameTrack, RMTopoManager.SourceBaseNameDynTrack)) {
                val sourceId = strSource + trackId.toString()

                val source = mapviewMap.getSource(sourceId) as? GeoJsonSource

                if (source != null) {
                    // get all features
                    val features = source.querySourceFeatures(null)

                    // iterate over features and apply
                    for (feature in features) {
                        feature.addBooleanProperty(RMTopoManager.PropertySelected, select)
                    }
                    source.setGeoJson(FeatureCollection.fromFeatures(features))
                }
            }
        }
    }
}
