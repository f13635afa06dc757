/*
 * Holds the state of the topo map in one shared instance. It creates the Mapbox map view once,
 * keeps it across screens, and turns track, shape, route, region, flight-zone, symbol and label
 * data into map sources, layers, polylines and markers. Most methods build their data on the
 * calling thread and queue the map change through runOnMap, which runs it on the main thread once
 * RMMapboxManager has a map. Maps from ids to polylines and markers, locked on themselves, let
 * later calls find and replace what earlier calls added. Style layers are placed above or below
 * named order-mark layers, so overlays keep their stacking whatever order they are added in.
 */
package de.jalmetix.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.os.Bundle
import android.os.Looper
import android.util.Pair
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.Polyline
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.RasterSource
import com.mapbox.mapboxsdk.style.sources.TileSet
import com.mapbox.mapboxsdk.utils.ColorUtils

import de.jalmetix.interfaces.IMapEventsCallback
import de.jalmetix.interfaces.IOverlay
import de.jalmetix.interfaces.ITakeScreenshot
import de.jalmetix.scarpedAPI.DynamicRegionsAPI
import de.jalmetix.scarpedAPI.GeodCoordFloat
import de.jalmetix.scarpedAPI.RoutingServerRequests
import de.jalmetix.scarpedAPI.TrackManagerAPI
import de.jalmetix.scarpedAPI.scarpedAPI

import org.json.JSONObject

import java.io.File
import java.math.BigInteger
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Drives the 2D topo map (Mapbox) of RMTopoMap: map view and its lifecycle, camera, track,
 * shape, route, symbol and label overlays, region and flight-zone selection, tile and MetGis
 * layers. One shared instance, see getInstance().
 */
class RMTopoManager {

    // ---------------------------------------------------------------- state

    internal val BackgroundHandlerName = "BackgroundOperationsTopoManager"

    // pending track image icons (id -> bitmap), drained by LoadTrackImageFilesRunnable
    internal val trackImageIcons = HashMap<String, Bitmap>()
    /**
     * Volatile, so a write on one thread is seen by reads on another without a lock.
     */
    @Volatile internal var lastTrackImageIconUpload: Long = 0

    // ids of tracks whose static overlay exists on the map
    internal val existingTrackLayers = HashSet<Int>()

    // image features of each rendered track, uploaded together by uploadTrackImageFeaturesToMapView
    private val trackImageFeatures = HashMap<Int, List<Feature>>()

    internal val regionSelectionMinZoom = 5.0

    /**
     * showRegionSelection decides whether updateCategory draws any regions. Both it and
     * showRoutingOverlay make checkTrackingToBeEnabled stop following the user.
     */
    var showBound = false
    var showRegionSelection = false
    var showRoutingOverlay = false
    /**
     * flightZoneSelection lets onClickLocation collect corners; showShapesOverlay lets
     * renderShapeLayer add shape lines instead of only removing them.
     */
    private var flightZoneSelection = false
    private var showShapesOverlay = false
    private var overlay: IOverlay? = null

    /**
     * Region name to its rectangle, read by updateCategory with left/right as longitude and
     * top/bottom as latitude. parseRegionObjects replaces the whole map.
     */
    private var regionRects = HashMap<String, RectF>()
    /**
     * Region name labels on the map; updateCategory swaps the whole list while holding the lock on
     * it.
     */
    private val regionMarkers = ArrayList<Marker>()

    /**
     * Corners tapped so far, in tap order; cleared when the selection is switched off.
     */
    private val flightZonePoints = ArrayList<Point>()

    /**
     * These two maps are kept in step: shape id to its polyline, and polyline id back to shape id,
     * so a click on a line can find its shape. Both change only while the lock on shapePolylines
     * is held.
     */
    private val shapePolylines = HashMap<BigInteger, Polyline>()
    private val polylineShapeIds = HashMap<Long, BigInteger>()
    /**
     * Middle point of the last highlighted shape and the target of
     * animateToSelectedShapeMarkerPosition; null after unhighlightShapes.
     */
    private var selectedShapePosition: LatLng? = null

    /**
     * Track id to its live-tracking label marker.
     */
    private val mltLabels = HashMap<Int, Marker>()

    /**
     * The selection rectangle line and the size label in its middle. Both are only touched inside
     * runOnMap blocks, so on the main thread.
     */
    private var customRectPolyline: Polyline? = null
    private val middleMarkers = ArrayList<Marker>()

    /**
     * Guards InitializeMapview, so this instance creates the map view and its listeners only once.
     */
    private var mapViewCreated = false
    // topo map screens between onTopoMapStart and onTopoMapStop
    private var startedScreens = 0

    // ---------------------------------------------------------------- map view and lifecycle

    /**
     * Creates the map view once (it is kept for every later topo map screen) and registers the map
     * listeners once the map is ready.
     */
    fun InitializeMapview(savedInstanceState: Bundle?, context: Context) {
        // The contexts are updated on every call, even when the map view already exists.
        Companion.context = context
        RMMapboxManager.context = context

        if (!mapViewCreated) {
            mapViewCreated = true
            RMMapboxManager.startMapboxAccountManager(context)
            RMMapboxManager.OnMyLocationTrackingModeChangeListener = {
                mapEventsListener?.onFollowUserModeChanged()
            }
            RMMapboxManager.createMapView(savedInstanceState)
            RMMapboxManager.onMapViewCreate(savedInstanceState)
            // A newly loaded style holds none of the layers added before it, so the order marks
            // are added again after each style load.
            RMMapboxManager.mapView?.addOnDidFinishLoadingStyleListener {
                RMTopoManagerAddOrderLayers()
                RMTopoManagerOnDidFinishLoadingStyle()
                mapEventsListener?.onDidFinishLoadingStyle()
            }
            // Two actions are queued on the map: the initialisation, and one that adds the order
            // marks and sends polyline clicks to onPolylineClick.
            runOnMap(RMTopoManagerInitializeMapview(this, context))
            runOnMap {
                RMTopoManagerAddOrderLayers()
                RMMapboxManager.mapviewMap?.setOnPolylineClickListener { polyline ->
                    onPolylineClick(polyline)
                }
            }
        }
    }

