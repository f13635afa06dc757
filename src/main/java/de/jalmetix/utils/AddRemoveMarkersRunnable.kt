package de.jalmetix.utils

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions
import com.mapbox.mapboxsdk.annotations.Marker

/**
 * Takes the given markers off the map and puts the new ones on it. The markers added are appended
 * to addedMarkers, so the caller can remove them again later.
 */
class AddRemoveMarkersRunnable(private val markersToRemove: List<Marker>,
                               private val markersToAdd: List<BaseMarkerViewOptions<*, *>>,
                               private val addedMarkers: MutableList<Marker>) : Runnable {
    // runs on UI thread
    override fun run() {
        val mapviewMap = RMMapboxManager.mapviewMap ?: return

        for (marker in markersToRemove) {
            mapviewMap.removeMarker(marker)
        }
        for (options in markersToAdd) {
            addedMarkers.add(mapviewMap.addMarker(options))
        }
    }
}
