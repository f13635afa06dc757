/*
 * Holds one named offline map selection: its zoom range, bounds, tile and size counters, and a
 * download status, and round-trips it through JSON with Gson. updateStatus derives the status from
 * the completion and cancellation flags, and completion wins over cancellation. Cancelling looks
 * up the matching offline region asynchronously, stops it, recomputes the status and then persists
 * the selections.
 */
package de.jalmetix.utils

import android.graphics.Rect
import android.graphics.RectF

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion

class RMCustomSelection {
    var selectionId = 0
        private set
    val selectionName: String
    var totalTiles: Int = 0
    var uncoveredRectList: List<List<Rect>>? = null
    val minZoom: Int
    val maxZoom: Int
    val latLngBounds: LatLngBounds
    var boundingBox: RectF? = null
    var regionRectF: RectF? = null
    var regionIndex: Long = 0
    var sizeInBytes: Double = 0.toDouble()
    var totalSize: String? = null
    var displayableSize: CommonUtils.DisplayableSize? = null
    var downloadedTilesCount: Int = 0
    var percentage = 0
    var maxPercentage = 100
    var downloadComplete: Boolean = false
    /**
     * Both constructors start at Downloading; setStatus can overwrite it without looking at the
     * flags.
     */
    var downloadStatus: RMDownloadStatus
    var isDownloadRunnableCancelled: Boolean = false
        private set

    constructor(name_: String, minZoom: Int, maxZoom: Int, latLngBounds: LatLngBounds) {
        this.downloadStatus = RMDownloadStatus.Downloading
        this.selectionName = name_
        this.minZoom = minZoom
        this.maxZoom = maxZoom
        this.latLngBounds = latLngBounds
    }

    /**
     * Defaults to zoom 0 to 16 and to bounds collapsed to the single point at latitude 0,
     * longitude 0.
     */
    constructor(name_: String) {
        this.downloadStatus = RMDownloadStatus.Downloading
        this.selectionName = name_
        this.minZoom = 0
        this.maxZoom = 16
        this.latLngBounds = LatLngBounds.from(0.0, 0.0, 0.0, 0.0)
    }

    fun setStatus(status: RMDownloadStatus) {
        this.downloadStatus = status
    }

    fun cancelDownloadRunnable() {
        val customSelection = this
        // The lookup is asynchronous, so the flag and the status change only once the region list
        // arrives.
        RMTopoDownloadsManager.offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {

            override fun onList(offlineRegions: Array<OfflineRegion>) {
                for (offlineRegion in offlineRegions) {
                    // Regions are matched by name, so each region carrying this selection's name
                    // is stopped, and the selections are stored once per match.
                    if (customSelection.selectionName == RMCustomSelections.getRegionName(offlineRegion)) {
                        offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                        this@RMCustomSelection.isDownloadRunnableCancelled = true
                        customSelection.updateStatus()
                        RMCustomSelections.storeToPrefs()
                    }
                }
            }

            // On error nothing is changed and nothing is persisted.
            override fun onError(error: String) {
            }
        })
    }

    /**
     * When downloadComplete is true the result is Completed, even if the download was also
     * cancelled.
     */
    fun updateStatus() {
        if (this.downloadComplete) {
            this.downloadStatus = RMDownloadStatus.Completed
        } else if (this.isDownloadRunnableCancelled) {
            this.downloadStatus = RMDownloadStatus.Incomplete
        } else {
            this.downloadStatus = RMDownloadStatus.Downloading
        }
    }

    fun setDownloadCancelled(downloadCancelled_: Boolean) {
        this.isDownloadRunnableCancelled = downloadCancelled_
    }

    companion object {
        var KEY: String = "RMCustomSelection"
            private set
        /**
         * Evaluates to RMCustomSelectionCount, because KEY is initialized first.
         */
        var KEYCOUNT: String = KEY + "Count"
            private set

        fun toJSON(rmcs: RMCustomSelection): String {
            return Gson().toJson(rmcs)
        }

        /**
         * Neither constructor takes no arguments, so Gson builds the object without running one,
         * and fields get only what the JSON holds.
         */
        fun fromJSON(json: String): RMCustomSelection {
            return Gson().fromJson<RMCustomSelection>(json, object : TypeToken<RMCustomSelection>() {

            }.type)
        }
    }
}
