/*
 * Wires map gestures to the topo manager and to the map events listener when invoked with a map
 * present. Taps and long taps are forwarded only while a listener is registered, so with none they
 * do nothing. Each invoke adds another set of listeners.
 */
package de.jalmetix.utils

import android.content.Context
import android.graphics.PointF
import android.widget.Toast

internal class RMTopoManagerInitializeMapview(private val manager: RMTopoManager, private val context: Context) : () -> Unit
{
    override operator fun invoke()
    {
        RMMapboxManager.mapviewMap?.let { mapboxMap ->
            // add click listener
            mapboxMap.addOnMapClickListener { latlng ->
                RMTopoManager.getMapEventsListener()?.let {
                    // The manager is notified before the listener.
                    manager.onClickLocation(latlng)
                    // PointF carries longitude as x and latitude as y.
                    it.onClickLocation(PointF(latlng.longitude.toFloat(), latlng.latitude.toFloat()))
                }
            }
            // add long click listener
            mapboxMap.addOnMapLongClickListener { latlng ->
                RMTopoManager.getMapEventsListener()?.let {
                    it.onLongClickLocation(PointF(latlng.longitude.toFloat(), latlng.latitude.toFloat()))
                }
            }
            // when Marker Info window is clicked, show the marker title
            mapboxMap.setOnInfoWindowClickListener {
                CommonUtils.showStyledToast(context, "OnClick: " + it.title, Toast.LENGTH_LONG)
                return@setOnInfoWindowClickListener false
            }
        }
    }

}
