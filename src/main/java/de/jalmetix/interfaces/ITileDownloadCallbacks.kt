package de.jalmetix.interfaces

import de.jalmetix.utils.RMCustomSelection

/**
 * Reports completion or failure of a tile download, passing the selection concerned.
 */
interface ITileDownloadCallbacks {
    abstract fun onDownloadTileComplete(selection: RMCustomSelection)
    abstract fun onDownloadTileError(selection: RMCustomSelection)
}
