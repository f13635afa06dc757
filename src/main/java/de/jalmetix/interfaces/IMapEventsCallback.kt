/*
 * Declares the methods an implementer provides to react to map input and to serve map content. The
 * input covers taps on markers, regions, shapes, polylines, polygons and locations. The content
 * covers colours, intents, balloon info windows, waypoint-option animations, tile source and style
 * loading.
 */
package de.jalmetix.interfaces

import android.content.Intent
import android.graphics.PointF
import android.graphics.Rect

import de.jalmetix.scarpedAPI.ShapeObject

import java.io.File
import java.math.BigInteger

interface IMapEventsCallback {
    abstract fun getRegionPriceString(regionIndex: Long): String
    abstract fun onTapMarkerRegion(regionIndex: Long)
    abstract fun onTapMarkerFile(file: File)
    abstract fun anim_hideWpOptions()
    abstract fun anim_showWpOptions()
    /**
     * The nullable return type lets an implementer report that no Intent exists for the shape id,
     * so callers must handle null.
     */
    abstract fun getIntentForShape(id: BigInteger): Intent?
    abstract fun onPolylineClick(id: Long)
    abstract fun onPolygonClick(id: Long)
    abstract fun initBalloonInfoWindowWithShape(shapeObject: ShapeObject, markerPosition: PointF, mapviewRect: Rect)

    abstract fun startActivity(intent: Intent)
    /**
     * focused is a nullable Boolean, so implementers must handle null as well as true and false.
     */
    abstract fun getColorForShape(shapeId: BigInteger, focused: Boolean?): Int
    abstract fun setBalloonInfoWindowVisibility(visibility: Boolean)
    abstract fun onClickLocation(lonLat: PointF)
    abstract fun onLongClickLocation(lonLat: PointF)
    abstract fun updateTileSource()
    abstract fun onFollowUserModeChanged()
    abstract fun onShapeClick(shapeID: BigInteger, suggestMarkerLonLat: PointF)
    abstract fun onDidFinishLoadingStyle()
}
