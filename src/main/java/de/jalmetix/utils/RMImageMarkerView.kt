/*
 * Marker view that also keeps the image URI supplied by its options.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions
import com.mapbox.mapboxsdk.annotations.MarkerView

class RMImageMarkerView(baseMarkerViewOptions: BaseMarkerViewOptions<*, *>, val imageUri: String) : MarkerView(baseMarkerViewOptions)
