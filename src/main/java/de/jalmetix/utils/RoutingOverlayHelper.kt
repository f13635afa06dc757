/*
 * Keeps the state of a map-based route planner: numbered waypoint markers, the polylines drawn for
 * computed routes, and the link to a routing service that computes routes asynchronously. Map taps
 * add, move or deselect waypoints, and the marker list and its parallel MarkerOptions list are
 * kept in the same order so that index i names the same waypoint in both. performRouting sends the
 * markers as start, intermediate and end points; the answer returns through onRouteResult and
 * reaches registered IRoutingCallback listeners on the main thread. Path polylines are grouped
 * into three slots, each built by createPathOverlay and drawn by paintPathOverlay.
 */
package de.jalmetix.utils

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import com.graphhopper.util.PointList
import com.graphhopper.util.shapes.GHPoint
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.annotations.Polyline
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.geometry.LatLng
import de.jalmetix.interfaces.IRoutingCallback
import de.jalmetix.rmmapboxgllibrary.R
import de.jalmetix.scarpedAPI.FloatArray
import de.jalmetix.scarpedAPI.GeodCoordArray
import de.jalmetix.scarpedAPI.GeodCoordFloat
import de.jalmetix.scarpedAPI.RoutingServerRequests
import de.jalmetix.scarpedAPI.RoutingServerRequestsCallback
import de.jalmetix.scarpedAPI.UCharArray
import de.jalmetix.scarpedAPI.Vector4f
import de.jalmetix.scarpedAPI.scarpedAPI

/**
 * The singleton holds View and Button references for the life of the process, which is what this
 * lint suppression covers.
 */
@SuppressLint("StaticFieldLeak")
object RoutingOverlayHelper: RoutingServerRequestsCallback() {

    const val VEHICLE_HIKE = "customhike"
    const val VEHICLE_MTB = "custommtb"
    const val VEHICLE_COMBI = "combi"
    private val TAG = RoutingOverlayHelper::class.java!!.getName()
    /**
     * Set to Integer.MAX_VALUE, so the "max waypoints" dialog in handleMapTap is reached only if
     * this value is lowered.
     */
    private var MAXMARKERS = Integer.MAX_VALUE
    var routingBbRect : RectF? = null
    private val routingServerRequests: RoutingServerRequests by lazy { RoutingServerRequests() }
    var vehicle = VEHICLE_MTB
    //Marker data
    var markersAdded : Boolean = false
    /**
     * True while a waypoint is selected; it decides whether a map tap deselects, and whether the
     * marker options view is shown.
     */
    private var markerSelected : Boolean = false
    private var selectedMarker : Marker? = null
    /**
     * Marker being moved; while it is set, the next map tap moves it to the tapped position
     * instead of adding a waypoint.
     */
    private var editWp : Marker? = null
    /**
     * Interior waypoint chosen by the user or by the add and delete logic; only markers strictly
     * between the first and last are assigned by changeUsedVehicle.
     */
    private var vehicleChangeMarker : Marker? = null
    /**
     * Markers on the map, in waypoint order; the first is the route start and the last the end.
     */
    val wpMarkersList = ArrayList<Marker>()
    /**
     * Parallel to wpMarkersList; kept after the markers are taken off the map so
     * addRoutingMarkersToMapview can recreate them.
     */
    val wpMarkersOptionsList = ArrayList<MarkerOptions>()
    private var wpMarkerOptions : View? = null
    var routingOverlayDetails : View? = null
    var animAppear : Animation? = null
    var animDisappear : Animation? = null
    private var btnPlanRouting : Button? = null
    private var btnStartRouting : Button? = null
    var routePlanning : Boolean = false
    /**
     * Guarded by routingLock; set by performRouting and cleared in onRouteResult, so only one
     * request is in flight at a time.
     */
    private var routingUnderway = false
    private val routingLock = Any()

    private val BackgroundHandlerName = "RoutingOverlayHelperBackgroundOperations"

    var noRouteFoundLayout : LinearLayout? = null

    var graphBBpolyLinesToAdd: List<PolylineOptions> = arrayListOf()
    var distFactor = 1000
        private set

