package de.jalmetix.interfaces

import de.jalmetix.utils.RMCustomSelection

/**
 * Reports whether a selection check completed or failed, passing the selection concerned.
 */
interface ISelectionCheckCallbacks {
    abstract fun onCheckSelectionComplete(selection: RMCustomSelection)
    abstract fun onCheckSelectionError(selection: RMCustomSelection)
}
