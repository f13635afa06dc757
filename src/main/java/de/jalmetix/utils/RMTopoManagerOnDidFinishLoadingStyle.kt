package de.jalmetix.utils

internal object RMTopoManagerOnDidFinishLoadingStyle:() -> Unit{
    // runs on UI thread
    override operator fun invoke() {
        val mapviewMap = RMMapboxManager.mapviewMap

        if (mapviewMap != null) {
            // removeLayer returns the removed layer, or null if it was absent, so re-insertion
            // happens only if it existed.
            val layer = mapviewMap.removeLayer(RMTopoManager.LayerNameTrackImages)

            if (layer != null) {
                // re-insert track image layer above its order mark
                mapviewMap.addLayerAbove(layer, RMTopoManager.LayerNameOrderMarkTrackImagesLower)
            }
        }
    }
}
