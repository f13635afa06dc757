/*
 * Sets the map's minimum zoom preference to the given integer, as a Double; the !! throws if
 * mapviewMap is null.
 */
package de.jalmetix.utils

internal class RMTopoManagerSetMapMinZoomLevel(private val zoom: Int): () -> Unit {
    // runs on UI thread
    override operator fun invoke() {
        val mapviewMap = RMMapboxManager.mapviewMap!!
        mapviewMap.setMinZoomPreference(zoom.toDouble())
    }
}
