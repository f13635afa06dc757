/*
 * Map-change listener whose callback, for any change code, only assigns the resume action to a
 * local.
 */
package de.jalmetix.utils

import com.mapbox.mapboxsdk.maps.MapView

internal object RMTopoManagerOnTopoMapResume: MapView.OnMapChangedListener{
    // runs on UI thread
    override fun onMapChanged(change: Int) {
            val action = RMTopoManagerOnTopoMapResumeAction
    }
}
