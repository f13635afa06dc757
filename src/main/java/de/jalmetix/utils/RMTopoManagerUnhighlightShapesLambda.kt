/*
 * Removes the highlight layer and its source from the map, and throws when no map is set.
 */
package de.jalmetix.utils

internal object RMTopoManagerUnhighlightShapesLambda : () -> Unit {

    override fun invoke() {

        val map = RMMapboxManager.mapviewMap!!
        map.removeLayer(RMTopoManager.SHAPE_HIGHLIGHT_LAYER_ID)
        map.removeSourceNoThrow(RMTopoManager.SHAPE_HIGHLIGHT_SOURCE_ID)
    }
}
