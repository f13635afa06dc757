package de.jalmetix.utils

import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

@Suppress("EXPERIMENTAL_OVERRIDE")
internal class RMTopoManagerHideTrack(private val trackId: Int) : () -> Unit
{
    override operator fun invoke()
    {
        // Missing layers are skipped, so an unknown or already removed trackId changes nothing.
        // Sources are left in place.
        RMMapboxManager.mapviewMap?.let {
            // set property directly on layer. first try to get layer from name
            it.getLayer(RMTopoManager.LayerBaseNameTrack + trackId.toString())?.setProperties(
                    PropertyFactory.visibility(Property.NONE))
            // do same for the dynamic track layer
            it.getLayer(RMTopoManager.LayerBaseNameDynTrack + trackId.toString())?.setProperties(
                    PropertyFactory.visibility(Property.NONE))
        }
    }
}