    /**
     * Three slots of drawn polylines, indexed like pathsOptions; slot numbers 0 to 2 are the only
     * ones the clear and remove loops visit.
     */
    public val paths = arrayOf<ArrayList<Polyline>>(ArrayList<Polyline>(), ArrayList<Polyline>(), ArrayList<Polyline>())
    public val pathsOptions = arrayOf<ArrayList<PolylineOptions>>(ArrayList<PolylineOptions>(),ArrayList<PolylineOptions>(), ArrayList<PolylineOptions>())
    /**
     * routing listener
     */
    private val routingListeners = HashSet<IRoutingCallback>()
    var routeWeighting = RoutingServerRequests.Weighting.Fastest
        set(value) {field = value}

    fun registerRoutingListener(listener: IRoutingCallback) {
        routingListeners.add(listener)
    }

    fun unregisterRoutingListener(listener: IRoutingCallback) {
        routingListeners.remove(listener)
    }

    /**
     * Runs as the callback passed to routeAsync. The flag is cleared first, even on error, so a
     * later performRouting can start again.
     */
    override fun onRouteResult(result: RoutingServerRequests.ResultRoute) {
        synchronized(routingLock) {
            routingUnderway = false

            // A non-200 code only shows the message; listeners are still notified if the result
            // carries a valid route ID.
            if(result.code != 200) { //error
                CommonUtils.presentMessage(result.errorMessage + "", true)
            }
            // Listener notification is posted to the main thread, so listeners may touch views.
            CommonUtils.runOnMainThread(Runnable {
                if(result.routeID != scarpedAPI.getInvalidRouteID())
                    onNewRoute(result.routeID)
            })
        }
    }

    /**
     * Notifies on the calling thread; listeners come from a HashSet, so their order is unspecified
     * and a listener registered twice is called once.
     */
    internal fun onNewRoute(routeID: Long) {
        for(listener in routingListeners) {
            listener.onNewRoute(routeID)
        }
    }

    private fun onRouteRenderModeChanged() {
        for(listener in routingListeners) {
            listener.onRenderModeChanged()
        }
    }

    /**
     * Removes the polylines of all three slots from the map, then adds those of one slot. Options
     * are added from last to first, so the list's first option is added last.
     */
    fun paintPathOverlay(index: Int) {
        RMMapboxManager.runOnMapBoxMap {

            var mapviewMap = RMMapboxManager.mapviewMap
            if(mapviewMap != null) {
                removePathOverlays()
                for (i in pathsOptions[index].size - 1 downTo 0) {
                    val pathOption = pathsOptions[index].get(i)
                    paths[index].add(mapviewMap.addPolyline(pathOption))
                }
            }
        }
    }

    /**
     * Takes the drawn polylines of every slot off the map but keeps pathsOptions, so a slot can be
     * painted again.
     */
    fun removePathOverlays() {
        var mapviewMap = RMMapboxManager.mapviewMap

        for (i in 0..2) {
            for(path in paths[i]) {
                mapviewMap!!.removePolyline(path)
            }

            paths[i].clear()
        }
    }

    /**
     * Unlike removePathOverlays, also drops the stored options of all three slots, so the route
     * lines must be rebuilt with createPathOverlay.
     */
    fun clearPathOverlays() {
        removePathOverlays()

        for (i in 0..2) {
            paths[i].clear()
        }
        for (r in 0..2) {
            pathsOptions[r].clear()

        }


    }

    /**
     * Splits the route's points into colored segments, one per entry in indices, each ending at
     * that point index; colorList must have at least as many entries as indices. Example: indices
     * [3, 7] give points 0..3 and 3..7, so neighbouring segments share point 3. The new options
     * are appended to the slot, and the whole accumulated slot list is returned.
     */
    fun createPathOverlay(pointList: PointList, indices : List<Int>,  colorList: List<Int>, indexOfPaths: Int) : List<PolylineOptions>{
        val overlayList = ArrayList<PolylineOptions>(indices.size)
        var i = 0
        // each segment runs up to its end index; the next segment starts at that same point
        for (indicesLoop in indices.indices) {
            val polyline = PolylineOptions()
            polyline.color(colorList[indicesLoop])
            polyline.width(4f)
            for(r in i..indices[indicesLoop]) {
                val latLonPoint = LatLng(pointList.getLatitude(r), pointList.getLongitude(r))
                polyline.add(latLonPoint)
            }
            i = indices[indicesLoop]

            overlayList.add(polyline)
        }

        pathsOptions[indexOfPaths].addAll(overlayList)

        return pathsOptions[indexOfPaths]
    }

    /**
     * Built fresh on each read from the markers' current positions, in waypoint order.
     */
    val wpsList: List<GHPoint>
        get() {
            val wayPoints = ArrayList<GHPoint>()
            for (i in 0 until wpMarkersList.size) {
                val lat = wpMarkersList[i].position.latitude
                val lon = wpMarkersList[i].position.longitude
                wayPoints.add(GHPoint(lat, lon))
            }
            return wayPoints
        }

