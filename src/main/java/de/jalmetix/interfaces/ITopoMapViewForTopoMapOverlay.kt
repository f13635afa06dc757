/*
 * Lists the map-view operations an overlay can call. These cover shape-layer visibility and its
 * dialog, going to or following the user location, picking a layer by type and index, the
 * tiles-download dialog, the bounding box and the middle marker.
 */
package de.jalmetix.interfaces

import android.os.Bundle

import de.jalmetix.utils.MetGisWebSourceTileLayer

interface ITopoMapViewForTopoMapOverlay {
    abstract fun getShapeLayersVisibility(): Boolean
    abstract fun goToUserLocation(animated: Boolean)
    /**
     * Pairs with restoreSavedInstanceState, which reads back from a Bundle what this method
     * writes.
     */
    abstract fun onSaveInstanceState(outState: Bundle)
    abstract fun removeRectBoundingBox()
    abstract fun restoreSavedInstanceState(savedState: Bundle)
    abstract fun selectMetGisLayer(layerType: MetGisWebSourceTileLayer.LayerType, index: Int)
    abstract fun showTilesDownloadDialog()
    abstract fun showShapeLayersSelectionDialog()
    abstract fun addMiddleMarkerWithUpdatedSize(exclusiveSize: Double)
    abstract fun userFollowLocation(enable: Boolean)
}
