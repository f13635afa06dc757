/*
 * Sets the overview zoom on the UI thread once the map reports a visible region.
 */
package de.jalmetix.utils

import android.os.Handler
import com.mapbox.mapboxsdk.camera.CameraPosition

internal class RMTopoManagerSetCameraToOverview(private val manager: RMTopoManager): () -> Unit{
    // runs on UI thread
    override operator fun invoke() {
            val mapviewMap = RMMapboxManager.mapviewMap!!
            val mapboxProjection = mapviewMap.projection

            // Null bounds mean the map has no visible region yet, so a retry wrapping this action
            // is posted 500 ms later on the current thread's looper.
            if (mapboxProjection.visibleRegion.latLngBounds == null) {
                Handler().postDelayed(RMTopoManagerSetCameraToOverviewRetry(this), 500)
            } else {
                // Only the zoom is set after this, with the manager's region-selection minimum
                // applied first.
                RMMapboxManager.mapviewMap!!.setMinZoomPreference(manager.regionSelectionMinZoom)

                val cameraPosition = CameraPosition.Builder()
                        .zoom(RMMapboxManager.initialZoom)
                        .build()

                RMMapboxManager.mapviewMap!!.setCameraPosition(cameraPosition)
            }
    }
}