    /**
     * hide or show the route details view
     */

    fun anim_showRouteDetails() {
        // Only starts the animation when the visibility differs; the visibility itself is not set
        // here.
        if (routingOverlayDetails != null) {
            if (routingOverlayDetails!!.visibility != View.VISIBLE) {
                routingOverlayDetails!!.startAnimation(animAppear)
            }
        }
    }

    fun anim_hideRouteDetails() {
        if (routingOverlayDetails != null) {
            if (routingOverlayDetails!!.visibility == View.VISIBLE) {
                routingOverlayDetails!!.startAnimation(animDisappear)
            }
        }
    }

    /**
     * Recreates map markers from the stored options, on the map thread. The flag stops a second
     * call from adding duplicates; removeRoutingMarkersFromMapview resets it.
     */
    fun addRoutingMarkersToMapview() {
        RMMapboxManager.runOnMapBoxMap {

            var mapviewMap = RMMapboxManager.mapviewMap

            if (!markersAdded) {
                for (routingMarker in wpMarkersOptionsList) {
                    wpMarkersList.add(mapviewMap!!.addMarker(routingMarker))
                }
            }
            markersAdded = true
        }
    }

    fun removeRoutingMarkersFromMapview() {

        var mapviewMap = RMMapboxManager.mapviewMap

        // Markers are taken off the map only when both lists have the same size, but the marker
        // list is always emptied and the options stay for re-adding.
        if (wpMarkersOptionsList.size == wpMarkersList.size) {
            for (routingMarker in wpMarkersList) {
                mapviewMap!!.removeMarker(routingMarker)
            }
        }
        wpMarkersList.clear()
        markersAdded = false
    }

    fun setButtonPlanRouting(buttonPlanRouting_: Button) {
        btnPlanRouting = buttonPlanRouting_
    }

    fun setButtonStartRouting(btnStartRouting_: Button) {
        btnStartRouting = btnStartRouting_
    }

    fun setViewWpMarkerOptions(wpMarkerOptions_: View) {
        wpMarkerOptions = wpMarkerOptions_
    }

    /**
     * The point holds longitude in x and latitude in y, so the two are swapped when building the
     * LatLng.
     */
    fun handleMapTap(lonLat: PointF) {
        val pPosition = LatLng(lonLat.y.toDouble(), lonLat.x.toDouble())
        handleMapTap(pPosition)
    }

    /**
     * Chooses one of three cases: a selected marker with no edit underway is deselected; a marker
     * in edit mode is moved to the tapped point; otherwise, while planning with nothing selected,
     * a new numbered waypoint is appended. The map view is redrawn in every case.
     */
    private fun handleMapTap(pPosition: LatLng) {
        if (markerSelected && editWp == null) {
            deselectMarker()
        } else {
            var mapviewMap = RMMapboxManager.mapviewMap
            if (editWp != null) {

                // Both the marker and its options entry are moved, so that re-adding markers from
                // options keeps the new position.
                editWp!!.position = LatLng(pPosition.latitude, pPosition.longitude)
                val editIndex = getMarkerIndex(editWp)
                if (editIndex >= 0)
                    wpMarkersOptionsList.get(editIndex).position(LatLng(pPosition.latitude, pPosition.longitude))
                endEditSession()
                // A moved waypoint outside planning clears the old route lines and re-enters
                // planning through the plan button's click handler.
                if (!routePlanning) {
                    clearPathOverlays()
                    routePlanning = true
                    btnPlanRouting?.performClick()
                }
            } else if (!markerSelected && routePlanning) {
                if (wpMarkersList.size < MAXMARKERS) {
                    val markerOpt = MarkerOptions().position(LatLng(pPosition.latitude, pPosition.longitude))
                    // The icon shows the new waypoint's 1-based number, for example "3" when two
                    // markers exist.
                    val markerNumDrawable = CommonUtils.getDrawableWithText(RMTopoManager.getContext(), R.drawable.kr_wp_marker_normal, (wpMarkersList.size + 1).toString())
                    val icon = IconFactory.recreate(
                        (wpMarkersList.size + 1).toString(),
                        markerNumDrawable.getBitmap()
                    )
                    markerOpt.setIcon(icon)
                    // With two or more existing markers, the change marker follows the previous
                    // last marker, which becomes interior once the new one is appended. Example:
                    // A, B, then adding C sets it to B; adding D next finds B at size - 2 and
                    // moves it to C. A marker the user picked elsewhere is left alone.
                    if(wpMarkersList.size > 1) {
                        if (vehicleChangeMarker == null || vehicleChangeMarker === wpMarkersList.get(wpMarkersList.size - 2))
                            vehicleChangeMarker = wpMarkersList.get(wpMarkersList.size - 1)
                    }
                    wpMarkersOptionsList.add(markerOpt)
                    val addedMarker = mapviewMap!!.addMarker(markerOpt)
                    wpMarkersList.add(addedMarker)
                    markersAdded = true
                    updateMarkerColor()
                    // Routing needs a start and an end, so starting is enabled from the second
                    // waypoint on.
                    if (wpMarkersList.size > 1) {

                        btnStartRouting?.setEnabled(true)
                    }
                } else {
                    AlertDialog.Builder(RMTopoManager.getActivityContext()).setMessage("_Reached Max WayPoints").setNeutralButton("_OK", null).show()
                }
            }
        }
        RMTopoManager.getInstance().invalidateMapView()
    }