    /**
     * Puts the map view into the screen's placeholder (taking it out of an earlier screen).
     */
    fun onTopoMapStart(activity: Context) {
        // The counter goes up before the early return, so onTopoMapStop stays balanced even
        // without a map view.
        startedScreens++
        currentActivity = activity
        RMMapboxManager.activity_context = activity
        val mapView = RMMapboxManager.mapView ?: return
        if (activity is android.app.Activity) {
            // The placeholder is looked up by name in the activity's package. An unknown name
            // gives id 0, findViewById then finds nothing, and the map view stays where it is.
            val placeholderId = activity.resources.getIdentifier("id/mapview_placeholder", null, activity.packageName)
            val placeholder = activity.findViewById<ViewGroup>(placeholderId)
            // A view can have only one parent, so the map view leaves its old placeholder before
            // joining the new one. Index 0 puts it behind the screen's other children.
            if (placeholder != null && mapView.parent !== placeholder) {
                (mapView.parent as? ViewGroup)?.removeView(mapView)
                placeholder.addView(mapView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        RMMapboxManager.onMapViewStart()
    }

    fun onTopoMapResume(activity: Context) {
        currentActivity = activity
        RMMapboxManager.activity_context = activity
        if (RMMapboxManager.mapView != null) {
            RMMapboxManager.onMapViewResume()
        }
    }

    fun onTopoMapPause() {
        if (RMMapboxManager.mapView != null) {
            RMMapboxManager.onMapViewPause()
        }
    }

    /** A topo map screen started on top of another one stops the lower one only after its own start. */
    fun onTopoMapStop() {
        // Example: screen A starts (1), screen B starts (2), A stops (1) and the map keeps
        // running; B stops (0), which stops the map view and clears currentActivity.
        startedScreens--
        if (startedScreens > 0) {
            return
        }
        if (RMMapboxManager.mapView != null) {
            RMMapboxManager.onMapViewStop()
        }
        currentActivity = null
    }

    fun setOverlay(overlay: IOverlay?) {
        this.overlay = overlay
    }

    /**
     * Called by RMMapboxManager when the map is ready: zoom changes go to the overlay, and the
     * selection rectangle follows the camera.
     */
    fun setOnCameraChangeListener() {
        RMMapboxManager.mapviewMap?.addOnCameraIdleListener {
            // tileSourceZoomLevel is a whole level, so the overlay hears only when the level
            // changes, not on every camera move, and it is given the exact zoom.
            val zoom = RMMapboxManager.tileSourceZoomLevel
            if (zoom != lastZoom) {
                lastZoom = zoom
                overlay?.onZoom(RMMapboxManager.mapviewZoomLevel)
            }
            // While the selection is shown, the rectangle is redrawn for the new visible area
            // after every camera move.
            if (drawSelectionEnabled) {
                drawCustomRectF()
            }
        }
    }

    fun invalidateMapView() {
        CommonUtils.runOnMainThread(Runnable { RMMapboxManager.mapView?.invalidate() })
    }

    fun takeScreenshot(callback: ITakeScreenshot) {
        // Creates the tmp folder in the external cache before the screenshot is queued.
        File(Application.getInstance().externalCacheDir, "tmp").mkdirs()
        runOnMap(RMTopoManagerTakeScreenshotLambda(callback))
    }

    // ---------------------------------------------------------------- camera

    /** first = latitude, second = longitude */
    fun setMapCenter(center: Pair<Float, Float>) {
        // The pair is latitude first, the same order LatLng takes.
        val target = LatLng(center.first.toDouble(), center.second.toDouble())
        runOnMap {
            RMMapboxManager.mapviewMap?.setCameraPosition(CameraPosition.Builder().target(target).build())
        }
    }

    fun setMapZoom(zoom: Float) = runOnMap(RMTopoManagerSetMapZoom(zoom))

    /** distance: camera distance in meters, turned into a zoom level */
    fun setMapInitialZoom(distance: Float) = runOnMap(RMTopoManagerSetMapInitialZoom(distance))

    fun setMapMinZoomLevel(zoom: Int) = runOnMap(RMTopoManagerSetMapMinZoomLevel(zoom))

    fun setCameraToOverview() = runOnMap(RMTopoManagerSetCameraToOverview(this))

    fun getCameraPosition(): LatLng {
        // With no map or no camera the result is a default LatLng.
        return RMMapboxManager.mapviewMap?.cameraPosition?.target ?: LatLng()
    }

    fun getCameraZoomLevel(): Double = RMMapboxManager.mapviewZoomLevel

    /** The camera target as {"lat":..,"lon":..}; null while there is no map. */
    fun getCenterJson(): String? {
        // Example: camera at 47.3, 11.4 gives {"lat":47.3,"lon":11.4}.
        val target = RMMapboxManager.mapviewMap?.cameraPosition?.target ?: return null
        return JSONObject().put("lat", target.latitude).put("lon", target.longitude).toString()
    }

    /** centerJson as written by getCenterJson; an empty text leaves the camera alone. */
    fun restoreMapStateFromPrefs(centerJson: String?, zoom: Float) {
        if (centerJson.isNullOrEmpty()) {
            return
        }
        // JSONObject throws on malformed text or a missing key. Centre and zoom are queued as
        // separate map actions, centre first.
        val json = JSONObject(centerJson)
        setMapCenter(Pair(json.getDouble("lat").toFloat(), json.getDouble("lon").toFloat()))
        setMapZoom(zoom)
    }

    /** The LatLng extra under key as (latitude, longitude). */
    fun getFlyToPosition(intent: Intent, key: String): Pair<Float, Float> {
        // The extra must be present; a missing one throws.
        val position = intent.getParcelableExtra<LatLng>(key)!!
        return Pair(position.latitude.toFloat(), position.longitude.toFloat())
    }

    /**
     * rect: left = west, top = north, right = east, bottom = south (the routing bounding box).
     */
    fun zoomToBoundingBox(rect: RectF?, animated: Boolean, keepBearing: Boolean, withPadding: Boolean) {
        if (rect == null) {
            return
        }
        // Example: left 10, top 48, right 12, bottom 46 gives bounds from (48, 10) to (46, 12) in
        // latitude, longitude order.
        val bounds = LatLngBounds.Builder()
                .include(LatLng(rect.top.toDouble(), rect.left.toDouble()))
                .include(LatLng(rect.bottom.toDouble(), rect.right.toDouble()))
                .build()
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            // 40 dp on every side keeps the box away from the screen edges.
            val padding = if (withPadding) CommonUtils.convertDpToPixel(40f).toInt() else 0
            val camera = map.getCameraForLatLngBounds(bounds, intArrayOf(padding, padding, padding, padding))
                    ?: return@runOnMap
            // keepBearing copies the map's current bearing into the fitted camera.
            val position = if (keepBearing) CameraPosition.Builder(camera).bearing(map.cameraPosition.bearing).build() else camera
            if (animated) {
                RMTopoManagerDrawOverlayCamera(position)()
            } else {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(position))
            }
        }
    }

    fun animateToSelectedShapeMarkerPosition() {
        val position = selectedShapePosition ?: return
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            // Only the target moves; the zoom stays as it is.
            RMTopoManagerDrawOverlayCamera(CameraPosition.Builder().target(position).zoom(map.cameraPosition.zoom).build())()
        }
    }

    /** lonLat: x = longitude, y = latitude; null while there is no map. */
    fun convertToViewCoordinates(lonLat: PointF): PointF? {
        // LatLng takes latitude first, so y and x are swapped here.
        return RMMapboxManager.mapviewMap?.projection?.toScreenLocation(LatLng(lonLat.y.toDouble(), lonLat.x.toDouble()))
    }

    /** The screen hears of the change through the location plugin (see InitializeMapview). */
    fun userFollowLocation(follow: Boolean) {
        RMMapboxManager.followUserMode = follow
    }

    fun isUserFollowLocationActive(): Boolean = RMMapboxManager.followUserMode

