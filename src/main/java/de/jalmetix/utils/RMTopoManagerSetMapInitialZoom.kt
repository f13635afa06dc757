/*
 * Sets the starting zoom from a distance in metres as log2(4e7 / dist), clamped to
 * 0..maxZoomLevel. For example, dist 10000 gives log2(4000) ≈ 11.97. A dist above 4e7 gives 0, and
 * dist 0 gives infinity, which clamps to maxZoomLevel.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.camera.CameraPosition
import kotlin.math.log
import kotlin.math.max
import kotlin.math.min

internal class RMTopoManagerSetMapInitialZoom(private val dist: Float) : () -> Unit {
    // runs on UI thread
    override fun invoke() {
        val mapviewMap = RMMapboxManager.mapviewMap!!

        // earth circumference is roughly 40000 km
        mapviewMap.setCameraPosition(
                CameraPosition.Builder().zoom(
                        min(
                                max(0.0, log(4.0E7 / dist, 2.0)),
                                mapviewMap.maxZoomLevel
                        )
                ).build()
        )
    }
}
