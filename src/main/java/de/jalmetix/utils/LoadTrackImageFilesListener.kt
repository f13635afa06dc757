/*
 * Receives finished image loads and queues each non-null bitmap under its icon id in the manager's
 * shared trackImageIcons map, always while holding that map's lock. Only a bitmap arriving at an
 * empty map schedules a LoadTrackImageFilesRunnable on the background handler. Later bitmaps just
 * join the queue, which that runnable drains one entry at a time. The started, failed and
 * cancelled callbacks do nothing.
 */
package de.jalmetix.utils

import android.graphics.Bitmap
import android.view.View
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import java.util.Date

internal class LoadTrackImageFilesListener(val iconImageId: String, val map: MapboxMap, val manager: RMTopoManager) : ImageLoadingListener {
    // runs on UI thread
    override fun onLoadingStarted(imageUri: String?, view: View?) {        }

        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {        }

        override fun onLoadingCancelled(imageUri: String?, view: View?) {        }

        // runs on UI thread
        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
            if (loadedImage != null) {
                synchronized(manager.trackImageIcons) {
                    if (manager.trackImageIcons.isEmpty()) {
                        manager.trackImageIcons[iconImageId] = loadedImage
                        val runnable = LoadTrackImageFilesRunnable(this, loadedImage)
                        // The delay keeps at least 100 ms after lastTrackImageIconUpload: last
                        // upload 1000, now 1050 gives 50 ms; now 1200 gives max(0, -100) = 0.
                        CommonUtils.runOnBackgroundThread(manager.BackgroundHandlerName, kotlin.math.max(0L, (manager.lastTrackImageIconUpload + 100) - Date().time), runnable)
                    } else {
                        manager.trackImageIcons[iconImageId] = loadedImage
                    }
                }
            }
    }
}