    fun deselectMarker() {
        markerSelected = false
        updateMarkerOptions()
    }

    fun selectMarker(marker: Marker) {
        markerSelected = true
        selectedMarker = marker
        updateMarkerOptions()
    }

    /**
     * The options view is only shown over a selected marker and hidden when no markers exist.
     */
    private fun updateMarkerOptions() {
        if (wpMarkersList.size == 0 || !markerSelected) {
            wpMarkerOptions?.setVisibility(View.INVISIBLE)
        } else {
            updateOptionsPos(selectedMarker)
            wpMarkerOptions?.setVisibility(View.VISIBLE)
        }
    }

    fun deleteWayPointMarker() {
        if (selectedMarker != null) {
            var mapviewMap = RMMapboxManager.mapviewMap
            if (mapviewMap != null)
                mapviewMap!!.removeMarker(selectedMarker!!)
            // The marker's position in the lists is found by comparing its icon bitmap with each
            // option's icon bitmap, then the same index is removed from both lists to keep them
            // parallel.
            val bitmap = selectedMarker?.icon?.bitmap
            for (i in wpMarkersOptionsList.indices) {
                val o = wpMarkersOptionsList.get(i).icon.bitmap
                if (bitmap == o) {
                    wpMarkersOptionsList.removeAt(i)

                    wpMarkersList.removeAt(i)
                    break
                }
            }
            // The index is taken after removal, so a deleted change marker yields -1 and is
            // cleared. It is also cleared when two or fewer markers remain; if it has become the
            // first or last marker it moves one step inward. Example: deleting A from A, B, C, D
            // with B chosen moves it to C.
            val vehicleChangeMarkerIndex = getMarkerIndex(vehicleChangeMarker)
            if(vehicleChangeMarkerIndex >= 0 && wpMarkerOverlaySize() > 2) {
                if (vehicleChangeMarker === selectedMarker) {
                    if(wpMarkerOverlaySize() > vehicleChangeMarkerIndex + 1)
                        vehicleChangeMarker = wpMarkersList.get(vehicleChangeMarkerIndex)
                    else
                        vehicleChangeMarker = wpMarkersList.get(vehicleChangeMarkerIndex - 1)
                } else if (vehicleChangeMarker === wpMarkersList.get(0)) {
                    vehicleChangeMarker = wpMarkersList.get(1)
                } else if (vehicleChangeMarker === wpMarkersList.get(wpMarkerOverlaySize() - 1)) {
                    vehicleChangeMarker = wpMarkersList.get(wpMarkerOverlaySize() - 2)
                }
            }
            else
                vehicleChangeMarker = null

            RMTopoManager.getInstance().invalidateMapView()
            updateMarkerColor()
            // Renumbers the remaining waypoints 1..n in both lists so the labels match the new
            // order.
            for (i in 0 until wpMarkerOverlaySize()) {
                val markerNumDrawable = CommonUtils.getDrawableWithText(RMTopoManager.getContext(), R.drawable.kr_wp_marker_normal, (i + 1).toString())
                val markerNumIcon = IconFactory.recreate((i + 1).toString(), markerNumDrawable.getBitmap())

                wpMarkersList.get(i).setIcon(markerNumIcon)
                wpMarkersOptionsList.get(i).icon(markerNumIcon)
            }
            RMTopoManager.getInstance().invalidateMapView()
            // Outside planning, old route lines are cleared and the plan button is clicked;
            // planning is set again only if at least two waypoints remain.
            if(!routePlanning) {
                clearPathOverlays()
                if(wpMarkerOverlaySize() > 1)
                    routePlanning = true
                this.btnPlanRouting!!.performClick()
            }
            deselectMarker()

        }
        // Cleared on every call, even when no marker was selected.
        routingBbRect = null
    }

