/*
 * Converts geographic points into web map tile numbers at a zoom level and back into tile bounds,
 * and gives any corner of such bounds. A point becomes tile x and y in getTileNumber, and the
 * longitude and latitude helpers turn those numbers back into tile edges. Blocked tiles come from
 * scarpedApplication, which must be assigned first.
 */
package de.jalmetix.utils

import android.util.Pair
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import de.jalmetix.scarpedAPI.ScarpedApplication
import de.jalmetix.scarpedAPI.Vector3iArray

object RMTopoTilesManager {
    var scarpedApplication: ScarpedApplication? = null
    private var boughtTilesList: ArrayList<CommonUtils.Triplet<Int, Int, Int>>? = null

    enum class BOUNDS_CORNER {
        LEFT_BOTTOM, RIGHT_BOTTOM, RIGHT_TOP, LEFT_TOP
    }

    /**
     * Throws when scarpedApplication has not been assigned.
     */
    val gridBlockedTiles: Vector3iArray
        get() = scarpedApplication!!.blockedTiles

    fun getBoundsCorner(tileBounds: LatLngBounds, boundsCorner: BOUNDS_CORNER): LatLng {
        if (boundsCorner == BOUNDS_CORNER.LEFT_TOP) {
            return LatLng(tileBounds.latNorth, tileBounds.lonWest)
        } else if (boundsCorner == BOUNDS_CORNER.RIGHT_BOTTOM) {
            return LatLng(tileBounds.latSouth, tileBounds.lonEast)
        } else if (boundsCorner == BOUNDS_CORNER.RIGHT_TOP) {
            return LatLng(tileBounds.latNorth, tileBounds.lonEast)
        } else {
            // Any other value, which is LEFT_BOTTOM, gives the south-west corner.
            return LatLng(tileBounds.latSouth, tileBounds.lonWest)
        }
    }

    // the bought tiles are only handed out on the first call
    @Synchronized
    fun getGridBoughtTiles(): ArrayList<CommonUtils.Triplet<Int, Int, Int>> {
        // @Synchronized keeps two concurrent callers from both seeing null, so the entry is handed
        // out once. Every later call gets a new empty list.
        if (boughtTilesList == null) {
            boughtTilesList = ArrayList()
            boughtTilesList!!.add(
                CommonUtils.Triplet(
                    274,
                    180,
                    9
                )
            )
            return boughtTilesList!!
        }

        return ArrayList()
    }

    fun getTileBoundsForLatLngZoom(pointInsideTheTile: LatLng, zoom: Int): LatLngBounds {
        val tileNumber =
            getTileNumber(pointInsideTheTile.latitude, pointInsideTheTile.longitude, zoom)
        return tileNumberZoomToLatLngBounds(
            tileNumber.first,
            tileNumber.second,
            zoom
        )
    }

    private fun getTileNumber(lat: Double, lon: Double, zoom: Int): Pair<Int, Int> {
        // Longitude maps linearly onto 2^zoom columns. At zoom 1, longitude 0 gives (180/360)*2 =
        // 1.
        var xtile =
            Math.floor((lon + 180) / 360 * (1 shl zoom).toDouble()).toInt()
        // The Web Mercator row is counted from the north. At zoom 1, latitude 0 gives (1 - ln(0 +
        // 1)/π)/2*2 = 1.
        var ytile = Math.floor(
            (1 - Math.log(
                Math.tan(Math.toRadians(lat)) + 1 / Math.cos(
                    Math.toRadians(lat)
                )
            ) / Math.PI) / 2 * (1 shl zoom).toDouble()
        )
            .toInt()
        // Clamping keeps the tile inside 0..2^zoom-1. Longitude 180 would give column 2^zoom, and
        // latitudes beyond about ±85.05 give rows outside the grid.
        if (xtile < 0)
            xtile = 0
        if (xtile >= 1 shl zoom)
            xtile = (1 shl zoom) - 1
        if (ytile < 0)
            ytile = 0
        if (ytile >= 1 shl zoom)
            ytile = (1 shl zoom) - 1
        return Pair(xtile, ytile)
    }

    fun tileNumberZoomToLatLngBounds(x: Int, y: Int, zoom: Int): LatLngBounds {
        // calculate all 4 corners for tile as latitude and longitude values
        val tt = tileNumberToLatitude(y, zoom)
        // Rows grow southward, so row y+1 gives the tile's southern edge and column x+1 its
        // eastern edge.
        val tb = tileNumberToLatitude(y + 1, zoom)
        val tle = tileNumberToLongitude(x, zoom)
        val tr = tileNumberToLongitude(x + 1, zoom)

        return LatLngBounds.Builder()
            .include(
                LatLng(
                    tb,
                    tle
                )
            )                //leftbottom
            .include(
                LatLng(
                    tb,
                    tr
                )
            )                //rightbottom
            .include(
                LatLng(
                    tt,
                    tr
                )
            )                //righttop
            .include(
                LatLng(
                    tt,
                    tle
                )
            )                //lefttop
            .build()
    }

    private fun tileNumberToLongitude(x: Int, z: Int): Double {
        // Column x at zoom z starts at x/2^z of the 360-degree span. For example, x=1 and z=1 give
        // 0.
        return x / Math.pow(2.0, z.toDouble()) * 360.0 - 180
    }

    private fun tileNumberToLatitude(y: Int, z: Int): Double {
        // This is the inverse Mercator step. Row 0 gives n = π and about 85.05 degrees north, and
        // row 2^z gives -π and the same latitude south.
        val n = Math.PI - 2.0 * Math.PI * y / Math.pow(2.0, z.toDouble())
        return Math.toDegrees(Math.atan(Math.sinh(n)))
    }
}
