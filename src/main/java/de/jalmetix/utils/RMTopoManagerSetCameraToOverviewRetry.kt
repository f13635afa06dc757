package de.jalmetix.utils

/**
 * Runs the overview camera action again; posted by RMTopoManagerSetCameraToOverview while the
 * map has no visible bounds yet.
 */
internal class RMTopoManagerSetCameraToOverviewRetry(private val action: () -> Unit) : Runnable {
    // runs on UI thread
    override fun run() {
        action()
    }
}
