/*
 * Keeps the app's custom selections in one shared list that is loaded from preferences on first
 * use and written back in full by storeToPrefs. Lookups by name go through the companion, while
 * the index helpers on the singleton instance match by selectionId. To delete a selection, the
 * code first lists the stored offline regions and deletes one whose metadata name matches. Only
 * then does it drop the selection from the list and save the list. Region names are read from JSON
 * metadata on each offline region.
 */
package de.jalmetix.utils

import android.util.Log
import android.widget.Toast
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import de.jalmetix.scarpedAPI.DynamicRegionsAPI
import org.json.JSONObject
import java.io.Serializable
import java.nio.charset.Charset

/**
 * Only one object exists, reached through instance, and its methods read the list held in the
 * companion, so all callers share the same data.
 */
class RMCustomSelections private constructor() : Serializable {

    companion object {

        val instance: RMCustomSelections by lazy {
            RMCustomSelections()
        }

        internal var RMBoundingBoxSelections: String = "RMCustomSelections"
        internal var RMBoundingBoxSelectionsCount: String = "${RMBoundingBoxSelections}Count"

        /**
         * Filled from preferences on first access; later changes stay in memory until storeToPrefs
         * is called.
         */
        val listOfCustomSelections: ArrayList<RMCustomSelection> by lazy {
            restoreFromPrefs()
        }

        protected var TAG = "RMCustomSelections"

        var dynamicRegionsAPI: DynamicRegionsAPI? = null


        /**
         * Linear search that returns the first selection with an equal name, or null when none
         * matches or the list is empty.
         */
        fun getCustomSelection(selectionName: String): RMCustomSelection? {
            for (selection in listOfCustomSelections) {
                if (selection.selectionName == selectionName) {
                    return selection
                }
            }
            return null
        }


        val JSON_CHARSET = Charset.forName("UTF-8")

        /**
         * Key of the region name inside the JSON stored as offline region metadata.
         */
        var JSON_FIELD_REGION_NAME: String = "FIELD_REGION_NAME"

        /*
           For decoding the offlineRegion
            */
        fun getRegionName(offlineRegion: OfflineRegion): String {
            // Get the region name from the offline region metadata
            var regionName: String

            try {
                val metadata = offlineRegion.metadata
                val json = String(metadata, JSON_CHARSET)
                val jsonObject = JSONObject(json)
                regionName = jsonObject.getString(JSON_FIELD_REGION_NAME)
            } catch (exception: Exception) {
                Log.e(TAG, "Failed to decode metadata: " + exception.message)
                // Any failure, such as bad JSON or a missing name field, gives a fallback name
                // built from the id, e.g. id 7 gives "Region 7".
                regionName = "Region " + offlineRegion.id
            }

            return regionName
        }

        /*
        Looks up the custom selection whose name matches the given offline region name
         */
        fun getSelectionByRegionName(regionName: String) = getCustomSelection(regionName)

        fun storeToPrefs() {
            // Writes the count first, then each selection as JSON under its index, so
            // restoreFromPrefs can rebuild the list in the same order.
            PreferenceKeys.put(PreferenceKeys.CustomSelectionKeyCount, listOfCustomSelections.size)
            for (i in 0 until listOfCustomSelections.size) {
                PreferenceKeys.put(PreferenceKeys.CustomSelectionKey,
                        i.toString(),
                        RMCustomSelection.toJSON(listOfCustomSelections[i]))
            }
        }

        fun restoreFromPrefs() : ArrayList<RMCustomSelection> {
            var  listOfCustomSelections: ArrayList<RMCustomSelection> = ArrayList<RMCustomSelection>()
            // Reads indices 0 up to the stored count minus one, so a count of 3 reads entries 0, 1
            // and 2.
            for (i in 0 until PreferenceKeys.get(PreferenceKeys.CustomSelectionKeyCount)) {
                listOfCustomSelections.add(RMCustomSelection.fromJSON(PreferenceKeys.get(PreferenceKeys.CustomSelectionKey, i.toString())))
            }
            return listOfCustomSelections
        }

        fun exists(customSelectionName: String): Boolean {
            for (customSelection in listOfCustomSelections) {
                if (customSelection.selectionName == customSelectionName) {
                    return true
                }
            }
            return false
        }

        fun containsSelection(selectionName: String): Boolean {
            for (customSelection in listOfCustomSelections) {
                if (customSelection.selectionName == selectionName) {
                    return true
                }
            }
            return false
        }

        /**
         * Only the first selection with this name is handed on, and the loop stops right after.
         */
        fun deleteSelection(selectionName: String) {
            for (customSelection in listOfCustomSelections) {
                if (customSelection.selectionName == selectionName) {
                    deleteSelection(customSelection)
                    break;
                }
            }
        }

        /** Deletes the offline region of the given selection, if there is one, then removes the
         * selection from the list of custom selections and stores the list to the preferences.
         */
        fun deleteSelection(customSelection: RMCustomSelection) {
            // If listing fails, onError below does nothing, so the selection is kept.
            RMTopoDownloadsManager.offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
                override fun onList(offlineRegions: Array<OfflineRegion>) {
                    var isCached = false
                    for (offlineRegion in offlineRegions) {
                        // Matches a region to the selection by the name decoded from the region's
                        // metadata; only the first match is deleted.
                        if (getRegionName(offlineRegion) == customSelection.selectionName) {
                            isCached = true;
                            offlineRegion.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                                override fun onDelete() {
                                    // Removal from the list waits until the region is gone; if the
                                    // delete fails, onError does nothing and the selection is
                                    // kept.
                                    deleteSelectionFromListOfCustomSelections()
                                    Log.d(TAG, "onDelete: ${customSelection.selectionName} deleted from OfflineRegions.")
                                }

                                override fun onError(error: String) {
                                    // no-op
                                }
                            })
                            break
                        }
                    }
                    // With no matching region there is nothing to delete, so the selection is
                    // removed at once.
                    if (!isCached) {
                        deleteSelectionFromListOfCustomSelections()
                    }
                }

