/*
 * Declares the overlay operations: reading and setting the draw-selection flag, choosing a legend
 * by layer type, reacting to zoom and adding a middle marker.
 */
package de.jalmetix.interfaces

import de.jalmetix.utils.MetGisWebSourceTileLayer

interface IOverlay {
    abstract fun drawSelectionEnabled() : Boolean
    abstract fun setDrawSelectionEnabled(drawSelectionEnabled: Boolean)
    abstract fun setMetgisLayerLegendImageResource(layerType: MetGisWebSourceTileLayer.LayerType)
    abstract fun onZoom(newZoomLevel: Double)
    abstract fun addMiddleMarker()
}
