package de.jalmetix.utils

import android.graphics.Bitmap
import java.util.Date

internal class LoadTrackImageFilesRunnable(val listener: LoadTrackImageFilesListener, val loadedImage: Bitmap) : Runnable {
    override fun run() {
        // runs on background thread

        synchronized(listener.manager.trackImageIcons) {
            // time when we started uploading to map
            listener.manager.lastTrackImageIconUpload = Date().time

            // next() needs a pending icon. The chain is only scheduled while the map holds at
            // least one entry.
            val it = listener.manager.trackImageIcons.entries.iterator()
            val entry = it.next()

            // remove icon image from pending icons
            listener.manager.trackImageIcons.remove(entry.key)

            // process in UI thread
            RMMapboxManager.runOnMapBoxMap(LoadTrackImageFilesAction(entry, this))

            // if there are any more pending icon images, process them at reduced rate
            if (listener.manager.trackImageIcons.isNotEmpty()) {
                // Reschedules itself every 100 ms until the map is empty, which lets the listener
                // start a fresh chain.
                CommonUtils.runOnBackgroundThread(listener.manager.BackgroundHandlerName, 100, this)
            }
        }
    }
}
