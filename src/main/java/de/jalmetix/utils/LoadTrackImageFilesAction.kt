/*
 * Adds one queued track icon bitmap to the map on the UI thread, under its entry key, but only
 * when getImage finds no image for that key yet.
 */
package de.jalmetix.utils

import android.graphics.Bitmap

internal class LoadTrackImageFilesAction(val entry: MutableMap.MutableEntry<String, Bitmap>, val runnable: LoadTrackImageFilesRunnable): () -> Unit{
    // runs on UI thread
    override operator fun invoke() {
        val iconImage = runnable.listener.map.getImage(entry.key)

        if (iconImage == null) {
            runnable.listener.map.addImage(entry.key, entry.value)
        }
    }
}
