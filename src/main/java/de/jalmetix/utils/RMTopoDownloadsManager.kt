/*
 * Creates, resumes and tracks offline map downloads for named custom selections, and estimates
 * their download size. A caller passes a rectangle and zoom range to createNewSelectionAndDownload
 * or createOfflineRegion, which turns them into a Mapbox offline region definition tagged with the
 * selection name as JSON metadata. When the region is created, launchDownload attaches an observer
 * that updates the matching RMCustomSelection and persists it through RMCustomSelections. Progress
 * and creation events go to the registered listeners, each posted on the main thread. Resuming
 * after a restart goes through the downloadingAllowed setter or resumeDownloadOnSelection, which
 * find regions by name and reattach the observer.
 */
package de.jalmetix.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.widget.Toast
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import de.jalmetix.interfaces.ICustomSelectionsUpdateListener
import de.jalmetix.interfaces.IRMCoverages
import java.math.BigInteger
import org.json.JSONObject

/**
 * Manages custom selections for the offline maps.
 */
class RMTopoDownloadsManager protected constructor() : SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * For holding the estimate of size of download in MB.
     */
    var estimate: Double? = null
    /**
     * Holds 17 entries indexed by zoom level 0 to 16; updateZoomToSizeList builds it once and
     * turns it into running totals, so entry z is the sum of the per-zoom values for zooms 0
     * through z.
     */
    var zoomToSizeInMBFor20kmList: ArrayList<Double>? = null
    /**
     * For holding the reference to previous selection in case we are updating an existing selection.
     */
    private var previousSelectionToDelete: RMCustomSelection? = null

    /**
     * Built only through the lazy instance, so saved selections are loaded and the size table
     * exists before any method of the singleton runs.
     */
    init {
        RMCustomSelections.restoreFromPrefs()
        updateZoomToSizeList()
    }

    /**
     * Each listener gets its own Runnable posted to the main thread, so listener code may touch
     * views even when this is called from a Mapbox callback thread.
     */
    fun onCreateOfflineRegion(regionName: String) {
        for (l in mCustomSelectionsUpdateListeners)
            CommonUtils.runOnMainThread(Runnable { l.onCreateOfflineRegion(regionName) })
    }

    fun onDeleteOfflineRegions(regionName: String) {
        for (l in mCustomSelectionsUpdateListeners)
            CommonUtils.runOnMainThread(Runnable { l.onDeleteOfflineRegions(regionName) })
    }

    fun onOfflineRegionProgressUpdates(regionName: String, percentage: Double) {
        for (l in mCustomSelectionsUpdateListeners)
            CommonUtils.runOnMainThread(Runnable { l.onOfflineRegionProgressUpdates(regionName, percentage) })
    }

    fun onOfflineRegionProgressCompleted(regionName: String, percentage: Double) {
        for (l in mCustomSelectionsUpdateListeners)
            CommonUtils.runOnMainThread(Runnable { l.onOfflineRegionProgressCompleted(regionName, percentage) })
    }

    /**
     * updatingExistingSelection must not be null, because the !! below throws a
     * NullPointerException. Region creation is asynchronous: this method returns right after the
     * request, and the selection is only stored once onCreate runs.
     */
    fun createOfflineRegion(updatingExistingSelection: Boolean?, selectionName: String, selectionRectF: RectF?, minZoom: Int, maxZoom: Int,
                            totalCount: Long, exclusiveCount: Long, sizeString: String, totalSizeString: String, regionIndex: Long, uncoveredRectList: List<List<Rect>>) {
        if (TextUtils.isEmpty(selectionName)) {
            CommonUtils.showStyledToast(RMMapboxManager.activity_context, "Please_enter_a_name_for_the_map", Toast.LENGTH_SHORT)
            return
        }
        // A duplicate name is rejected only for a new selection; an update is expected to reuse
        // the existing name.
        if (!updatingExistingSelection!! && RMCustomSelections.containsSelection(selectionName)) {
            CommonUtils.showStyledToast(RMMapboxManager.activity_context, "Map_name_already_exists", Toast.LENGTH_SHORT)
            return
        }

        if (updatingExistingSelection) {
            // The old selection is only remembered here and not removed; it is deleted in
            // onCreate, so a failed creation leaves it in place.
            previousSelectionToDelete = RMCustomSelections.getCustomSelection(selectionName)
        }

        // The RectF is read as geographic coordinates: top and bottom as latitudes, left and right
        // as longitudes. All four corners are added so the bounds cover the whole rectangle
        // whatever order the edges are in.
        val rectBoundingBox = LatLngBounds.Builder()
                .include(LatLng(selectionRectF!!.top.toDouble(), selectionRectF.left.toDouble()))
                .include(LatLng(selectionRectF.top.toDouble(), selectionRectF.right.toDouble()))
                .include(LatLng(selectionRectF.bottom.toDouble(), selectionRectF.right.toDouble()))
                .include(LatLng(selectionRectF.bottom.toDouble(), selectionRectF.left.toDouble()))
                .build()
        val styleUrl = styleUrlForTilesDownloading
        // The pixel ratio is the screen density of the activity context; with no context
        // available, definition stays null and nothing is downloaded, with no message to the user.
        val pixelRatio = RMMapboxManager.activity_context?.resources?.displayMetrics?.density
        val definition = if (pixelRatio != null) OfflineTilePyramidRegionDefinition(
                styleUrl,
                rectBoundingBox,
                minZoom.toDouble(), maxZoom.toDouble(), pixelRatio
        ) else null

        // Build a JSONObject using the user-defined offline region title,
        // convert it into string, and use it to create a metadata variable.
        // The metadata variable will later be passed to createOfflineRegion()
        var metadata: ByteArray? = null
        try {
            val jsonObject = JSONObject()
            // The name stored here is what resumeSelection later compares, through
            // RMCustomSelections.getRegionName, to find the region that belongs to a saved
            // selection.
            jsonObject.put(RMCustomSelections.JSON_FIELD_REGION_NAME, selectionName)
            val json = jsonObject.toString()
            metadata = json.toByteArray(RMCustomSelections.JSON_CHARSET)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to encode metadata: " + e.message)
            metadata = null
        }

        if (definition != null) { // Create the offline region and launch the map download
            offlineManager.createOfflineRegion(definition, metadata!!, object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(offlineRegion: OfflineRegion) {
                    Log.d(TAG, "Offline region created: $selectionName")
                    val customSelection = RMCustomSelection(selectionName, minZoom, maxZoom, rectBoundingBox)
                    customSelection.boundingBox = selectionRectF
                    customSelection.regionRectF = selectionRectF
                    customSelection.regionIndex = regionIndex
                    customSelection.totalSize = totalSizeString
                    // The byte estimate is the tile count times the average tile size, for example
                    // 2,000 tiles at 15,000 bytes gives 30,000,000 bytes; progress sizes in
                    // launchDownload are scaled from this value.
                    customSelection.sizeInBytes = totalCount * averageTileSize().toDouble()

                    // The download starts before the selection is stored, so status callbacks may
                    // update customSelection before addCustomSelection adds it to the list.
                    launchDownload(customSelection, updatingExistingSelection, offlineRegion)

                    // If previousSelectionToDelete is not null, it means this selection is being updated
                    // delete the previous selection
                    if (previousSelectionToDelete != null) {
                        // The old entry is removed before the new one with the same name is added,
                        // so the list does not hold both.
                        RMCustomSelections.deleteSelection(previousSelectionToDelete!!)
                        previousSelectionToDelete = null
                    }
                    addCustomSelection(customSelection)

                    instance.onCreateOfflineRegion(selectionName)
                }

                override fun onError(error: String) {
                    Log.e(TAG, "Error: $error")
                    // The selection being updated stays as it was.
                    previousSelectionToDelete = null
                    CommonUtils.showStyledToast(RMMapboxManager.activity_context, error, Toast.LENGTH_SHORT)
                }
            })
        }
    }

    /**
     * Listeners are told of a new region only while resumingExistingSelection is false; that flag
     * is set only by resumeDownloadOnSelection.
     */
    fun resumeOfflineRegion(offlineRegion: OfflineRegion, currSel: RMCustomSelection) {
        launchDownload(currSel, true, offlineRegion)
        if (!resumingExistingSelection) instance.onCreateOfflineRegion(currSel.selectionName!!)
    }

    /**
     * The observer is attached before the state is set to active, so status changes from the start
     * of the download reach it.
     */
    private fun launchDownload(customSelection: RMCustomSelection, updatingExistingSelection: Boolean?, offlineRegion: OfflineRegion) { // Set up an observer to handle download progress and
// notify the listeners when the region is finished downloading
        offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) { // Calculate the download percentage

                // Percentage is completed over required resources, for example 250 of 1,000 gives
                // 25.0.
                val percentage = if (status.requiredResourceCount >= 0) 100.0 * status.completedResourceCount / status.requiredResourceCount else 0.0
                // On completion listeners get a final progress update and then the completed
                // event, the percentage is set to the selection's maximum, and the whole selection
                // list is written to preferences.
                if (status.isComplete) { // Download complete
                    Log.d(TAG, "onStatusChanged: " + customSelection.selectionName + " download complete.")

                    // The size shown after completion is the full estimate from
                    // createOfflineRegion, not the bytes actually downloaded.
                    customSelection.displayableSize = CommonUtils.DisplayableSize(BigInteger(customSelection.sizeInBytes!!.toLong().toString()))
                    instance.onOfflineRegionProgressUpdates(RMCustomSelections.getRegionName(offlineRegion), percentage)
                    instance.onOfflineRegionProgressCompleted(RMCustomSelections.getRegionName(offlineRegion), percentage)
                    customSelection.downloadComplete = true
                    customSelection.updateStatus()
                    customSelection.percentage = customSelection.maxPercentage
                    RMCustomSelections.storeToPrefs()
                    return
                } else if (status.isRequiredResourceCountPrecise) {
                    // Shown size scales the estimate by progress, for example 30,000,000 bytes at
                    // 25.0 percent gives 7,500,000 bytes.
                    val sizeInBytes = (customSelection.sizeInBytes!! * (percentage / 100)).toLong()
                    val sizeBigInteger = BigInteger(sizeInBytes.toString())
                    val displayableSize = CommonUtils.DisplayableSize(sizeBigInteger)
                    customSelection.displayableSize = displayableSize
                    instance.onOfflineRegionProgressUpdates(RMCustomSelections.getRegionName(offlineRegion), percentage)
                    customSelection.updateStatus()
                    customSelection.percentage = percentage.toInt();
                }

                // Log what is being currently downloaded
                if (status.completedResourceCount != 0L && status.completedTileCount != 0L) {
                    // This projects the total size, not a per-resource average: 100 resources done
                    // using 5,000,000 bytes with 400 required gives 20,000,000 bytes, logged as 20
                    // MB.
                    val averageResourceSizeInBytes = (status.requiredResourceCount * status.completedResourceSize).toDouble() / status.completedResourceCount
                    val averageResourceSizeInMB = (averageResourceSizeInBytes / 1E06).toLong()
                    val averageTileSizeInBytes = status.completedTileSize.toDouble() / status.completedTileCount
                    val averageTileSizeInKB = (averageTileSizeInBytes / 1000.0).toLong()
                    Log.d(TAG, String.format("%s/%s resources; %s bytes downloaded. TotalSize: %s MB. AverageTileSize: %s KB.", status.completedResourceCount.toString(), status.requiredResourceCount.toString(), status.completedResourceSize.toString(), averageResourceSizeInMB.toString(), averageTileSizeInKB.toString()))
                }
            }

            // Errors are only logged; the selection status and listeners are not updated here.
            override fun onError(error: OfflineRegionError) {
                Log.e(TAG, "onError reason: " + error.reason)
                Log.e(TAG, "onError message: " + error.message)
            }

            override fun mapboxTileCountLimitExceeded(limit: Long) {
                Log.e(TAG, "Mapbox tile count limit exceeded: $limit")
            }
        })
        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
    }

    /**
     * When updating, a null rectangle makes the call do nothing; a new selection passes straight
     * to createOfflineRegion.
     */
    fun createNewSelectionAndDownload(updatingExistingSelection: Boolean, selectionName: String, regionRectF: RectF?, minZoom: Int, maxZoom: Int,
                                      totalCount: Long, exclusiveCount: Long, totalSizeString: String, exclusiveSizeString: String, regionIndex: Long, uncoveredRectList: List<List<Rect>>) {
        if (!updatingExistingSelection)
            createOfflineRegion(updatingExistingSelection, selectionName, regionRectF, minZoom, maxZoom, totalCount, exclusiveCount, totalSizeString, exclusiveSizeString, regionIndex, uncoveredRectList)
        else {
            if (regionRectF != null) {
                createOfflineRegion(true, selectionName, regionRectF, minZoom, maxZoom, totalCount, exclusiveCount, totalSizeString, exclusiveSizeString, regionIndex, uncoveredRectList)
            }
        }
    }

    fun isDownloadCancelled(selection: RMCustomSelection): Boolean {
        return selection.isDownloadRunnableCancelled
    }

    /**
     * Cancelling is skipped when the selection is already cancelled, so cancelDownloadRunnable
     * runs at most once until resumeSelection clears the flag.
     */
    fun cancelDownload(selection: RMCustomSelection) {
        if (!selection.isDownloadRunnableCancelled)
            selection.cancelDownloadRunnable()
    }

    private fun updateZoomToSizeList() {
        // The table is filled only when it is still null, so repeated calls do not append values
        // or add the totals twice.
        if (zoomToSizeInMBFor20kmList == null) {
            zoomToSizeInMBFor20kmList = ArrayList()
            zoomToSizeInMBFor20kmList!!.add(0.000425)
            zoomToSizeInMBFor20kmList!!.add(0.000425)
            zoomToSizeInMBFor20kmList!!.add(0.000425)
            zoomToSizeInMBFor20kmList!!.add(0.000425)
            zoomToSizeInMBFor20kmList!!.add(0.000425)
            zoomToSizeInMBFor20kmList!!.add(0.000425)
            zoomToSizeInMBFor20kmList!!.add(0.069378)
            zoomToSizeInMBFor20kmList!!.add(0.227802)
            zoomToSizeInMBFor20kmList!!.add(0.20902)
            zoomToSizeInMBFor20kmList!!.add(0.209372)
            zoomToSizeInMBFor20kmList!!.add(0.171217)
            zoomToSizeInMBFor20kmList!!.add(0.432505)
            zoomToSizeInMBFor20kmList!!.add(1.25698)
            zoomToSizeInMBFor20kmList!!.add(4.151333)
            zoomToSizeInMBFor20kmList!!.add(13.786516)
            zoomToSizeInMBFor20kmList!!.add(38.047388)
            zoomToSizeInMBFor20kmList!!.add(56.829177)
            // Turn the per-zoom sizes into cumulative sizes
            for (i in 1 until zoomToSizeInMBFor20kmList!!.size) {
                // Each entry adds its predecessor's running total, for example zoom 6 becomes six
                // times 0.000425 plus 0.069378, which is 0.071928.
                zoomToSizeInMBFor20kmList!![i] = zoomToSizeInMBFor20kmList!![i - 1] + zoomToSizeInMBFor20kmList!![i]
            }
        }
    }

    /**
     * Returns -1.0 unless 0 <= minZoom <= maxZoom <= 16. The cumulative difference gives the size
     * for zooms minZoom through maxZoom, scaled by distance over 20 km and by 1.4.
     */
    fun getEstimateOfDownload(minZoom: Int, maxZoom: Int, distanceInKm: Double): Double? {
        var estimate: Double? = -1.0
        if (minZoom in 0..16 && maxZoom <= 16 && maxZoom >= minZoom) {
            // For minZoom 0 there is no earlier entry to subtract. Zoom 0 to 6 over 40 km gives
            // 0.071928 times 2 times 1.4, about 0.2014; zoom 7 to 7 gives 0.227802 times the same
            // factors.
            estimate = if (minZoom == 0) {
                (zoomToSizeInMBFor20kmList!![maxZoom]) * (distanceInKm / 20) * 1.4
            } else {
                (zoomToSizeInMBFor20kmList!![maxZoom] - zoomToSizeInMBFor20kmList!![minZoom - 1]) * (distanceInKm / 20) * 1.4
            }
        }
        return estimate
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {}

    companion object {
        internal val TAG = RMTopoDownloadsManager::class.java.name

        private const val HandlerName = "RMManageCustomSelectionsBackgroundOperations"

        /**
         * Once set by resumeDownloadOnSelection, resumeOfflineRegion stops sending
         * onCreateOfflineRegion to listeners.
         */
        private var resumingExistingSelection: Boolean = false

        var context: Context? = null

        var modifyingExistingSelection: Boolean = false

        /**
         * Setting true resumes every selection saved as Downloading, and does so again on each
         * later assignment of true; setting false only stores the value.
         */
        var downloadingAllowed=false
            set(value) {
                field=value; if(value) resumeDownloadOnKilledSelections()
            }
        private val mCustomSelectionsUpdateListeners: ArrayList<ICustomSelectionsUpdateListener> = ArrayList()

        /**
         * Null and already registered listeners are refused, so each listener receives every event
         * once; the return value tells whether it was added.
         */
        fun registerCustomSelectionUpdateListener(updateListener: ICustomSelectionsUpdateListener?): Boolean {
            if (updateListener != null && !mCustomSelectionsUpdateListeners.contains(updateListener)) {
                mCustomSelectionsUpdateListeners.add(updateListener)
                return true
            }
            return false
        }
        fun unregisterCustomSelectionUpdateListener(updateListener: ICustomSelectionsUpdateListener?): Boolean {
            return if (updateListener != null) mCustomSelectionsUpdateListeners.remove(updateListener) else false
        }

        val styleUrl: String
            get() = getStyleUrl(null)
        /**
         * Fills the ##STYLE## placeholder in tileServerStyleBaseURL, using summer when style is
         * null or empty; a base of a/##STYLE##/b gives a/summer/b.
         */
        fun getStyleUrl(style:String?): String {
            var style = style
            if (style == null || style.isEmpty())
                style = "summer"
            return tileServerStyleBaseURL.replace("##STYLE##", style)
        }
        @get:JvmName("getWinterStyleUrl")
        val winterStyleUrl: String
            get() = getStyleUrl("winter")
        val styleUrlForTilesDownloading: String
            get() = getStyleUrl(null)

        fun registerDownloadTileListener(updateListener: IRMCoverages) {
        }        fun unregisterDownloadTileListener(updateListener: IRMCoverages) {
        }
        fun registerCheckSelectionListener(updateListener: IRMCoverages) {
        }        fun unregisterCheckSelectionListener(updateListener: IRMCoverages) {
        }
        fun registerDeleteSelectionListener(updateListener: IRMCoverages) {
        }        fun unregisterDeleteSelectionListener(updateListener: IRMCoverages) {
        }
        fun registerDownloadSelectionListener(updateListener: IRMCoverages) {
        }        fun unregisterDownloadSelectionListener(updateListener: IRMCoverages) {
        }

        /**
         * Must be set before any style URL is read, since every style getter substitutes into this
         * template.
         */
        var tileServerStyleBaseURL = ""

        /**
         * The value from RMCustomSelections is truncated to whole bytes before use.
         */
        fun averageTileSize(): Int {
            return RMCustomSelections.instance.averageTileSize().toInt()
        }

        fun setTilesDownloadLocations(locArray: ArrayList<String>) {}

        /**
         *
         * @return number of tiles that need to be downloaded for the given boundingBox, minZoom and maxZoom
         */
        fun totalNumberOfTiles(boundingBox: RectF, minZoom: Int, maxZoom: Int): Long {
            return 1
        }

        /**
         *
         * @return precise number of tiles that need to be downloaded for the given boundingBox, minZoom and maxZoom
         */
        fun numberOfTilesToDownloadPrecise(boundingBox: RectF, minZoom: Int, maxZoom: Int): Long {
            return 0
        }

        fun sweepCountOfTilesToDownload(selectionRectF: RectF, minZoom: Int, maxZoom: Int): Pair<Long, List<List<Rect>>> {
            return Pair(0.toLong() ,ArrayList<List<Rect>>())
        }
        fun calculateEstimate(selection: RMCustomSelection) {
            calculateEstimate(selection.regionRectF, selection.maxZoom)
        }
        fun calculateEstimate(selectionRectF: RectF?, maxZoom: Int) {
            // Distance is the diagonal from the top-left to the bottom-right corner, converted
            // from metres to kilometres; estimates here always start at zoom 0.
            val distance = LatLng(selectionRectF!!.top.toDouble(), selectionRectF.left.toDouble()).distanceTo(LatLng(selectionRectF.bottom.toDouble(), selectionRectF.right.toDouble())) / 1000
            // The result is stored in instance.estimate; a maxZoom above 16 stores -1.0.
            instance.estimate = instance.getEstimateOfDownload(0, maxZoom, distance)
        }
        fun getEstimatedSizeinBytes(selection: RMCustomSelection): BigInteger {
            // The Double estimate is truncated to a Long before conversion, so fractions of a byte
            // are dropped.
            return BigInteger(selection.sizeInBytes!!.toLong().toString())
        }

        fun createNewSelection(newID: Long, selectionName: String, boundingBox: RectF, minZoom: Int, maxZoom: Int,
                               totalCount: Long, exclusiveCount: Long, totalSizeString: String, exclusiveSizeString: String): RMCustomSelection? {
            return null
        }

        fun downloadSelection(selection: RMCustomSelection, context: Any) {
        }

        /**
         * The constructor is protected, so this lazy property provides the single instance that
         * all companion helpers use.
         */
        val instance: RMTopoDownloadsManager by lazy { RMTopoDownloadsManager() }

        /**
         * Add the given selection to the list.
         * @param customSelection
         */

        fun addCustomSelection(customSelection: RMCustomSelection) {
            // The list is written to preferences right away, so the added selection survives an
            // app restart.
            RMCustomSelections.listOfCustomSelections!!.add(customSelection)
            RMCustomSelections.storeToPrefs()
            Log.d(TAG, "addCustomSelection: " + customSelection.selectionName + " added to ListOfCustomSelections.")
        }

        fun deleteAllSelections() {
            // Region listing and deleting are asynchronous; the list is cleared once listing
            // succeeds, right after the deletes are requested and before their callbacks report.
            offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>) {
                    for (offlineRegion in offlineRegions) {
                        offlineRegion.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                            override fun onDelete() {} // Handle success.
                            override fun onError(error: String) {}
                        })
                    }
                    CommonUtils.showStyledToast(RMMapboxManager.activity_context, "All custom selections deleted", Toast.LENGTH_SHORT)
                    // If listing fails, the stored selections stay unchanged.
                    RMCustomSelections.listOfCustomSelections!!.clear()
                    RMCustomSelections.storeToPrefs()
                }

                override fun onError(error: String) {}
            })
        }

        // When the app starts in OnResume or we click on Resume Download
        fun resumeDownloadOnSelection(customSelection: RMCustomSelection) {
            resumingExistingSelection = true
            val customSelections = RMCustomSelections.instance
            for (i in 0 until customSelections.size()) {
                val currSel = customSelections.getSelectionAtIndex(i)
                // Matching is by reference, so only the same object held in RMCustomSelections is
                // resumed; an equal copy is ignored.
                if (customSelection === currSel) {
                    resumeSelection(currSel)
                    CommonUtils.showStyledToast(RMMapboxManager.activity_context, customSelection.selectionName + " download resumed", Toast.LENGTH_SHORT)
                    break
                }
            }
        }

        /**
         * Resumes every selection whose saved status is Downloading and shows a single toast for
         * the whole batch, on the first one found.
         */
        fun resumeDownloadOnKilledSelections() {
            val customSelections = RMCustomSelections.instance
            var j = 0
            for (i in 0 until customSelections.size()) {
                val currSel = customSelections.getSelectionAtIndex(i)
                if (currSel.downloadStatus === RMDownloadStatus.Downloading) {
                    resumeSelection(currSel)
                    j++
                    if (j == 1) {
                        CommonUtils.showStyledToast(RMMapboxManager.activity_context, "Topo-map offline maps download resumed", Toast.LENGTH_SHORT)
                    }
                }
            }
        }

        private fun resumeSelection(currSel: RMCustomSelection) {
            // Regions are matched by the name in their metadata, so each region carrying the
            // selection's name is resumed, and the status is set to Downloading before the
            // observer is attached again.
            offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>) {
                    var i = 0
                    val count = offlineRegions.size
                    while (i < count) {
                        if (RMCustomSelections.getRegionName(offlineRegions[i]) == currSel.selectionName) {
                            currSel.setStatus(RMDownloadStatus.Downloading)
                            // If the download was cancelled, mark it as no longer cancelled
                            if (currSel.isDownloadRunnableCancelled) {
                                // The cancelled flag is cleared so that cancelDownload can cancel
                                // this download again later.
                                currSel.setDownloadCancelled(false)
                            }
                            instance.resumeOfflineRegion(offlineRegions[i], currSel)
                        }
                        i++
                    }
                }

                override fun onError(error: String) {}
            })
        }
        /**
         * Created on first use and needs RMMapboxManager.activity_context to be non-null at that
         * time, or the !! throws; the tile limit is raised to Integer.MAX_VALUE.
         */
        val offlineManager: OfflineManager by lazy {
            // Create mapbox-service helper object for retrieving offline areas
            val offlineManager = OfflineManager.getInstance(RMMapboxManager.activity_context!!)
            // Override OfflineManager's maximum permitted number of tiles to download
            offlineManager.setOfflineMapboxTileCountLimit(Integer.MAX_VALUE.toLong())
            offlineManager
        }
    }
}
