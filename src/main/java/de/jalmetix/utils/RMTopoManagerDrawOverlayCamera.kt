/*
 * Animates the map camera to the given position over 1000 ms when invoked. It expects a map to be
 * present and passes no completion callback.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory

@Suppress("EXPERIMENTAL_OVERRIDE")
internal class RMTopoManagerDrawOverlayCamera(private val cameraPosition: CameraPosition) : () -> Unit
{
    override operator fun invoke()
    {
        // move camera to the given position - animate 1 second
        RMMapboxManager.mapviewMap!!.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null)
    }
}
