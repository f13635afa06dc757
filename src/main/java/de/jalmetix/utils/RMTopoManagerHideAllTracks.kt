/*
 * Hides every track line by setting visibility to none on each layer whose id starts with the
 * static or dynamic track base name. Layers and sources stay on the map and are only hidden.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

@Suppress("EXPERIMENTAL_OVERRIDE")
internal object RMTopoManagerHideAllTracks : () -> Unit
{
    override operator fun invoke()
    {
        RMMapboxManager.mapviewMap?.let {
            // iterate over list to determine each track
            for(layer in it.layers) {
                if(layer.id.startsWith(RMTopoManager.LayerBaseNameTrack) ||
                        layer.id.startsWith(RMTopoManager.LayerBaseNameDynTrack)) {
                    layer.setProperties(PropertyFactory.visibility(Property.NONE))
                }
            }
        }
    }
}