    fun onUserLocationOverlayClick() {
        userFollowLocation(!isUserFollowLocationActive())
    }

    /** Following the user would move the map away from a region selection or a route being planned. */
    fun checkTrackingToBeEnabled() {
        if ((showRegionSelection || showRoutingOverlay) && isUserFollowLocationActive()) {
            userFollowLocation(false)
        }
    }

    // ---------------------------------------------------------------- tiles

    fun updateTileSource(winter: Boolean) {
        // sets the summer or winter style in the tile server address
        RMWebSourceTileLayer(winter)
        // The base string reflects the season set on the previous line.
        val url = RMWebSourceTileLayer.tileServerBaseString
        // without a configured tile server the map keeps its style's own tiles
        if (url.isEmpty()) {
            return
        }
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            map.removeLayer(LayerNameTopoTiles)
            map.removeSourceNoThrow(SourceNameTopoTiles)
            // 256 is the tile size in pixels, and "2.1.0" is the TileJSON version of the tile set.
            // The layer goes below the lower track order mark, so the tiles stay under the tracks.
            map.addSource(RasterSource(SourceNameTopoTiles, TileSet("2.1.0", url), 256))
            map.addLayerBelowNoThrow(RasterLayer(LayerNameTopoTiles, SourceNameTopoTiles), LayerNameOrderMarkTracksLower)
        }
    }

    /** index: the forecast step of the layer (0 based); LayerType.none removes the layer. */
    fun selectMetGisLayer(type: MetGisWebSourceTileLayer.LayerType, index: Int) {
        // the tile URL needs the MetGis key; without it no layer is shown
        val url = if (type != MetGisWebSourceTileLayer.LayerType.none && MetGisWebSourceTileLayer.mMetgisKey != null)
            // Example: LayerType.none gives no URL, so the queued action only removes the old
            // layer.
            MetGisWebSourceTileLayer.getMetgisTileSourceURL(type, index) else null
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            map.removeLayer(LayerNameMetGis)
            map.removeSourceNoThrow(SourceNameMetGis)
            if (url != null) {
                map.addSource(RasterSource(SourceNameMetGis, TileSet("2.1.0", url), 256))
                // An opacity of 0.6 keeps the topo tiles visible underneath.
                map.addLayerBelowNoThrow(RasterLayer(LayerNameMetGis, SourceNameMetGis).withProperties(PropertyFactory.rasterOpacity(0.6f)),
                        LayerNameOrderMarkTracksLower)
            }
        }
        // The legend is updated at once, while the layer change waits for the map.
        overlay?.setMetgisLayerLegendImageResource(type)
    }

    // ---------------------------------------------------------------- tracks

    fun getColorForTrackId(trackId: Int): Int {
        val api = trackManagerAPI
        // Checks run in order: the recording track, then multi live tracking, then the origin
        // group. Example: a recording imported track still gets the recording colour.
        val color = when {
            trackId == api.currentlyRecordingTrack -> api.currentlyRecordingTrackColor
            api.isMultiLiveTrackingTrack(trackId) -> api.getMultiLiveTrackingTrackColor(mltUid(trackId), true)
            else -> when (api.getOriginGroup(trackId)) {
                TrackManagerAPI.getOriginGroupImported() -> api.gpxImportTrackColor
                TrackManagerAPI.getOriginGroupShared() -> api.sharedTrackColor
                else -> api.userTrackColor
            }
        }
        return CommonUtils.getColor(color)
    }

    private fun mltUid(trackId: Int): Long {
        val ids = trackManagerAPI.multiLiveTrackingTrackIds
        // This is a linear search over all live-tracking tracks. 0 comes back when the track id is
        // not among them.
        for (i in 0 until ids.size().toInt()) {
            if (ids.get(i).trackId == trackId) {
                return ids.get(i).uid
            }
        }
        return 0
    }

    /** All samples of the track as one line feature. */
    private fun trackFeatureCollection(trackId: Int): FeatureCollection {
        val api = trackManagerAPI
        val points = ArrayList<Point>()
        // One-element arrays serve as out parameters and are reused for every sample.
        val lat = FloatArray(1)
        val lon = FloatArray(1)
        val height = FloatArray(1)
        val count = api.calculateSampleCount(trackId)
        for (i in 0 until count) {
            api.calculateLatLonHeightShort(trackId, i, lat, lon, height)
            // GeoJSON points take longitude first.
            points.add(Point.fromLngLat(lon[0].toDouble(), lat[0].toDouble()))
        }
        val feature = Feature.fromGeometry(LineString.fromLngLats(points))
        // Every track line starts unselected.
        feature.addBooleanProperty(PropertySelected, false)
        return FeatureCollection.fromFeatures(listOf(feature))
    }

    fun trackOverlayExists(trackId: Int): Boolean {
        // The set is also changed on the background thread, so reads take the lock too.
        synchronized(existingTrackLayers) {
            return existingTrackLayers.contains(trackId)
        }
    }

    fun createTrackOverlay(trackId: Int) {
        // Features and colour are computed on the calling thread; only the map change waits in
        // runOnMap.
        runOnMap(RMTopoManagerCreateTrackOverlay(trackId, trackFeatureCollection(trackId), getColorForTrackId(trackId)))
    }

    fun showTrack(trackId: Int) = runOnMap(RMTopoManagerShowTrackLambda(trackId))

    fun hideTrack(trackId: Int) = runOnMap(RMTopoManagerHideTrack(trackId))

    fun hideAllTracks() = runOnMap(RMTopoManagerHideAllTracks)

    /** forceUpdate rebuilds the overlay from the track's samples and uploads its images at once. */
    fun updateTrackRendering(trackId: Int, render: Boolean, forceUpdate: Boolean) {
        // forceUpdate drops the id first, so trackOverlayExists reports false until the overlay
        // has been built again. The work runs on the named background thread.
        if (forceUpdate) {
            synchronized(existingTrackLayers) {
                existingTrackLayers.remove(trackId)
            }
        }
        CommonUtils.runOnBackgroundThread(BackgroundHandlerName, RMTopoManagerUpdateTrackRendering(this, render, trackId, forceUpdate))
    }

    /** updateImages: also drop the track's images from the map. */
    fun removeTrack(trackId: Int, updateImages: Boolean) {
        // The id leaves the set at once, before the queued removal from the map runs.
        synchronized(existingTrackLayers) {
            existingTrackLayers.remove(trackId)
        }
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            // layers first: a source can't go while a layer uses it
            map.removeLayer(LayerBaseNameTrack + trackId.toString())
            map.removeLayer(LayerBaseNameDynTrack + trackId.toString())
            map.removeSourceNoThrow(SourceBaseNameTrack + trackId.toString())
            map.removeSourceNoThrow(SourceBaseNameDynTrack + trackId.toString())
        }
        // The track's image features are dropped, and every remaining one is uploaded again.
        if (updateImages) {
            synchronized(trackImageFeatures) {
                trackImageFeatures.remove(trackId)
            }
            uploadTrackImageFeaturesToMapView()
        }
    }

    /** The dynamic overlay of the track follows its new sample. */
    fun onTrackSampleAdded(trackId: Int, lat: Float, lon: Float) {
        // Samples of tracks without an overlay are ignored. The track being recorded is the
        // exception and gets its line before an overlay exists.
        if (!trackOverlayExists(trackId) && trackId != trackManagerAPI.currentlyRecordingTrack) {
            return
        }
        // Each new sample reads every sample of the track again through trackFeatureCollection.
        runOnMap(RMTopoManagerOnTrackSampleAdded(trackFeatureCollection(trackId), this, trackId, lon, lat))
    }

    // ---------------------------------------------------------------- track images

    /**
     * Reads the track's images (path and position, from the track's JSON) when it is rendered and
     * images are shown; otherwise drops them. upload: put the change on the map at once.
     */
    fun updateTrackImagesRendering(trackId: Int, render: Boolean, upload: Boolean) {
        val features = ArrayList<Feature>()
        // Images are read only when the track is rendered, image rendering is on and the track
        // exists; otherwise features stays empty and the track's entry is dropped.
        if (render && trackManagerAPI.renderingTrackImages && trackManagerAPI.trackExists(trackId)) {
            val json = trackManagerAPI.getTrackJson(trackId)
            // A track without JSON or without an "images" array yields no features.
            val images = if (json == null) null else JSONObject(json).optJSONArray("images")
            for (i in 0 until (images?.length() ?: 0)) {
                val image = images!!.getJSONObject(i)
                val path = image.optString("path")
                // The icon id comes from the file path, so images with the same path share one map
                // image. Example: a path "/p/a.jpg" gives "TRACK_IMAGE_/p/a.jpg".
                val iconId = "TRACK_IMAGE_" + path
                val feature = Feature.fromGeometry(Point.fromLngLat(image.optDouble("lon"), image.optDouble("lat")))
                feature.addStringProperty(PropertyIconImage, iconId)
                features.add(feature)
                val map = RMMapboxManager.mapviewMap
                if (map != null) {
                    // Loading needs a map to put the bitmap on. Without a map the feature is still
                    // kept, but no image is requested.
                    CommonUtils.getImageLoader().loadImage("file://" + path, LoadTrackImageFilesListener(iconId, map, this))
                }
            }
        }
        synchronized(trackImageFeatures) {
            // An empty list removes the entry, so later uploads carry nothing for this track.
            if (features.isEmpty()) trackImageFeatures.remove(trackId) else trackImageFeatures[trackId] = features
        }
        if (upload) {
            uploadTrackImageFeaturesToMapView()
        }
    }

    fun uploadTrackImageFeaturesToMapView() {
        // All tracks' images are merged into one collection, because they share one source and one
        // layer.
        val features = ArrayList<Feature>()
        synchronized(trackImageFeatures) {
            for (list in trackImageFeatures.values) {
                features.addAll(list)
            }
        }
        val collection = FeatureCollection.fromFeatures(features)
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            // The first upload creates the source and the layer; later uploads only replace the
            // data. Each feature names its icon in PropertyIconImage. Overlap is allowed so that
            // images close together all show.
            val source = map.getSource(SourceNameTrackImages) as? GeoJsonSource
            if (source != null) {
                source.setGeoJson(collection)
            } else {
                map.addSource(GeoJsonSource(SourceNameTrackImages, collection))
                val layer = SymbolLayer(LayerNameTrackImages, SourceNameTrackImages).withProperties(
                        PropertyFactory.iconImage(Expression.toString(Expression.get(PropertyIconImage))),
                        PropertyFactory.iconSize(0.25f),
                        PropertyFactory.iconAllowOverlap(true))
                map.addLayerAboveNoThrow(layer, LayerNameOrderMarkTrackImagesLower)
            }
        }
    }

    fun clearTracksImages() {
        synchronized(trackImageFeatures) {
            trackImageFeatures.clear()
        }
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            map.removeLayer(LayerNameTrackImages)
            map.removeSourceNoThrow(SourceNameTrackImages)
        }
    }

    // ---------------------------------------------------------------- shapes

    private val shapeDatabaseAPI
        get() = ScarpedApp.getInstance().getScarpedApp().shapeDatabaseAPI

    /**
     * The API is looked up again on each access.
     */
    private val shapeLayerAPI
        get() = ScarpedApp.getInstance().getScarpedApp().shapeLayerAPI

    private fun shapeColor(shapeId: BigInteger, highlighted: Boolean): Int {
        // A colour from the listener wins; when there is no listener or it returns null, the shape
        // database colours are used.
        return mapEventsListener?.getColorForShape(shapeId, highlighted)
                ?: CommonUtils.getColor(if (highlighted) shapeDatabaseAPI.getShapeHighlightColor(shapeId) else shapeDatabaseAPI.getShapeColor(shapeId))
    }

    private fun shapePoints(shapeId: BigInteger): List<LatLng> {
        val coordinates = shapeDatabaseAPI.getShapeGeometryInGeodCoordinates(shapeId)
        val points = ArrayList<LatLng>()
        for (i in 0 until coordinates.size().toInt()) {
            val coordinate = coordinates.get(i).geodCoord
            points.add(LatLng(coordinate.lat.toDouble(), coordinate.lon.toDouble()))
        }
        return points
    }

    /** Draws the shape as a clickable line in the given colour (replacing an earlier one). */
    fun addShape(shapeId: BigInteger, color: Int) {
        val points = shapePoints(shapeId)
        // A line needs at least two points; shorter shapes are not drawn.
        if (points.size < 2) {
            return
        }
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            synchronized(shapePolylines) {
                // Under the lock, any earlier line of the shape is removed from both maps and from
                // the map view before the new line is stored in both.
                shapePolylines.remove(shapeId)?.let {
                    polylineShapeIds.remove(it.id)
                    map.removePolyline(it)
                }
                val polyline = map.addPolyline(PolylineOptions().addAll(points).color(color).width(3f))
                shapePolylines[shapeId] = polyline
                polylineShapeIds[polyline.id] = shapeId
            }
        }
    }

    private fun removeShape(shapeId: BigInteger) {
        synchronized(shapePolylines) {
            // An unknown shape has nothing to remove.
            val polyline = shapePolylines.remove(shapeId) ?: return
            polylineShapeIds.remove(polyline.id)
            // The maps are updated at once; only the removal from the map view is queued.
            runOnMap(RMTopoManagerRemoveShapeOverlays(polyline))
        }
    }

    fun removeShapeOverlays() {
        synchronized(shapePolylines) {
            // One removal is queued per line, then both maps are emptied together under the lock.
            for (polyline in shapePolylines.values) {
                runOnMap(RMTopoManagerRemoveShapeOverlays(polyline))
            }
            shapePolylines.clear()
            polylineShapeIds.clear()
        }
    }

    fun updateColorForShapeId(shapeId: BigInteger, color: Int) {
        runOnMap {
            // The line is looked up when the block runs, not when it is queued.
            val polyline = synchronized(shapePolylines) { shapePolylines[shapeId] } ?: return@runOnMap
            polyline.color = color
        }
    }

    fun showShapes(show: Boolean) {
        showShapesOverlay = show
        // Turning shapes on redraws them from the layers' current state; turning them off removes
        // every shape line.
        if (show) {
            updateClickablePathOverlaysForShapes()
        } else {
            removeShapeOverlays()
        }
    }

    /** Shows or removes the shapes of the shape layer. */
    fun renderShapeLayer(shapeLayerId: Long, enabled: Boolean) {
        val renderables = shapeLayerAPI.listShapeRenderablesInLayer(shapeLayerId)
        for (i in 0 until renderables.size().toInt()) {
            val shapeId = shapeDatabaseAPI.getShapeIDFromShapeRenderableID(renderables.get(i))
            if (shapeId == scarpedAPI.getInvalidShapeID()) {
                continue
            }
            // A layer that is enabled while the shapes overlay is hidden still has its lines
            // removed.
            if (enabled && showShapesOverlay) {
                addShape(shapeId, shapeColor(shapeId, false))
            } else {
                removeShape(shapeId)
            }
        }
    }

    /** Brings the shape lines on the map in line with the enabled shape layers. */
    fun updateClickablePathOverlaysForShapes() {
        val layerIds = shapeLayerAPI.listShapeLayerIDs()
        for (i in 0 until layerIds.size().toInt()) {
            val layerId = layerIds.get(i)
            renderShapeLayer(layerId, shapeLayerAPI.isRenderingEnabled(layerId))
        }
    }

    fun getPolylineShapeID(polylineId: Long): BigInteger {
        synchronized(shapePolylines) {
            // Unknown polyline ids map to the invalid shape id.
            return polylineShapeIds[polylineId] ?: scarpedAPI.getInvalidShapeID()
        }
    }

    /** Tracks are drawn as style layers, not as polylines, so no polyline belongs to a track. */
    fun getPolylineTrackID(polylineId: Long): Int = TrackManagerAPI.getInvalidTrackId()

    private fun onPolylineClick(polyline: Polyline) {
        val listener = mapEventsListener ?: return
        // The listener hears of every polyline click. Only a shape's line also reports the shape
        // with its middle point, x = longitude, y = latitude. Example: 5 points give index 2.
        listener.onPolylineClick(polyline.id)
        val shapeId = getPolylineShapeID(polyline.id)
        if (shapeId != scarpedAPI.getInvalidShapeID()) {
            val points = polyline.points
            val middle = points[points.size / 2]
            listener.onShapeClick(shapeId, PointF(middle.longitude.toFloat(), middle.latitude.toFloat()))
        }
    }

    fun highlightShape(shapeId: BigInteger) {
        val points = shapePoints(shapeId)
        if (points.isEmpty()) {
            return
        }
        // Middle point by index: 4 points give index 2.
        selectedShapePosition = points[points.size / 2]
        val geometry = LineString.fromLngLats(points.map { Point.fromLngLat(it.longitude, it.latitude) })
        // Source and layer are built on the calling thread; only adding them to the map is queued.
        val source = GeoJsonSource(SHAPE_HIGHLIGHT_SOURCE_ID, FeatureCollection.fromFeatures(listOf(Feature.fromGeometry(geometry))))
        val layer = LineLayer(SHAPE_HIGHLIGHT_LAYER_ID, SHAPE_HIGHLIGHT_SOURCE_ID).withProperties(
                PropertyFactory.lineColor(shapeColor(shapeId, true)),
                PropertyFactory.lineWidth(CommonUtils.convertDpToPixel(4f)))
        runOnMap(RMTopoManagerHighlightShape(source, layer))
    }

    fun unhighlightShapes() {
        selectedShapePosition = null
        runOnMap(RMTopoManagerUnhighlightShapesLambda)
    }

    fun closeAllToolTipsOnMapView() {
        // The balloon window is hidden at once; the map tooltip and marker selection are cleared
        // on the map.
        mapEventsListener?.setBalloonInfoWindowVisibility(false)
        runOnMap {
            RMTopoManagerHideBalloon()
            RMMapboxManager.mapviewMap?.deselectMarkers()
        }
    }

    // ---------------------------------------------------------------- routing

    /** The path slot of RoutingOverlayHelper that matches the route render mode. */
    fun getSelectedColorization(): Int = RoutingOverlayHelper.getRouteRenderMode().ordinal

    /** Draws the route, each piece in the colour of the render mode (slope, way type or one colour). */
    fun drawRoute(routeId: Long) {
        // An invalid id or a route that can't be found removes any drawn route.
        val route = if (routeId == scarpedAPI.getInvalidRouteID()) null else RoutingOverlayHelper.getRoute(routeId)
        if (route == null) {
            undrawRoute()
            return
        }
        val points = route.points
        val distances = ArrayList<Float>()
        val elevations = ArrayList<Float>()
        val slopes = ArrayList<Float>()
        val wayTypes = ArrayList<Short>()
        RoutingOverlayHelper.getRouteSeries(routeId, distances, elevations, slopes, wayTypes)
        val mode = RoutingOverlayHelper.getRouteRenderMode()
        val features = ArrayList<Feature>()
        // There is one two-point feature per segment. The segment from point i-1 to point i takes
        // slopes[i] or wayTypes[i], and falls back to the single colour when the series is
        // shorter. Example: 3 points and 2 slopes give a slope colour for segment 1 and the single
        // colour for segment 2.
        for (i in 1 until points.size().toInt()) {
            val a = points.get(i - 1).geodCoord
            val b = points.get(i).geodCoord
            val color = when {
                mode == RoutingServerRequests.RenderMode.Slope && i < slopes.size -> RoutingOverlayHelper.getSlopeColorInt(slopes[i])
                mode == RoutingServerRequests.RenderMode.WayType && i < wayTypes.size -> RoutingOverlayHelper.getWayTypeColorInt(wayTypes[i])
                else -> RoutingOverlayHelper.getSingleColorInt()
            }
            val feature = Feature.fromGeometry(LineString.fromLngLats(listOf(
                    Point.fromLngLat(a.lon.toDouble(), a.lat.toDouble()), Point.fromLngLat(b.lon.toDouble(), b.lat.toDouble()))))
            // The colour is stored as an rgba string under PropertyLineColor, as updateCategory
            // does for region outlines.
            feature.addStringProperty(PropertyLineColor, ColorUtils.colorToRgbaString(color))
            features.add(feature)
        }
        val source = GeoJsonSource(SourceNameRoute, FeatureCollection.fromFeatures(features))
        runOnMap(RMTopoManagerDrawOverlayAnnotations(LayerNameRoute, SourceNameRoute, source))
    }

    fun undrawRoute() {
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            map.removeLayer(LayerNameRoute)
            map.removeSourceNoThrow(SourceNameRoute)
        }
    }

    fun setupRoutingOverlay() {
        showRoutingOverlay = true
        closeAllToolTipsOnMapView()
        setMapEventsForRoutingOverlay()
    }

    fun setMapEventsForRoutingOverlay() {
        // The listener keeps the running state it was built with, so this must be called again
        // when routing starts or ends.
        initializeMarkerInteractions(RoutingOverlayHelper.isRoutingRunning)
    }

    /** A tap on a way point marker selects it, unless a routing is running. */
    fun initializeMarkerInteractions(routingRunning: Boolean) {
        runOnMap {
            RMMapboxManager.mapviewMap?.setOnMarkerClickListener { marker ->
                if (!routingRunning && RoutingOverlayHelper.wpMarkersList.contains(marker)) {
                    RoutingOverlayHelper.selectMarker(marker)
                    mapEventsListener?.anim_showWpOptions()
                    true
                } else {
                    false
                }
            }
        }
    }

    // ---------------------------------------------------------------- symbols

    /** A symbol named name (routing start, end ...) at lonLat (x = longitude, y = latitude). */
    fun addSymbol(name: String, lonLat: PointF, bitmap: Bitmap) {
        val collection = FeatureCollection.fromFeatures(listOf(Feature.fromGeometry(Point.fromLngLat(lonLat.x.toDouble(), lonLat.y.toDouble()))))
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            // Image, source and layer are all named after the symbol name. Calling again with the
            // same name reuses the source and only moves the point. The layer goes below the upper
            // routes order mark.
            map.addImage(SymbolImageBaseName + name, bitmap)
            val source = map.getSource(SymbolSourceBaseName + name) as? GeoJsonSource
            if (source != null) {
                source.setGeoJson(collection)
            } else {
                map.addSource(GeoJsonSource(SymbolSourceBaseName + name, collection))
                map.addLayerBelowNoThrow(SymbolLayer(SymbolLayerBaseName + name, SymbolSourceBaseName + name).withProperties(
                        PropertyFactory.iconImage(SymbolImageBaseName + name),
                        PropertyFactory.iconAllowOverlap(true)), LayerNameOrderMarkRoutesUpper)
            }
        }
    }

    fun removeSymbol(name: String) {
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            map.removeLayer(SymbolLayerBaseName + name)
            map.removeSourceNoThrow(SymbolSourceBaseName + name)
            // Layer first, then source, then image, because a layer still using its source or
            // image would block their removal.
            map.removeImage(SymbolImageBaseName + name)
        }
    }

    // ---------------------------------------------------------------- multi live tracking labels

    fun clearMLTPosLables() {
        // Markers are taken out under the lock and removed from the map later, outside it.
        val markers = synchronized(mltLabels) {
            val list = ArrayList<Marker>(mltLabels.values)
            mltLabels.clear()
            list
        }
        runOnMap(AddRemoveMarkersRunnable(markers, emptyList(), ArrayList()))
    }

    /** Label of the user's last position; the own label reads the user's skill too. */
    fun updateMLTPosLabel(trackId: Int, uid: Long, abbreviation: String, ownUid: Long, position: GeodCoordFloat, color: Int, skill: String?) {
        // Example: abbreviation "AB" and skill "expert" on the user's own track give "AB
        // (expert)".
        val text = if (uid == ownUid && !skill.isNullOrEmpty()) "$abbreviation ($skill)" else abbreviation
        val options = RMTextMarkerViewOptions().text(text).color(color)
                .position(LatLng(position.lat.toDouble(), position.lon.toDouble()))
        // The old marker is removed in the same queued block that adds the new one. The new marker
        // is stored only once it exists on the map.
        val old = synchronized(mltLabels) { mltLabels.remove(trackId) }
        runOnMap {
            val added = ArrayList<Marker>()
            AddRemoveMarkersRunnable(listOfNotNull(old), listOf(options), added).run()
            if (added.isNotEmpty()) {
                synchronized(mltLabels) { mltLabels[trackId] = added[0] }
            }
        }
    }

    /** false when the track has no label yet. */
    fun updateMLTPosLabelPos(trackId: Int, position: GeodCoordFloat): Boolean {
        val marker = synchronized(mltLabels) { mltLabels[trackId] } ?: return false
        // Only the position is moved, so no marker is created or removed.
        runOnMap { marker.position = LatLng(position.lat.toDouble(), position.lon.toDouble()) }
        return true
    }

    // ---------------------------------------------------------------- region selection

    /** Region outlines from the files of the folder (file name = region name). */
    fun parseRegionObjects(folder: File) {
        regionRects = CommonUtils.getRegionNameToRegionRectMap(folder)
    }

    /**
     * Shows the outlines and name labels of the regions of the category ("ALL" or null: every
     * region) while the region selection is shown, and lets the screen pick the tile source.
     */
    fun updateCategory(category: String?) {
        // The tile source callback runs first, even when no regions are drawn.
        mapEventsListener?.updateTileSource()

        val regionsAPI = ScarpedApp.getInstance().getScarpedApp().dynamicRegionsAPI
        val outlines = ArrayList<Feature>()
        val labels = ArrayList<BaseMarkerViewOptions<*, *>>()
        if (showRegionSelection) {
            for ((name, rect) in regionRects) {
                // Names the regions API doesn't know and regions of other categories are skipped.
                val index = regionsAPI.getRegionIndex(name)
                if (index == DynamicRegionsAPI.getInvalidRegionIndex()) {
                    continue
                }
                if (category != null && category != "ALL" && category != regionsAPI.getRegionCategory(index)) {
                    continue
                }
                // A closed ring of five corners, the last repeating the first.
                val corners = listOf(Point.fromLngLat(rect.left.toDouble(), rect.top.toDouble()), Point.fromLngLat(rect.right.toDouble(), rect.top.toDouble()),
                        Point.fromLngLat(rect.right.toDouble(), rect.bottom.toDouble()), Point.fromLngLat(rect.left.toDouble(), rect.bottom.toDouble()),
                        Point.fromLngLat(rect.left.toDouble(), rect.top.toDouble()))
                val outline = Feature.fromGeometry(LineString.fromLngLats(corners))
                // The active region is red and the others blue; its label gets the same colour and
                // carries the region index as metadata.
                val color = if (index == regionsAPI.activeRegion) Color.RED else Color.BLUE
                outline.addStringProperty(PropertyLineColor, ColorUtils.colorToRgbaString(color))
                outlines.add(outline)
                labels.add(RMTextMarkerViewOptions().text(regionsAPI.getRegionDisplayName(index)).color(color).metaData(index)
                        .position(LatLng(rect.centerY().toDouble(), rect.centerX().toDouble())))
            }
        }
        // Old labels are taken out now and removed on the map in the same step that adds the new
        // ones.
        val oldMarkers = synchronized(regionMarkers) {
            val list = ArrayList<Marker>(regionMarkers)
            regionMarkers.clear()
            list
        }
        val source = GeoJsonSource(SourceNameRegionOutlines, FeatureCollection.fromFeatures(outlines))
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            // With no outlines the layer and source are removed, so hiding the region selection
            // clears the map.
            if (outlines.isEmpty()) {
                map.removeLayer(LayerNameRegionOutlines)
                map.removeSourceNoThrow(SourceNameRegionOutlines)
            } else {
                RMTopoManagerDrawOverlayAnnotations(LayerNameRegionOutlines, SourceNameRegionOutlines, source)()
            }
            synchronized(regionMarkers) {
                AddRemoveMarkersRunnable(oldMarkers, labels, regionMarkers).run()
            }
        }
    }

    // ---------------------------------------------------------------- flight zone selection

    fun setFlightZoneSelection(enabled: Boolean) {
        flightZoneSelection = enabled
        // Points and map layers are cleared only when there is something to clear.
        if (!enabled && flightZonePoints.isNotEmpty()) {
            flightZonePoints.clear()
            runOnMap {
                val map = RMMapboxManager.mapviewMap ?: return@runOnMap
                map.removeLayer(LayerNameFlightAreaSelectionPolygon)
                map.removeLayer(LayerNameFlightAreaSelectionPoints)
                map.removeSourceNoThrow(SourceNameFlightAreaSelectionPolygon)
                map.removeSourceNoThrow(SourceNameFlightAreaSelectionPoints)
            }
        }
    }

    /** While the flight zone is selected, each tap adds a corner of its polygon. */
    fun onClickLocation(latLng: LatLng) {
        if (!flightZoneSelection) {
            return
        }
        flightZonePoints.add(Point.fromLngLat(latLng.longitude, latLng.latitude))
        val pointFeatures = flightZonePoints.map { Feature.fromGeometry(it) }
        val polygonFeatures = ArrayList<Feature>()
        if (flightZonePoints.size >= 3) {
            // From the third tap on there is a polygon. The ring repeats the first corner so that
            // it is closed: three taps give four positions.
            polygonFeatures.add(Feature.fromGeometry(Polygon.fromLngLats(listOf(flightZonePoints + flightZonePoints[0]))))
        }
        // The collections are handed over as they are, with an empty polygon collection until
        // there are three corners.
        RMTopoManagerOnClickLocation(FeatureCollection.fromFeatures(polygonFeatures), FeatureCollection.fromFeatures(pointFeatures))()
    }

    // ---------------------------------------------------------------- custom selection rectangle

    /**
     * The selection: the middle of the visible map, a fifth of its size in from each side.
     * left = west, top = north, right = east, bottom = south.
     */
    fun getCustomRectF(): RectF {
        // Example: west 10, east 15, north 50, south 45 gives width and height 5 and the rectangle
        // 11, 49, 14, 46. With no map the result is an empty RectF.
        val bounds = RMMapboxManager.mapviewMap?.projection?.visibleRegion?.latLngBounds ?: return RectF()
        val width = (bounds.lonEast - bounds.lonWest).toFloat()
        val height = (bounds.latNorth - bounds.latSouth).toFloat()
        return RectF(bounds.lonWest.toFloat() + width / 5, bounds.latNorth.toFloat() - height / 5,
                bounds.lonEast.toFloat() - width / 5, bounds.latSouth.toFloat() + height / 5)
    }

    fun drawCustomRectF() {
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            val rect = getCustomRectF()
            // The earlier rectangle is removed first, so only one is ever drawn.
            customRectPolyline?.let { map.removePolyline(it) }
            customRectPolyline = map.addPolyline(PolylineOptions()
                    .add(LatLng(rect.top.toDouble(), rect.left.toDouble()), LatLng(rect.top.toDouble(), rect.right.toDouble()),
                            LatLng(rect.bottom.toDouble(), rect.right.toDouble()), LatLng(rect.bottom.toDouble(), rect.left.toDouble()),
                            LatLng(rect.top.toDouble(), rect.left.toDouble()))
                    .color(Color.RED).width(2f))
            // the middle marker's size reads the estimate for zoom levels 0 to 16, as the download dialog computes it
            RMTopoDownloadsManager.calculateEstimate(rect, 16)
            // The overlay adds the size label after the estimate has been started.
            overlay?.addMiddleMarker()
        }
    }

    fun removeRectBoundingBox() {
        runOnMap {
            val map = RMMapboxManager.mapviewMap ?: return@runOnMap
            customRectPolyline?.let { map.removePolyline(it) }
            customRectPolyline = null
            // A copy of the label list is handed over before the list itself is cleared.
            AddRemoveMarkersRunnable(ArrayList(middleMarkers), emptyList(), ArrayList()).run()
            middleMarkers.clear()
        }
    }

    /** The label (size estimate of the selection) in the middle of the selection rectangle. */
    fun addMiddleMarkerWithUpdatedSize(label: String) {
        runOnMap {
            val rect = getCustomRectF()
            val options = RMTextMarkerViewOptions().text(label).color(Color.RED)
                    .position(LatLng(rect.centerY().toDouble(), rect.centerX().toDouble()))
            val old = ArrayList(middleMarkers)
            middleMarkers.clear()
            // The new label is collected into middleMarkers, so the next call can remove it.
            AddRemoveMarkersRunnable(old, listOf(options), middleMarkers).run()
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Runs on the UI thread once the map is ready (at once when both hold already). */
    private fun runOnMap(action: () -> Unit) {
        // The action runs at once only when the map exists and the caller is on the main thread.
        // Otherwise it waits for the map and is then posted to the main thread, so even a
        // main-thread call made before the map exists is deferred.
        if (RMMapboxManager.mapviewMap != null && Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            RMMapboxManager.runOnMapBoxMap { CommonUtils.runOnMainThread(Runnable { action() }) }
        }
    }

    private fun runOnMap(runnable: Runnable) = runOnMap { runnable.run() }

    // ---------------------------------------------------------------- marker view adapters

    /** Shows an RMTextMarkerView as its text in its colour. */
    class RMTextMarkerViewAdapter(context: Context, private val mapboxMap: MapboxMap) :
            MapboxMap.MarkerViewAdapter<RMTextMarkerView>(context, RMTextMarkerView::class.java) {

        override fun getView(marker: RMTextMarkerView, convertView: View?, parent: ViewGroup): View {
            // A recycled TextView is reused; anything else gets a new one.
            val textView = convertView as? TextView ?: TextView(context)
            textView.text = marker.text
            textView.setTextColor(marker.color)
            // A translucent white background (alpha 160 of 255) keeps the label readable over the
            // tiles.
            textView.setBackgroundColor(Color.argb(160, 255, 255, 255))
            // A text size of 0 or less keeps the TextView's default size.
            if (marker.textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, marker.textSize)
            }
            return textView
        }
    }

    /** Shows an RMImageMarkerView as its image. */
    class RMImageMarkerViewAdapter(context: Context, private val mapboxMap: MapboxMap) :
            MapboxMap.MarkerViewAdapter<RMImageMarkerView>(context, RMImageMarkerView::class.java) {

        override fun getView(marker: RMImageMarkerView, convertView: View?, parent: ViewGroup): View {
            val imageView = convertView as? ImageView ?: ImageView(context)
            // The image is a 48 dp square, cropped to fill.
            val size = CommonUtils.convertDpToPixel(48f).toInt()
            imageView.layoutParams = ViewGroup.LayoutParams(size, size)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            CommonUtils.getImageLoader().displayImage(marker.imageUri, imageView)
            return imageView
        }
    }

    companion object {
        // order marks (see RMTopoManagerAddOrderLayers) and their dummy source
        const val SourceNameDummySource = "RMDummySource"
        const val LayerNameOrderMarkTracksLower = "RMOrderMarkTracksLower"
        const val LayerNameOrderMarkTracksUpper = "RMOrderMarkTracksUpper"
        const val LayerNameOrderMarkRoutesLower = "RMOrderMarkRoutesLower"
        const val LayerNameOrderMarkRoutesUpper = "RMOrderMarkRoutesUpper"
        const val LayerNameOrderMarkTrackImagesLower = "RMOrderMarkTrackImagesLower"
        const val LayerNameOrderMarkTrackImagesUpper = "RMOrderMarkTrackImagesUpper"
        const val LayerNameOrderMarkTrackingLower = "RMOrderMarkTrackingLower"
        const val LayerNameOrderMarkTrackingUpper = "RMOrderMarkTrackingUpper"
        const val LayerNameOrderMarkBalloonLower = "RMOrderMarkBalloonLower"
        const val LayerNameOrderMarkBalloonUpper = "RMOrderMarkBalloonUpper"

        // tracks: base name + track id
        const val LayerBaseNameTrack = "RMTrackLayer_"
        const val SourceBaseNameTrack = "RMTrackSource_"
        const val LayerBaseNameDynTrack = "RMDynTrackLayer_"
        const val SourceBaseNameDynTrack = "RMDynTrackSource_"
        const val LayerNameTrackImages = "RMTrackImagesLayer"
        const val SourceNameTrackImages = "RMTrackImagesSource"

        const val LayerNameClickBalloon = "RMClickBalloonLayer"
        const val LayerNameFlightAreaSelectionPolygon = "RMFlightAreaSelectionPolygonLayer"
        const val SourceNameFlightAreaSelectionPolygon = "RMFlightAreaSelectionPolygonSource"
        const val LayerNameFlightAreaSelectionPoints = "RMFlightAreaSelectionPointsLayer"
        const val SourceNameFlightAreaSelectionPoints = "RMFlightAreaSelectionPointsSource"
        const val ImageIDFlightAreaSelectionPoint = "RMFlightAreaSelectionPointImage"

        const val SHAPE_HIGHLIGHT_LAYER_ID = "RMShapeHighlightLayer"
        const val SHAPE_HIGHLIGHT_SOURCE_ID = "RMShapeHighlightSource"

        const val LayerNameRoute = "RMRouteLayer"
        const val SourceNameRoute = "RMRouteSource"
        const val LayerNameRegionOutlines = "RMRegionOutlinesLayer"
        const val SourceNameRegionOutlines = "RMRegionOutlinesSource"
        const val LayerNameTopoTiles = "RMTopoTilesLayer"
        const val SourceNameTopoTiles = "RMTopoTilesSource"
        const val LayerNameMetGis = "RMMetGisLayer"
        const val SourceNameMetGis = "RMMetGisSource"
        const val SymbolLayerBaseName = "RMSymbolLayer_"
        const val SymbolSourceBaseName = "RMSymbolSource_"
        const val SymbolImageBaseName = "RMSymbolImage_"

        // feature properties
        const val PropertyLineColor = "lineColor"
        const val PropertyIconImage = "iconImage"
        const val PropertySelected = "selected"

        private var sInstance: RMTopoManager? = null

        /**
         * The instance is created lazily by RMTopoManagerInstanceFactory while the lock is held.
         */
        @Synchronized
        fun getInstance(): RMTopoManager {
            if (sInstance == null) {
                sInstance = RMTopoManagerInstanceFactory()
            }
            return sInstance!!
        }

        val instance: RMTopoManager
            /**
             * The JvmName keeps this getter from clashing with getInstance() for Java callers.
             */
            @JvmName("instanceValue") get() = getInstance()

        private var mContext: Context? = null

        /** The application context the map view is made with (set by InitializeMapview). */
        var context: Context
            /**
             * Reading this before InitializeMapview has set it throws.
             */
            @JvmName("contextValue") get() = mContext!!
            set(value) {
                mContext = value
            }

        fun getContext(): Context = context

        // the topo map screen between its start and stop
        private var currentActivity: Context? = null

        /**
         * Falls back to the application context when no topo map screen is started.
         */
        fun getActivityContext(): Context = currentActivity ?: context

        var mapEventsListener: IMapEventsCallback? = null
            @JvmName("mapEventsListenerValue") get

        fun getMapEventsListener(): IMapEventsCallback? = mapEventsListener

        /**
         * The last whole zoom level reported to the overlay; it starts at 0.
         */
        var lastZoom: Long = 0

        var drawSelectionEnabled = false

        val trackManagerAPI: TrackManagerAPI
            get() = ScarpedApp.getInstance().getScarpedApp().trackManagerAPI

        /**
         * Trailing slashes are trimmed so paths can be joined with "/": "/data/x/" becomes
         * "/data/x".
         */
        val persistentsPath: String
            get() = ScarpedApp.getInstance().getPersistentsPath().trimEnd('/')

        fun zoomToElevation(zoom: Double): Double = RMMapboxManager.zoomToElevation(zoom)

        fun elevationToZoom(elevation: Double): Double = RMMapboxManager.elevationToZoom(elevation)

        /** Diagonal of rect (left/right = longitude, top/bottom = latitude) in km. */
        fun getDiagonalDistance(rect: RectF): Double {
            // distanceTo gives metres; dividing by 1000 gives km.
            return LatLng(rect.top.toDouble(), rect.left.toDouble()).distanceTo(LatLng(rect.bottom.toDouble(), rect.right.toDouble())) / 1000
        }

        /** Highest id of the stored custom selections (0 without any). */
        fun getLastID(): Int {
            var last = 0
            for (selection in RMCustomSelections.listOfCustomSelections) {
                // The highest id wins, so an empty list gives 0.
                last = Math.max(last, selection.selectionId)
            }
            return last
        }

        /** The point distance meters from start in direction bearing (radians, 0 = north, π/2 = east). */
        fun getLatLngForDistance(start: LatLng, distance: Double, bearing: Double): LatLng {
            // This is the great-circle destination formula. Example: start (0, 0), 111195 m,
            // bearing π/2 gives an angle of about 1°, so the result is about (0, 1).
            val angular = distance / EARTH_RADIUS
            val lat1 = Math.toRadians(start.latitude)
            val lon1 = Math.toRadians(start.longitude)
            val lat2 = asin(sin(lat1) * cos(angular) + cos(lat1) * sin(angular) * cos(bearing))
            val lon2 = lon1 + atan2(sin(bearing) * sin(angular) * cos(lat1), cos(angular) - sin(lat1) * sin(lat2))
            return LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2))
        }

        /**
         * Mean Earth radius in metres.
         */
        private const val EARTH_RADIUS = 6371008.8
    }
}
