/*
 * Callable singleton whose invoke does nothing, so calling it leaves the map unchanged.
 */
package de.jalmetix.utils

internal object RMTopoManagerOnTopoMapResumeAction:() -> Unit{
    // no-op
    override fun invoke() {
    }
}
