/*
 * Holds a marker's text, its color, a changeable text size and a Long metadata value, on top of
 * the options a MarkerView is built from.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions
import com.mapbox.mapboxsdk.annotations.MarkerView

@Suppress("SameParameterValue")
class RMTextMarkerView(baseMarkerViewOptions: BaseMarkerViewOptions<*, *>,
                       val text: String,
                       val color: Int,
                       var textSize: Float,
                       val metaData: Long) : MarkerView(baseMarkerViewOptions)