                private fun deleteSelectionFromListOfCustomSelections() {
                    if (!RMTopoDownloadsManager.modifyingExistingSelection) {
                        CommonUtils.showStyledToast(RMMapboxManager.activity_context, "${customSelection.selectionName} " + "deleted.", Toast.LENGTH_SHORT)
                    }

                    /** Delete selections from downloaded Offline Regions */
                    RMTopoDownloadsManager.instance.onDeleteOfflineRegions(customSelection.selectionName)

                    /* Also remove from the list of custom selections */
                    customSelection.setStatus(RMDownloadStatus.Deleted)
                    // Status is set to Deleted even if the selection is no longer in the list, and
                    // the list is saved either way.
                    if (listOfCustomSelections.contains(customSelection)) {
                        listOfCustomSelections.remove(customSelection)
                        Log.d(TAG, "deleteSelectionFromListOfCustomSelections: ${customSelection.selectionName} selection deleted from ListOfCustomSelections.");                    }
                    RMCustomSelections.storeToPrefs()
                }

                override fun onError(error: String) {
                    //no-op
                }
            })
        }

        /**
         * Returns a fixed value, unlike averageTileSize, which derives it from the downloads
         * manager's estimate.
         */
        fun actualAverageTileSize(): Double {
            // Fixed average tile size
            return 17387.0
        }

    }

    fun size(): Int {
        return listOfCustomSelections.size
    }

    fun getSelectionAtIndex(index: Int): RMCustomSelection {
        return listOfCustomSelections[index]
    }

    /**
     * Matches by selectionId rather than name, and returns -1 when nothing matches.
     */
    fun getSelectionIndexByID(selectionId: Int) : Int {
        for (i in listOfCustomSelections.indices) {
            if (listOfCustomSelections[i].selectionId == selectionId) {
                return i
            }
        }
        return -1
    }

    /**
     * A selection counts as valid when an entry with the same selectionId is in the list, even if
     * that entry is a different object.
     */
    fun isValidSelection(selection: RMCustomSelection) : Boolean {
        return getSelectionIndexByID(selection.selectionId) != -1
    }

    fun averageTileSize() : Double {
        // The estimate is scaled by one million, e.g. 0.02 gives 20000.0; the !! throws if no
        // estimate is set.
        val calculatedAverageTileSize = RMTopoDownloadsManager.instance.estimate!!*1000000;
        return calculatedAverageTileSize
    }
}
