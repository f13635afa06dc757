/*
 * Makes both the normal and the dynamic map layer of one track visible, finding each by its base
 * name plus the track id. When no map is available or a layer is missing, that step is skipped.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

internal class RMTopoManagerShowTrackLambda(private val trackId: Int) : () -> Unit {

    override fun invoke() {

        val map = RMMapboxManager.mapviewMap
        if (map != null) {

            // make normal track visible
            var l = map.getLayer(RMTopoManager.LayerBaseNameTrack + trackId.toString())
            if (l != null)
                l.setProperties(PropertyFactory.visibility(Property.VISIBLE))

            // make dynamic track visible too
            l = map.getLayer(RMTopoManager.LayerBaseNameDynTrack + trackId.toString())
            if (l != null) {
                l.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            }
        }
    }
}
