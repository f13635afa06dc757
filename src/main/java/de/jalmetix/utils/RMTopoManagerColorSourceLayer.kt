package de.jalmetix.utils

import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.Source

// holds a source and a single layer together with their IDs
class RMTopoManagerColorSourceLayer
{
    // All fields start null. The IDs and the objects are set independently by callers.
    var layerID: String? = null
    var sourceID: String? = null
    var source: Source? = null
    var layer: Layer? = null
}
