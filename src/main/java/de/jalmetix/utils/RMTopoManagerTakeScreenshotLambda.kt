/*
 * Takes a snapshot of the current map and writes it as a JPEG into the tmp folder of the app's
 * external cache. It then reports the file path, or the exception text, to the given callback.
 * Without a map nothing happens, and neither callback method is called.
 */
package de.jalmetix.utils

import android.graphics.Bitmap
import com.mapbox.mapboxsdk.maps.MapboxMap
import de.jalmetix.interfaces.ITakeScreenshot
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

internal class RMTopoManagerTakeScreenshotLambda(private val callback: ITakeScreenshot) : () -> Unit {

    override fun invoke() {

        val map = RMMapboxManager.mapviewMap
        if (map != null) {
            map.snapshot(object : MapboxMap.SnapshotReadyCallback {
                override fun onSnapshotReady(snapshot: Bitmap) {
                    val sdf = SimpleDateFormat("yyyyMMdd_HHmmss")
                    val currentDateAndTime = sdf.format(Date())

                    val cacheRoot: File = Application.getInstance().externalCacheDir

                    // The name is local time to the second, so two snapshots taken in the same
                    // second share a path. A missing tmp folder shows up as a
                    // FileNotFoundException.
                    val path = cacheRoot.absolutePath + "/tmp/" + currentDateAndTime + ".jpg"
                    var out: FileOutputStream
                    try {
                        out = FileOutputStream(path)
                        // Quality 100 is the highest JPEG setting.
                        snapshot.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.flush()
                        out.close()
                        callback.onScreenshotReady(path)
                        return
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        callback.onScreenshotFailed(e.toString())
                        return
                    } catch (e: IOException) {
                        e.printStackTrace()
                        callback.onScreenshotFailed(e.toString())
                        return
                    }

                    callback.onScreenshotFailed("Unknown reason.");
                }
            })
        }
    }
}
