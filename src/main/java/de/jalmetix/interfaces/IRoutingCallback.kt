package de.jalmetix.interfaces

/**
 * Callbacks for a new route, identified by its id, and for render-mode changes.
 */
interface IRoutingCallback {
    abstract fun onNewRoute(routeID: Long)
    abstract fun onRenderModeChanged()
}
