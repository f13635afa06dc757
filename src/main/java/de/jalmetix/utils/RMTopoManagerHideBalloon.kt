package de.jalmetix.utils

import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

@Suppress("EXPERIMENTAL_OVERRIDE")
internal object RMTopoManagerHideBalloon : () -> Unit
{
    override operator fun invoke()
    {
        // No-op when the map or the balloon layer is absent. The layer stays added and is only
        // made invisible.
        RMMapboxManager.mapviewMap?.let {
            // set property directly on layer. first try to get layer from name
            it.getLayer(RMTopoManager.LayerNameClickBalloon)?.setProperties(
                    PropertyFactory.visibility(Property.NONE))
        }
    }
}
