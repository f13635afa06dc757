/*
 * Manages a single Mapbox map view for the app through companion-level state:
 * startMapboxAccountManager stores the activity context and the access token, createMapView builds
 * the view and, once the map is ready, configures its UI, marker adapters, location layer and a
 * background queue worker. Work submitted via runOnMapBoxMap waits in a concurrent queue until the
 * map is ready and is then posted in order to the main thread. The onMapView* methods forward host
 * lifecycle events to the view and switch location updates on resume and pause. Helpers convert
 * between camera zoom, tile-source zoom and an elevation scale.
 */
package de.jalmetix.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.view.View

import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineListener
import com.mapbox.android.core.location.LocationEnginePriority
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin
import com.mapbox.mapboxsdk.plugins.locationlayer.OnCameraTrackingChangedListener
import com.mapbox.mapboxsdk.plugins.locationlayer.modes.CameraMode
import com.mapbox.mapboxsdk.plugins.locationlayer.modes.RenderMode

import de.jalmetix.rmmapboxgllibrary.R
import de.jalmetix.scarpedAPI.DynamicRegionsAPI

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import kotlin.math.ln
import kotlin.math.pow

class RMMapboxManager private constructor() {

    /**
     * Packs the visible bounds into a RectF as left = north latitude, top = east longitude, right
     * = south latitude, bottom = west longitude; it needs the map to be ready, since mapviewMap is
     * dereferenced with !!.
     */
    val screenRectF: RectF
        get() {
            val latLngBounds = mapviewMap!!.projection.visibleRegion.latLngBounds
            val pairup = Pair<Double, Double>(latLngBounds.latNorth, latLngBounds.lonEast)
            val pairdown = Pair<Double, Double>(latLngBounds.latSouth, latLngBounds.lonWest)
            return RectF(pairup.first.toFloat(), pairup.second.toFloat(), pairdown.first.toFloat(), pairdown.second.toFloat())
        }