    fun changeUsedVehicle() {
        // Only interior markers qualify: with four markers, indices 1 and 2 can become the change
        // marker, but 0 and 3 cannot.
        if (selectedMarker != null && getMarkerIndex(selectedMarker) > 0 && getMarkerIndex(selectedMarker) < wpMarkerOverlaySize() - 1) {
            vehicleChangeMarker = selectedMarker
            updateMarkerColor()
        }
    }

    fun endEditSession() {
        if (editWp != null) {
            editWp = null
        }
    }

    /**
     * Places the options view centered above the marker. Example: screen y 500, icon height 40,
     * view height 60 give y = 500 - (20 + 60) = 420, so the view's bottom sits at 480, half an
     * icon above the anchor point.
     */
    private fun updateOptionsPos(marker: Marker?) {
        if (marker != null) {
            var mapviewMap = RMMapboxManager.mapviewMap
            var markerScreenLoc : PointF = mapviewMap!!.projection.toScreenLocation(marker.position)

            wpMarkerOptions?.let { it.setX((markerScreenLoc.x - it.width / 2)) }
            wpMarkerOptions?.let { it.setY((markerScreenLoc.y - (marker.getIcon().bitmap.height / 2 + it.height))) }
        }
    }

    fun nullifyVehicleChangeMarker() {
        vehicleChangeMarker = null
    }

    fun updateMarkerColor() {
        getMarkerIndex(vehicleChangeMarker)
        for (i in 0 until wpMarkersList.size) {
        }

        RMTopoManager.getInstance().invalidateMapView()
    }

    /**
     * Toggles edit mode: a second call ends editing, otherwise the selected marker becomes the one
     * to move. Deselecting afterwards makes the next map tap take the move branch of handleMapTap.
     */
    fun editWapPointMarker() {
        if (editWp != null)
            endEditSession()
        else if (markerSelected) {
            editWp = selectedMarker
            if (editWp != null) {
                CommonUtils.showStyledToast(RMTopoManager.getActivityContext(), "Marker selected, click on map to move the marker.", Toast.LENGTH_SHORT)
                RMTopoManager.getInstance().invalidateMapView()
            }
        }
        deselectMarker()
    }

    /**
     * Compares by identity, not by position; returns -1 for null or a marker not in the list.
     */
    fun getMarkerIndex(marker: Marker?): Int {
        if(marker != null) {
            for (i in 0 until wpMarkerOverlaySize()) {
                if (marker === wpMarkersList.get(i))
                    return i
            }
        }
        return -1
    }

    fun wpMarkerOverlaySize(): Int {
        return wpMarkersList.size
    }

    fun wpMarkerOverlayClearFocus() {
        RMMapboxManager.deselectAllMarkers()
    }

    /**
     * Runs on the map thread and empties both parallel lists.
     */
    fun wpMarkerOverlayRemoveAllItems() {
        RMMapboxManager.runOnMapBoxMap {
            var mapviewMap = RMMapboxManager.mapviewMap
            for (i in 0 until wpMarkersList.size) {
                mapviewMap?.removeMarker(wpMarkersList.get(i))
            }

            wpMarkersList.clear()
            wpMarkersOptionsList.clear()
        }
    }

    /**
     * Does nothing while a request is underway or with fewer than two waypoints. The first marker
     * is the start, the last the end, and the rest are intermediate points: with four markers,
     * indices 1 and 2; with two, the range 1..0 is empty. Coordinates are narrowed to Float.
     */
    fun performRouting() {

        synchronized(routingLock) {
            if (!routingUnderway) {
                if (wpMarkersList.size > 1) {
                    routingUnderway = true
                    var startLatLon : GeodCoordFloat = GeodCoordFloat(wpMarkersList.get(0).position.latitude.toFloat(), wpMarkersList.get(0).position.longitude.toFloat())
                    var endlatlon: GeodCoordFloat = GeodCoordFloat(wpMarkersList.get(wpMarkersList.size - 1).position.latitude.toFloat(), wpMarkersList.get(wpMarkersList.size - 1).position.longitude.toFloat())

                    var intermediatePoints = GeodCoordArray()
                    for (i in 1..wpMarkersList.size-2) {
                        intermediatePoints.add(GeodCoordFloat(wpMarkersList.get(i).position.latitude.toFloat(), wpMarkersList.get(i).position.longitude.toFloat()))
                    }
                    var type = vehicleToType(vehicle)
                    routingServerRequests.setTrackManagerAPI(ScarpedApplicationSingletonWrapper.trackManagerAPI())
                    // Passing this makes onRouteResult receive the answer and clear
                    // routingUnderway.
                    routingServerRequests.routeAsync(startLatLon, endlatlon, type, routeWeighting, intermediatePoints, this)
                }
            }
        }
    }

