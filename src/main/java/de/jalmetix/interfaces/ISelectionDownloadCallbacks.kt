package de.jalmetix.interfaces

import de.jalmetix.utils.RMCustomSelection

/**
 * Reports whether a selection's download completed or failed, passing that selection to either
 * method.
 */
interface ISelectionDownloadCallbacks {
    abstract fun onDownloadSelectionComplete(selection: RMCustomSelection)
    abstract fun onDownloadSelectionError(selection: RMCustomSelection)
}