    companion object : OnCameraTrackingChangedListener {
        /**
         * Forwards the plugin's tracking mode to the public callback, which does nothing until a
         * caller replaces it.
         */
        override fun onCameraTrackingChanged(currentMode: Int) {
            OnMyLocationTrackingModeChangeListener(
                currentMode
            )
        }

        /**
         * A dismissed tracking session is reported as mode 0, the same value the followUserMode
         * setter writes for "not following".
         */
        override fun onCameraTrackingDismissed() {
                    OnMyLocationTrackingModeChangeListener(
                        0
                    )
        }

        private val TAG = RMMapboxManager::class.java.name
        internal fun updateInstance(): RMMapboxManager {
            return RMMapboxManager()
        }

        /**
         * The constructor is private and updateInstance builds a new manager on every call, but
         * this lazy property keeps only the first one built.
         */
        public val instance: RMMapboxManager by lazy {
            updateInstance()
        }
        public var OnMyLocationTrackingModeChangeListener: (Int) -> Unit = { }

        var mapviewMap: MapboxMap? = null
            internal set
        var locationPlugin: LocationLayerPlugin? = null
        var activity_context: Context? = null
        lateinit var context: Context

        //This could lead to leak, but ignore it since it's only 1 and we managage the lifecycle
        @SuppressLint("StaticFieldLeak")
        var mapView: MapView? = null
            private set
        private val sQueuedRunnables = ConcurrentLinkedQueue<Runnable>()
        private val lock = ReentrantLock()
        private val condition = lock.newCondition()

        // Waits until runnables are queued and runs them in order
        private val sQueueWorker = object : Runnable {
            // The single consumer hands runnables in FIFO order to the main thread. It checks for
            // emptiness and waits under the lock, but posts each runnable after releasing it, so
            // producers never block on a running task.
            override fun run() {
                while (true) {
                    lock.lock()
                    try {
                        while (sQueuedRunnables.isEmpty()) {
                            condition.await()
                        }
                    } finally {
                        lock.unlock()
                    }
                    // Polling happens after the lock is released, and only this one worker removes
                    // items, so a queue seen as non-empty under the lock still holds an item here.
                    sQueuedRunnables.poll()?.let { Handler(Looper.getMainLooper()).post(it) }
                }
            }
        }


        /**
         * Does nothing without location permission, leaving locationPlugin null, so followUserMode
         * then reads false and ignores writes; activity_context must already be set by
         * startMapboxAccountManager.
         */
        internal fun setupLocationPlugin(map: MapView, mapboxMap: MapboxMap) {
            if (PermissionsManager.areLocationPermissionsGranted(activity_context)) {
                locationEngine = LocationEngineProvider(activity_context).obtainBestLocationEngineAvailable()
                locationEngine?.addLocationEngineListener(object: LocationEngineListener {
                    override fun onConnected() {
                        // The engine may connect after activation, so updates are requested again
                        // here, but only while the host is resumed.
                        synchronized(resumedLock) {
                            if (resumed)
                                locationEngine?.requestLocationUpdates()
                        }
                    }

                    override fun onLocationChanged(location: Location?) {
                    }
                })
                locationEngine?.priority = LocationEnginePriority.HIGH_ACCURACY
                locationEngine?.activate()

                // Both this request and the one in onConnected check resumed under the same lock
                // that onMapViewResume and onMapViewPause use, so updates are never started while
                // paused.
                synchronized(resumedLock) {
                    if (resumed)
                        locationEngine?.requestLocationUpdates()
                }
                locationPlugin = LocationLayerPlugin(map, mapboxMap, locationEngine)
                locationPlugin?.setLocationLayerEnabled(true)
                locationPlugin?.addOnCameraTrackingChangedListener(Companion)
                locationPlugin?.renderMode = RenderMode.COMPASS
            }
        }
        /**
         * Reads true only in TRACKING mode; any other camera mode counts as not following.
         */
        var followUserMode: Boolean
        get() = locationPlugin?.cameraMode == CameraMode.TRACKING
        set(value) { locationPlugin?.cameraMode = if (value) CameraMode.TRACKING else 0 }

        public fun createMapView(savedInstanceState: Bundle?) {
            // The view is built only while mapView is null, and this class never resets it, so
            // later calls leave the existing view and its listeners untouched.
            if (mapView == null) {
                val view = MapView(RMTopoManager.context)
                mapView = view
                mapView?.also {
                    it.getMapAsync(object : OnMapReadyCallback {
                        override fun onMapReady(mapboxMap: MapboxMap) {
                            mapviewMap = mapboxMap

                            // The queue worker starts only once the map is ready, so runnables
                            // queued earlier wait and then run in their original order.
                            CommonUtils.runOnBackgroundThread("RMMapBoxManagerQueuedRunnablesThread", sQueueWorker)
                            val markerViewManager = mapboxMap.markerViewManager
                            setupLocationPlugin(view, mapboxMap)
                            mapboxMap.uiSettings.isLogoEnabled = true
                            mapboxMap.uiSettings.isAttributionEnabled = false
                            mapboxMap.uiSettings.isRotateGesturesEnabled = false
                            mapboxMap.uiSettings.isCompassEnabled = false
                            mapboxMap.setMaxZoomPreference(18.49)
                            // These adapters read the companion's lateinit context, which must be
                            // assigned before the map becomes ready.
                            markerViewManager.addMarkerViewAdapter(
                                RMTopoManager.RMTextMarkerViewAdapter(context, mapboxMap)
                            )
                            markerViewManager.addMarkerViewAdapter(
                                RMTopoManager.RMImageMarkerViewAdapter(context, mapboxMap)
                            )

                            markerViewManager.setOnMarkerViewClickListener(object : MapboxMap.OnMarkerViewClickListener {
                                override fun onMarkerClick(
                                    marker: Marker,
                                    view: View,
                                    adapter: MapboxMap.MarkerViewAdapter<*>
                                ): Boolean {
                                    // The click is consumed and the marker selected only when a
                                    // listener exists, the marker is a text marker with a valid
                                    // region index and bounds are not shown; returning false
                                    // otherwise leaves the click to the map's default handling.
                                    if (RMTopoManager.mapEventsListener != null && marker is RMTextMarkerView) {
                                        if (marker.metaData != DynamicRegionsAPI.getInvalidRegionIndex() &&
                                            !RMTopoManager.instance.showBound
                                        ) {
                                            RMTopoManager.mapEventsListener?.onTapMarkerRegion(marker.metaData)
                                            mapviewMap?.selectMarker(marker)
                                            return true
                                        }
                                    }
                                    return false
                                }
                            })
                            // Seeds the last zoom with the current tile zoom before the camera
                            // listener is installed, so the first camera change has a value to
                            // compare against.
                            RMTopoManager.lastZoom = tileSourceZoomLevel
                            RMTopoManager.instance.setOnCameraChangeListener()
                        }
                    })
                }
            }
        }

        public fun runOnMapBoxMap(runnable: Runnable) {
            // Adding before signalling, with the signal sent under the lock the worker holds while
            // checking emptiness, means the wake-up cannot fall between the worker's check and its
            // await.
            sQueuedRunnables.add(runnable)
            lock.lock()
            try {
                condition.signal()
            } finally {
                lock.unlock()
            }
        }

        public fun runOnMapBoxMap(lambda: () -> Unit) {
            runOnMapBoxMap(Runnable{lambda()})
        }


        /**
         * Rounds half up and adds one, e.g. 7.55 gives 8 and then 9; 7.4 gives 7 and then 8.
         */
        public fun roundCameraZoomToTileSourceZoom(cameraPositionZoom: Double): Long {
            return Math.round(cameraPositionZoom) + 1L
        }

        public fun startMapboxAccountManager(activity_context_: Context) {
            this.activity_context = activity_context_
            Mapbox.getInstance(
                activity_context_,
                activity_context_.resources.getString(
                    R.string.mapbox_access_token
                )
            )
        }
        var started: AtomicBoolean = AtomicBoolean(false)
        private var resumed = false
        private val resumedLock = Any()

        /**
         * Each lifecycle forwarder needs createMapView to have run first, since mapView is
         * dereferenced with !!.
         */
        public fun onMapViewSaveInstanceState(outState: Bundle)
        {
            mapView!!.onSaveInstanceState(outState)
        }

        public fun onMapViewCreate(savedInstanceState: Bundle?)
        {
            mapView!!.onCreate(savedInstanceState)
        }
        public fun onMapViewStart()
        {
            mapView!!.onStart()
        }
        public fun onMapViewResume()
        {
            // Updates are requested before the view resumes, and on pause they are removed before
            // the view pauses.
            synchronized(resumedLock) {
                resumed = true
                locationEngine?.requestLocationUpdates()
            }
            mapView!!.onResume()
        }
        public fun onMapViewPause()
        {
            synchronized(resumedLock) {
                resumed = false
                locationEngine?.removeLocationUpdates()
            }
            mapView!!.onPause()
        }
        public fun onMapViewStop()
        {
            mapView!!.onStop()
        }
        public fun onMapViewDestroy()
        {
            mapView!!.onDestroy()
        }
        public val initialZoom: Double = 7.55

        /**
         * Before the map is ready this falls back to initialZoom, giving 9.
         */
        public val tileSourceZoomLevel: Long
            get() = if (mapviewMap != null) roundCameraZoomToTileSourceZoom(mapviewMap!!.cameraPosition.zoom) else roundCameraZoomToTileSourceZoom(
                initialZoom
            )

        public val mapviewZoomLevel: Double
            get() = if (mapviewMap != null) mapviewMap!!.cameraPosition.zoom else initialZoom

        @Volatile
        private var locationEngine: LocationEngine? = null

        /**
         * Each zoom step halves the elevation: zoom 19 gives 100 and zoom 17 gives 400;
         * elevationToZoom inverts it, so 400 gives 17, while an elevation of zero or below yields
         * infinity or NaN.
         */
        public fun zoomToElevation(tileSourceZoom: Double) = 100 * 2.0.pow(19-tileSourceZoom)
        public fun elevationToZoom(elevation: Double) = 19-ln(elevation/100)/ln(2.0)

        /**
         * Queued like other map work, so it runs on the main thread only after the map is ready.
         */
        public fun deselectAllMarkers() {
            RMMapboxManager.runOnMapBoxMap(Runnable { mapviewMap?.deselectMarkers() })
        }
    }

}