    /**
     * Example: "combi" maps to the MTB type like "custommtb", and any unknown string falls back to
     * Hike.
     */
    fun vehicleToType(vehicle: String) : RoutingServerRequests.Type {
        when(vehicle) {
            RoutingOverlayHelper.VEHICLE_MTB -> return RoutingServerRequests.Type.MTB
            RoutingOverlayHelper.VEHICLE_HIKE -> return RoutingServerRequests.Type.Hike
            RoutingOverlayHelper.VEHICLE_COMBI -> return RoutingServerRequests.Type.MTB
            else -> return RoutingServerRequests.Type.Hike
        }
    }

    /**
     * The four lists are outputs: the series are read into native arrays and then copied into the
     * caller's lists.
     */
    fun getRouteSeries(routeID: Long, distances: ArrayList<Float>, elevations: ArrayList<Float>, slopes: ArrayList<Float>, wayTypes: ArrayList<Short>) {
        val distancesC = FloatArray()
        val elevationsC = FloatArray()
        val slopesC = FloatArray()
        val wayTypesC = UCharArray()

        routingServerRequests.getSeries(routeID, distancesC, elevationsC, slopesC, wayTypesC)
        CommonUtils.toArrayList(distancesC, distances)
        CommonUtils.toArrayList(elevationsC, elevations)
        CommonUtils.toArrayList(slopesC, slopes)
        CommonUtils.toArrayList(wayTypesC, wayTypes)
    }
    /**
     * The library returns a Vector4f color, which the Int variants convert through
     * CommonUtils.getColor.
     */
    fun getSlopeColor(slope: Float): Vector4f = routingServerRequests.getSlopeColor(slope)
    fun getSlopeColorInt(slope: Float) = CommonUtils.getColor(getSlopeColor(slope))

    fun getWayTypeColor(wayType: Short): Vector4f = routingServerRequests.getWayTypeColor(wayType)
    fun getWayTypeColorInt(wayType: Short) = CommonUtils.getColor(getWayTypeColor(wayType))

    val singleColor: Vector4f
        get() = routingServerRequests.getSingleColor()

    fun getSingleColorInt() = CommonUtils.getColor(singleColor)

    fun initializeRoutes() {
        //delete all routes except the first one
        while(routingServerRequests.getRouteIDs().size() > 1) {
            routingServerRequests.deleteRoute(routingServerRequests.getRouteIDs().get(0))
        }
        if(routingServerRequests.getRouteIDs().size() > 0) {
            // Called on the current thread, unlike the main-thread notification in onRouteResult.
            onNewRoute(routingServerRequests.getRouteIDs().get(0))
        }
    }

    fun getRouteRenderMode(): RoutingServerRequests.RenderMode = routingServerRequests.getRenderMode()

    fun setRouteRenderMode(value: RoutingServerRequests.RenderMode) {
        // Listeners hear only real changes; setting the current mode again does nothing.
        if(getRouteRenderMode() != value) {
            routingServerRequests.setRenderMode(value)
            onRouteRenderModeChanged()
        }
    }

    fun getRoute(routeID : Long): RoutingServerRequests.RouteData = routingServerRequests.getRoute(routeID)
    /**
     * Only the most recent route ID is considered; if its rendering is disabled, the invalid ID is
     * returned even when older routes exist.
     */
    fun getRenderingRouteID() : Long {
            val routeIDs = routingServerRequests.getRouteIDs()
            if(!routeIDs.isEmpty()) {
                val routeID = routeIDs.get(routeIDs.size().toInt() - 1)
                if(routingServerRequests.isRenderingEnabled(routeID))
                    return routeID
            }
        return scarpedAPI.getInvalidRouteID()
    }

    val isRoutingRunning: Boolean
        get() = false
}
