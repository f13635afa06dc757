package de.jalmetix.utils

import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

@Suppress("EXPERIMENTAL_OVERRIDE")
internal object RMTopoManagerAddOrderLayers : () -> Unit
{
    override operator fun invoke()
    {
        // These dummy layers draw nothing because their source holds no data. Each Lower/Upper
        // pair only marks a slot, so real layers can be inserted between the two by name.
        RMMapboxManager.mapviewMap?.let {
            // only execute code once, when no source for this purpose exists
            if(it.getSource(RMTopoManager.SourceNameDummySource) == null) {
                // add dummy layers for easier order control
                it.addSource(GeoJsonSource(RMTopoManager.SourceNameDummySource))

                // Anchoring below this layer puts the whole marker stack beneath it. Every
                // following mark is chained to this first one.
                val frontCornerLayer = it.getLayer("mapbox-location-shadow")
                if(frontCornerLayer != null)
                {
                    // add to position, from which all following layers will follow as well
                    it.addLayerBelow(LineLayer(RMTopoManager.LayerNameOrderMarkTracksLower, RMTopoManager.SourceNameDummySource), frontCornerLayer.id)
                }
                else
                {
                    // fallback in case of (unimportant layer) removed
                    it.addLayer(LineLayer(RMTopoManager.LayerNameOrderMarkTracksLower, RMTopoManager.SourceNameDummySource))
                }

                // after first (markTracksLower), add rendering positions for own track functions
                it.addLayerAbove(LineLayer(RMTopoManager.LayerNameOrderMarkTracksUpper, RMTopoManager.SourceNameDummySource),
                        RMTopoManager.LayerNameOrderMarkTracksLower)
                // track routes above tracks
                it.addLayerAbove(LineLayer(RMTopoManager.LayerNameOrderMarkRoutesLower, RMTopoManager.SourceNameDummySource),
                        RMTopoManager.LayerNameOrderMarkTracksUpper)
                // Each mark is placed above the one added just before it. The calls must keep this
                // order, because every anchor has to exist already. Resulting stack from bottom to
                // top: tracks, routes, track images, tracking, balloon.
                it.addLayerAbove(LineLayer(RMTopoManager.LayerNameOrderMarkRoutesUpper, RMTopoManager.SourceNameDummySource),
                        RMTopoManager.LayerNameOrderMarkRoutesLower)
                // track images above routes
                it.addLayerAbove(LineLayer(RMTopoManager.LayerNameOrderMarkTrackImagesLower, RMTopoManager.SourceNameDummySource),
                        RMTopoManager.LayerNameOrderMarkRoutesUpper)
                it.addLayerAbove(LineLayer(RMTopoManager.LayerNameOrderMarkTrackImagesUpper, RMTopoManager.SourceNameDummySource),
                        RMTopoManager.LayerNameOrderMarkTrackImagesLower)
                // next displayed features: tracking layers
                it.addLayerAbove(LineLayer(RMTopoManager.LayerNameOrderMarkTrackingLower, RMTopoManager.SourceNameDummySource),
                        RMTopoManager.LayerNameOrderMarkTrackImagesUpper)
                it.addLayerAbove(LineLayer(RMTopoManager.LayerNameOrderMarkTrackingUpper, RMTopoManager.SourceNameDummySource),
                        RMTopoManager.LayerNameOrderMarkTrackingLower)
                // finally balloon
                it.addLayerAbove(LineLayer(RMTopoManager.LayerNameOrderMarkBalloonLower, RMTopoManager.SourceNameDummySource),
                        RMTopoManager.LayerNameOrderMarkTrackingUpper)
                it.addLayerAbove(LineLayer(RMTopoManager.LayerNameOrderMarkBalloonUpper, RMTopoManager.SourceNameDummySource),
                        RMTopoManager.LayerNameOrderMarkBalloonLower)

            }
        }
    }
}
