package de.jalmetix.interfaces

import de.jalmetix.utils.RMCustomSelection

/**
 * Reports a completed deletion or creation of a selection; creation also passes the
 * updateExistingSelection flag.
 */
interface ISelectionDeleteCallbacks {
    abstract fun onDeleteSelectionComplete(selection: RMCustomSelection)
    abstract fun onCreateSelectionComplete(selection: RMCustomSelection, updateExistingSelection: Boolean)
}
