package de.jalmetix.interfaces

import de.jalmetix.utils.RMDownloadStatus

/**
 * Read-only view of a bounding-box selection, giving its name, total, exclusive and downloaded
 * tile counts, download status, and total and exclusive sizes as strings.
 */
interface IRMBoundingBoxSelectionReadable {
    abstract fun getSelectionName(): String
    abstract fun getExclusiveTiles(): Long
    abstract fun getTotalTiles(): Long
    abstract fun getDownloadedTilesCount(): Long
    abstract fun getDownloadStatus(): RMDownloadStatus
    abstract fun getTotalSize(): String
    abstract fun getExclusiveSize(): String
}
