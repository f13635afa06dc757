/*
 * Sets the camera zoom on the UI thread to the given value; the !! throws when mapviewMap is null.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.camera.CameraPosition
import kotlin.math.max
import kotlin.math.min

internal class RMTopoManagerSetMapZoom(private val zoom: Float) : () -> Unit {
    // runs on UI thread
    override operator fun invoke() {
        val mapviewMap = RMMapboxManager.mapviewMap!!
        // The zoom is clamped to 0..maxZoomLevel, so -2 becomes 0 and any value above the maximum
        // becomes maxZoomLevel.
        mapviewMap.setCameraPosition(
                CameraPosition.Builder().zoom(
                        min(
                                max(0.0, zoom.toDouble()),
                                mapviewMap.maxZoomLevel
                        )
                ).build()
        )
    }
}
