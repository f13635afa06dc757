// Stand-in for Mapbox 6.8.1's NativeMapView, compiled over the AAR's class (same name wins): the real one
// is the bridge to the native libmapbox-gl, which can't load here. This one keeps the map in Java: the
// camera (centre, zoom, bearing, pitch, padding, zoom range, bounds) with a spherical Web Mercator
// projection of 512-px tiles, the style's sources, layers and images, the annotations and their icons.
// Loading a style reports the loading events on the main thread (the style's own contents are not
// fetched); camera changes report the change events at once. No GL drawing: a snapshot draws the
// annotations and the GeoJSON features of the visible layers onto a white map.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.BasePointCollection;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.ProjectedMeters;
import com.mapbox.mapboxsdk.maps.renderer.MapRenderer;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.light.Light;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.FeatureFilter;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every camera call takes effect before it returns, whatever its duration or easing, and fires
 * will-change, is-changing and did-change on the calling thread, where the native map animates
 * over the duration and reports the changes as frames render.
 */
final class NativeMapView {
    private static final String TAG = "Mbgl-NativeMapView";
    private static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.051128779806604;
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;

    private final FileSource fileSource;
    private final MapRenderer mapRenderer;
    private final float pixelRatio;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewCallback viewCallback;
    private final StateCallback stateCallback;
    private boolean destroyed;
    private MapboxMap.SnapshotReadyCallback snapshotReadyCallback;
    private final CopyOnWriteArrayList<MapView.OnMapChangedListener> onMapChangedListeners = new CopyOnWriteArrayList<>();

    // camera, in logical (density independent) pixels
    private double latitude;
    private double longitude;
    private double zoom;
    private double bearing;
    private double pitch;
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private LatLngBounds latLngBounds;
    private double paddingLeft;
    private double paddingTop;
    private double paddingRight;
    private double paddingBottom;
    private int width;
    private int height;

    // style
    private String styleUrl;
    private String styleJson;
    private boolean fullyLoaded;
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    // annotations
    private long nextAnnotationId = 1;
    private final Map<Long, Annotation> annotations = new LinkedHashMap<>();
    private final Map<String, float[]> annotationIcons = new HashMap<>();

    // other settings
    private boolean prefetchesTiles = true;
    private long transitionDuration = 300;
    private long transitionDelay;
    private boolean debug;
    private boolean gestureInProgress;

    public interface ViewCallback {
        int getWidth();

        int getHeight();

        Bitmap getViewContent();
    }

    public interface StateCallback {
        void onCameraWillChange(boolean animated);

        void onCameraIsChanging();

        void onCameraDidChange(boolean animated);

        void onWillStartLoadingMap();

        void onDidFinishLoadingMap();

        void onDidFailLoadingMap(String error);

        void onWillStartRenderingFrame();

        void onDidFinishRenderingFrame(boolean fully);

        void onWillStartRenderingMap();

        void onDidFinishRenderingMap(boolean fully);

        void onDidFinishLoadingStyle();

        void onDidBecomeIdle();

        void onSourceChanged(String sourceId);
    }

    public NativeMapView(Context context, boolean crossSourceCollisions, ViewCallback viewCallback, StateCallback stateCallback, MapRenderer mapRenderer) {
        this(context, context.getResources().getDisplayMetrics().density, crossSourceCollisions, viewCallback, stateCallback, mapRenderer);
    }

    public NativeMapView(Context context, float pixelRatio, boolean crossSourceCollisions, ViewCallback viewCallback, StateCallback stateCallback, MapRenderer mapRenderer) {
        this.mapRenderer = mapRenderer;
        this.viewCallback = viewCallback;
        this.fileSource = FileSource.getInstance(context);
        this.pixelRatio = pixelRatio;
        this.stateCallback = stateCallback;
    }

    private boolean checkState(String callingMethod) {
        if (destroyed) {
            Log.w(TAG, "You're calling `" + callingMethod + "` after the `MapView` was destroyed, were you invoking it after `onDestroy()`?");
        }
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        onMapChangedListeners.clear();
        viewCallback = null;
    }

    public void update() {
        if (checkState("update")) {
            return;
        }
        mapRenderer.requestRender();
    }

    public void resizeView(int width, int height) {
        if (checkState("resizeView")) {
            return;
        }
        if (width < 0) {
            throw new IllegalArgumentException("width cannot be negative.");
        }
        if (height < 0) {
            throw new IllegalArgumentException("height cannot be negative.");
        }
        this.width = (int) Math.ceil(Math.min(width, 65535) / pixelRatio);
        this.height = (int) Math.ceil(Math.min(height, 65535) / pixelRatio);
    }

    // ---------------------------------------------------------------------------------------------
    // style

    public void setStyleUrl(String url) {
        if (checkState("setStyleUrl")) {
            return;
        }
        styleUrl = url;
        styleJson = null;
        loadStyle();
    }

    public String getStyleUrl() {
        if (checkState("getStyleUrl")) {
            return null;
        }
        return styleUrl;
    }

    public void setStyleJson(String json) {
        if (checkState("setStyleJson")) {
            return;
        }
        styleJson = json;
        styleUrl = null;
        loadStyle();
    }

    public String getStyleJson() {
        if (checkState("getStyleJson")) {
            return null;
        }
        return styleJson;
    }

    /** A new style replaces the sources, layers and images; its loading is reported on the main thread. */
    private void loadStyle() {
        fullyLoaded = false;
        layers.clear();
        sources.clear();
        images.clear();
        // Loading always succeeds here, even for a null or unreadable URL or JSON, so
        // onDidFailLoadingMap and DID_FAIL_LOADING_MAP are never sent and no rendering callback
        // follows; the native loader fetches and parses the style and reports a failure when it
        // can't.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                stateCallback.onWillStartLoadingMap();
                onMapChanged(MapView.WILL_START_LOADING_MAP);
                stateCallback.onDidFinishLoadingStyle();
                onMapChanged(MapView.DID_FINISH_LOADING_STYLE);
                fullyLoaded = true;
                stateCallback.onDidFinishLoadingMap();
                onMapChanged(MapView.DID_FINISH_LOADING_MAP);
                stateCallback.onDidBecomeIdle();
            }
        });
    }

    public boolean isFullyLoaded() {
        if (checkState("isFullyLoaded")) {
            return false;
        }
        return fullyLoaded;
    }

    // ---------------------------------------------------------------------------------------------
    // camera

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private static double clampLatitude(double lat) {
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
    }

    private static double mercatorX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    private static double mercatorY(double lat) {
        double r = Math.toRadians(clampLatitude(lat));
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2;
    }

    private static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    private static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private double centerX() {
        return paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
    }

    private double centerY() {
        return paddingTop + (height - paddingTop - paddingBottom) / 2.0;
    }

    /** Screen position (logical pixels) of a coordinate. */
    private PointF project(double lat, double lon) {
        // Pitch is never read here or in unproject, so pixelForLatLng and latLngForPixel give the
        // flat-map answer at any tilt, unlike the native projection.
        double s = worldSize();
        double dx = (mercatorX(lon) - mercatorX(longitude)) * s;
        dx -= s * Math.rint(dx / s);
        double dy = (mercatorY(lat) - mercatorY(latitude)) * s;
        double b = Math.toRadians(bearing);
        return new PointF((float) (centerX() + dx * Math.cos(b) + dy * Math.sin(b)),
                (float) (centerY() - dx * Math.sin(b) + dy * Math.cos(b)));
    }

    /** Coordinate at a screen position (logical pixels). */
    private LatLng unproject(double x, double y) {
        double s = worldSize();
        double ux = x - centerX();
        double uy = y - centerY();
        double b = Math.toRadians(bearing);
        double dx = ux * Math.cos(b) - uy * Math.sin(b);
        double dy = ux * Math.sin(b) + uy * Math.cos(b);
        double mx = mercatorX(longitude) + dx / s;
        double my = Math.max(0, Math.min(1, mercatorY(latitude) + dy / s));
        return new LatLng(latitudeOf(my), longitudeOf(mx));
    }

    private void setCenter(double lat, double lon) {
        if (latLngBounds != null) {
            lat = Math.max(latLngBounds.getLatSouth(), Math.min(latLngBounds.getLatNorth(), lat));
            lon = Math.max(latLngBounds.getLonWest(), Math.min(latLngBounds.getLonEast(), lon));
        }
        latitude = clampLatitude(lat);
        longitude = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    private void setZoomLevel(double z) {
        zoom = Math.max(minZoom, Math.min(maxZoom, z));
    }

    private void setBearingDegrees(double degrees) {
        bearing = ((degrees % 360.0) + 360.0) % 360.0;
    }

    /** Moves the centre so that the coordinate is seen at the screen position (logical pixels). */
    private void keepAt(LatLng latLng, double x, double y) {
        PointF p = project(latLng.getLatitude(), latLng.getLongitude());
        LatLng c = unproject(centerX() + (p.x - x), centerY() + (p.y - y));
        setCenter(c.getLatitude(), c.getLongitude());
    }

    private void cameraWillChange(boolean animated) {
        stateCallback.onCameraWillChange(animated);
        onMapChanged(animated ? MapView.REGION_WILL_CHANGE_ANIMATED : MapView.REGION_WILL_CHANGE);
        stateCallback.onCameraIsChanging();
        onMapChanged(MapView.REGION_IS_CHANGING);
    }

    private void cameraDidChange(boolean animated) {
        stateCallback.onCameraDidChange(animated);
        onMapChanged(animated ? MapView.REGION_DID_CHANGE_ANIMATED : MapView.REGION_DID_CHANGE);
    }

    public void setLatLngBounds(LatLngBounds bounds) {
        if (checkState("setLatLngBounds")) {
            return;
        }
        latLngBounds = bounds;
        setCenter(latitude, longitude);
    }

    /**
     * Does nothing but the destroyed check, since every transition here finishes inside the call
     * that starts it.
     */
    public void cancelTransitions() {
        checkState("cancelTransitions");
    }

    public void setGestureInProgress(boolean inProgress) {
        if (checkState("setGestureInProgress")) {
            return;
        }
        gestureInProgress = inProgress;
    }

    public void moveBy(double dx, double dy) {
        moveBy(dx, dy, 0);
    }

    public void moveBy(double dx, double dy, long duration) {
        if (checkState("moveBy")) {
            return;
        }
        cameraWillChange(duration > 0);
        LatLng c = unproject(centerX() - dx / pixelRatio, centerY() - dy / pixelRatio);
        setCenter(c.getLatitude(), c.getLongitude());
        cameraDidChange(duration > 0);
    }

    public void setLatLng(LatLng latLng) {
        setLatLng(latLng, 0);
    }

    public void setLatLng(LatLng latLng, long duration) {
        if (checkState("setLatLng")) {
            return;
        }
        cameraWillChange(duration > 0);
        setCenter(latLng.getLatitude(), latLng.getLongitude());
        cameraDidChange(duration > 0);
    }

    public LatLng getLatLng() {
        if (checkState("getLatLng")) {
            return new LatLng();
        }
        return new LatLng(latitude, longitude);
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        if (checkState("getCameraForLatLngBounds")) {
            return null;
        }
        return cameraFor(bounds.getLatNorth(), bounds.getLonEast(), bounds.getLatSouth(), bounds.getLonWest(),
                padding[0] / pixelRatio, padding[1] / pixelRatio, padding[2] / pixelRatio, padding[3] / pixelRatio, bearing, tilt);
    }

    public CameraPosition getCameraForGeometry(Geometry geometry, int[] padding, double bearing, double tilt) {
        if (checkState("getCameraForGeometry")) {
            return null;
        }
        List<Point> points = new ArrayList<>();
        collectPoints(geometry, points);
        double north = -90, south = 90, east = -180, west = 180;
        for (Point p : points) {
            north = Math.max(north, p.latitude());
            south = Math.min(south, p.latitude());
            east = Math.max(east, p.longitude());
            west = Math.min(west, p.longitude());
        }
        return cameraFor(north, east, south, west, padding[0] / pixelRatio, padding[1] / pixelRatio,
                padding[2] / pixelRatio, padding[3] / pixelRatio, bearing, tilt);
    }

    /** The camera that shows the box in the viewport less the padding (logical pixels). */
    private CameraPosition cameraFor(double north, double east, double south, double west,
                                     double left, double top, double right, double bottom, double bearing, double tilt) {
        // Bearing and tilt are only copied into the result: the box is fitted as if the map were
        // north-up and flat, while the native fit accounts for both.
        double spanX = Math.abs(mercatorX(east) - mercatorX(west)) * TILE_SIZE;
        double spanY = Math.abs(mercatorY(south) - mercatorY(north)) * TILE_SIZE;
        double w = Math.max(1, width - left - right);
        double h = Math.max(1, height - top - bottom);
        double z = Math.min(spanX > 0 ? log2(w / spanX) : maxZoom, spanY > 0 ? log2(h / spanY) : maxZoom);
        z = Math.max(minZoom, Math.min(maxZoom, z));
        double cx = (mercatorX(east) + mercatorX(west)) / 2;
        double cy = (mercatorY(north) + mercatorY(south)) / 2;
        double s = TILE_SIZE * Math.pow(2, z);
        // the box centre sits in the middle of the padded viewport; move the camera centre accordingly
        cx += ((left - right) / 2) / s * -1;
        cy += ((top - bottom) / 2) / s * -1;
        return new CameraPosition.Builder()
                .target(new LatLng(latitudeOf(cy), longitudeOf(cx)))
                .zoom(z)
                .bearing(bearing < 0 ? 0 : bearing)
                .tilt(tilt < 0 ? 0 : tilt)
                .build();
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    public void resetPosition() {
        if (checkState("resetPosition")) {
            return;
        }
        cameraWillChange(false);
        setCenter(0, 0);
        setZoomLevel(0);
        bearing = 0;
        pitch = 0;
        cameraDidChange(false);
    }

    public double getPitch() {
        if (checkState("getPitch")) {
            return 0;
        }
        return pitch;
    }

    public void setPitch(double pitch, long duration) {
        if (checkState("setPitch")) {
            return;
        }
        cameraWillChange(duration > 0);
        this.pitch = Math.max(0, Math.min(60, pitch));
        cameraDidChange(duration > 0);
    }

    public void setZoom(double zoom, PointF focalPoint, long duration) {
        if (checkState("setZoom")) {
            return;
        }
        cameraWillChange(duration > 0);
        double fx = focalPoint == null ? centerX() : focalPoint.x / pixelRatio;
        double fy = focalPoint == null ? centerY() : focalPoint.y / pixelRatio;
        LatLng focus = unproject(fx, fy);
        setZoomLevel(zoom);
        keepAt(focus, fx, fy);
        cameraDidChange(duration > 0);
    }

    public double getZoom() {
        if (checkState("getZoom")) {
            return 0;
        }
        return zoom;
    }

    public void resetZoom() {
        if (checkState("resetZoom")) {
            return;
        }
        cameraWillChange(false);
        setZoomLevel(0);
        cameraDidChange(false);
    }

    public void setMinZoom(double zoom) {
        if (checkState("setMinZoom")) {
            return;
        }
        minZoom = zoom;
        setZoomLevel(this.zoom);
    }

    public double getMinZoom() {
        if (checkState("getMinZoom")) {
            return 0;
        }
        return minZoom;
    }

    public void setMaxZoom(double zoom) {
        if (checkState("setMaxZoom")) {
            return;
        }
        maxZoom = zoom;
        setZoomLevel(this.zoom);
    }

    public double getMaxZoom() {
        if (checkState("getMaxZoom")) {
            return 0;
        }
        return maxZoom;
    }

    public void rotateBy(double sx, double sy, double ex, double ey) {
        rotateBy(sx, sy, ex, ey, 0);
    }

    /** Turns the map by the angle between the two screen points, seen from the centre. */
    public void rotateBy(double sx, double sy, double ex, double ey, long duration) {
        if (checkState("rotateBy")) {
            return;
        }
        cameraWillChange(duration > 0);
        double cx = centerX() * pixelRatio;
        double cy = centerY() * pixelRatio;
        double angle = Math.atan2(ey - cy, ex - cx) - Math.atan2(sy - cy, sx - cx);
        setBearingDegrees(bearing - Math.toDegrees(angle));
        cameraDidChange(duration > 0);
    }

    public void setContentPadding(int[] padding) {
        if (checkState("setContentPadding")) {
            return;
        }
        paddingLeft = padding[0] / pixelRatio;
        paddingTop = padding[1] / pixelRatio;
        paddingRight = padding[2] / pixelRatio;
        paddingBottom = padding[3] / pixelRatio;
    }

    public void setBearing(double degrees) {
        setBearing(degrees, 0);
    }

    public void setBearing(double degrees, long duration) {
        if (checkState("setBearing")) {
            return;
        }
        cameraWillChange(duration > 0);
        setBearingDegrees(degrees);
        cameraDidChange(duration > 0);
    }

    public void setBearing(double degrees, double fx, double fy) {
        setBearing(degrees, fx, fy, 0);
    }

    public void setBearing(double degrees, double fx, double fy, long duration) {
        if (checkState("setBearing")) {
            return;
        }
        cameraWillChange(duration > 0);
        LatLng focus = unproject(fx / pixelRatio, fy / pixelRatio);
        setBearingDegrees(degrees);
        keepAt(focus, fx / pixelRatio, fy / pixelRatio);
        cameraDidChange(duration > 0);
    }

    public double getBearing() {
        if (checkState("getBearing")) {
            return 0;
        }
        return bearing;
    }

    public void resetNorth() {
        if (checkState("resetNorth")) {
            return;
        }
        setBearing(0, 0);
    }

    public void jumpTo(double bearing, LatLng center, double pitch, double zoom) {
        if (checkState("jumpTo")) {
            return;
        }
        cameraWillChange(false);
        applyCamera(bearing, center, pitch, zoom);
        cameraDidChange(false);
    }

    public void easeTo(double bearing, LatLng center, long duration, double pitch, double zoom, boolean easingInterpolator) {
        if (checkState("easeTo")) {
            return;
        }
        // Duration and easingInterpolator are ignored, and the change is reported as animated even
        // for a duration of zero.
        cameraWillChange(true);
        applyCamera(bearing, center, pitch, zoom);
        cameraDidChange(true);
    }

    public void flyTo(double bearing, LatLng center, long duration, double pitch, double zoom) {
        if (checkState("flyTo")) {
            return;
        }
        // As in easeTo, the duration is ignored and the change is reported as animated.
        cameraWillChange(true);
        applyCamera(bearing, center, pitch, zoom);
        cameraDidChange(true);
    }

    private void applyCamera(double bearing, LatLng center, double pitch, double zoom) {
        if (!Double.isNaN(zoom) && zoom >= 0) {
            setZoomLevel(zoom);
        }
        if (center != null) {
            setCenter(center.getLatitude(), center.getLongitude());
        }
        if (!Double.isNaN(bearing) && bearing >= 0) {
            setBearingDegrees(bearing);
        }
        if (!Double.isNaN(pitch) && pitch >= 0) {
            this.pitch = Math.max(0, Math.min(60, pitch));
        }
    }

    public CameraPosition getCameraPosition() {
        if (checkState("getCameraValues")) {
            return new CameraPosition.Builder().build();
        }
        return new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))
                .zoom(zoom)
                .bearing(bearing)
                .tilt(pitch)
                .build();
    }

    public void setVisibleCoordinateBounds(LatLng[] coordinates, RectF padding, double direction, long duration) {
        if (checkState("setVisibleCoordinateBounds")) {
            return;
        }
        double north = -90, south = 90, east = -180, west = 180;
        for (LatLng c : coordinates) {
            north = Math.max(north, c.getLatitude());
            south = Math.min(south, c.getLatitude());
            east = Math.max(east, c.getLongitude());
            west = Math.min(west, c.getLongitude());
        }
        CameraPosition camera = cameraFor(north, east, south, west, padding.left, padding.top, padding.right, padding.bottom, direction, pitch);
        cameraWillChange(duration > 0);
        applyCamera(camera.bearing, camera.target, camera.tilt, camera.zoom);
        cameraDidChange(duration > 0);
    }

    public double getMetersPerPixelAtLatitude(double lat) {
        if (checkState("getMetersPerPixelAtLatitude")) {
            return 0;
        }
        return Math.cos(Math.toRadians(clampLatitude(lat))) * EARTH_CIRCUMFERENCE / worldSize() / pixelRatio;
    }

    public ProjectedMeters projectedMetersForLatLng(LatLng latLng) {
        if (checkState("projectedMetersForLatLng")) {
            return null;
        }
        double r = 6378137.0;
        double easting = r * Math.toRadians(latLng.getLongitude());
        double northing = r * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clampLatitude(latLng.getLatitude())) / 2));
        return new ProjectedMeters(northing, easting);
    }

    public LatLng latLngForProjectedMeters(ProjectedMeters projectedMeters) {
        if (checkState("latLngForProjectedMeters")) {
            return new LatLng();
        }
        double r = 6378137.0;
        double lon = Math.toDegrees(projectedMeters.getEasting() / r);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(projectedMeters.getNorthing() / r)) - Math.PI / 2);
        return new LatLng(lat, lon).wrap();
    }

    public PointF pixelForLatLng(LatLng latLng) {
        if (checkState("pixelForLatLng")) {
            return new PointF();
        }
        PointF p = project(latLng.getLatitude(), latLng.getLongitude());
        p.set(p.x * pixelRatio, p.y * pixelRatio);
        return p;
    }

    public LatLng latLngForPixel(PointF pixel) {
        if (checkState("latLngForPixel")) {
            return new LatLng();
        }
        return unproject(pixel.x / pixelRatio, pixel.y / pixelRatio).wrap();
    }

    // ---------------------------------------------------------------------------------------------
    // annotations

    public long addMarker(Marker marker) {
        if (checkState("addMarker")) {
            return 0;
        }
        return add(marker);
    }

    public long[] addMarkers(List<Marker> markers) {
        if (checkState("addMarkers")) {
            return new long[]{};
        }
        return addAll(markers);
    }

    public long addPolyline(Polyline polyline) {
        if (checkState("addPolyline")) {
            return 0;
        }
        return add(polyline);
    }

    public long[] addPolylines(List<Polyline> polylines) {
        if (checkState("addPolylines")) {
            return new long[]{};
        }
        return addAll(polylines);
    }

    public long addPolygon(com.mapbox.mapboxsdk.annotations.Polygon polygon) {
        if (checkState("addPolygon")) {
            return 0;
        }
        return add(polygon);
    }

    public long[] addPolygons(List<com.mapbox.mapboxsdk.annotations.Polygon> polygons) {
        if (checkState("addPolygons")) {
            return new long[]{};
        }
        return addAll(polygons);
    }

    private long add(Annotation annotation) {
        long id = nextAnnotationId++;
        annotations.put(id, annotation);
        return id;
    }

    private long[] addAll(List<? extends Annotation> list) {
        long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = add(list.get(i));
        }
        return ids;
    }

    public void updateMarker(Marker marker) {
        if (checkState("updateMarker")) {
            return;
        }
        annotations.put(marker.getId(), marker);
    }

    public void updatePolygon(com.mapbox.mapboxsdk.annotations.Polygon polygon) {
        if (checkState("updatePolygon")) {
            return;
        }
        annotations.put(polygon.getId(), polygon);
    }

    public void updatePolyline(Polyline polyline) {
        if (checkState("updatePolyline")) {
            return;
        }
        annotations.put(polyline.getId(), polyline);
    }

    public void removeAnnotation(long id) {
        if (checkState("removeAnnotation")) {
            return;
        }
        annotations.remove(id);
    }

    public void removeAnnotations(long[] ids) {
        if (checkState("removeAnnotations")) {
            return;
        }
        for (long id : ids) {
            annotations.remove(id);
        }
    }

    /** Markers whose icon (centred on the position) meets the rectangle (logical pixels). */
    public long[] queryPointAnnotations(RectF rect) {
        if (checkState("queryPointAnnotations")) {
            return new long[]{};
        }
        List<Long> hits = new ArrayList<>();
        for (Map.Entry<Long, Annotation> e : annotations.entrySet()) {
            if (!(e.getValue() instanceof Marker)) {
                continue;
            }
            Marker marker = (Marker) e.getValue();
            PointF p = project(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
            float[] icon = marker.getIcon() == null ? null : annotationIcons.get(marker.getIcon().getId());
            float hw = icon == null ? 0 : icon[0] / icon[2] / 2;
            float hh = icon == null ? 0 : icon[1] / icon[2] / 2;
            if (RectF.intersects(rect, new RectF(p.x - hw, p.y - hh, p.x + hw, p.y + hh)) || rect.contains(p.x, p.y)) {
                hits.add(e.getKey());
            }
        }
        return toArray(hits);
    }

    /** Polylines and polygons that meet the rectangle (logical pixels). */
    public long[] queryShapeAnnotations(RectF rect) {
        if (checkState("queryShapeAnnotations")) {
            return new long[]{};
        }
        List<Long> hits = new ArrayList<>();
        for (Map.Entry<Long, Annotation> e : annotations.entrySet()) {
            if (!(e.getValue() instanceof BasePointCollection)) {
                continue;
            }
            List<PointF> ring = new ArrayList<>();
            for (LatLng ll : ((BasePointCollection) e.getValue()).getPoints()) {
                ring.add(project(ll.getLatitude(), ll.getLongitude()));
            }
            boolean closed = e.getValue() instanceof com.mapbox.mapboxsdk.annotations.Polygon;
            if (pathMeets(ring, closed, rect) || (closed && contains(ring, rect.centerX(), rect.centerY()))) {
                hits.add(e.getKey());
            }
        }
        return toArray(hits);
    }

    private static long[] toArray(List<Long> list) {
        long[] a = new long[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    public void addAnnotationIcon(String symbol, int width, int height, float scale, byte[] pixels) {
        if (checkState("addAnnotationIcon")) {
            return;
        }
        // Only the size and scale are kept and the pixels are dropped, so this entry sizes hit
        // tests and offsets but is never drawn; the snapshot draws the marker's own bitmap
        // instead.
        annotationIcons.put(symbol, new float[]{width, height, scale});
    }

    public void removeAnnotationIcon(String symbol) {
        if (checkState("removeAnnotationIcon")) {
            return;
        }
        annotationIcons.remove(symbol);
    }

    /** Half the icon's height above its position (icons are centred), in logical pixels. */
    public double getTopOffsetPixelsForAnnotationSymbol(String symbolName) {
        if (checkState("getTopOffsetPixelsForAnnotationSymbol")) {
            return 0;
        }
        float[] icon = annotationIcons.get(symbolName);
        return icon == null ? 0 : -icon[1] / icon[2] / 2;
    }

    // ---------------------------------------------------------------------------------------------
    // settings

    public void onLowMemory() {
        // Only the destroyed check runs; there are no native caches to trim.
        checkState("onLowMemory");
    }

    public void setDebug(boolean debug) {
        if (checkState("setDebug")) {
            return;
        }
        // Only the flag is kept; no debug overlay such as tile borders is drawn.
        this.debug = debug;
    }

    public void cycleDebugOptions() {
        if (checkState("cycleDebugOptions")) {
            return;
        }
        // Toggles the single flag on and off instead of stepping through the native debug options.
        debug = !debug;
    }

    public boolean getDebug() {
        if (checkState("getDebug")) {
            return false;
        }
        return debug;
    }

    public void setReachability(boolean status) {
        // Only the destroyed check runs, since no tile requests exist to retry.
        checkState("setReachability");
    }

    public void setPrefetchesTiles(boolean enable) {
        if (checkState("setPrefetchesTiles")) {
            return;
        }
        // Stored and reported back only; no tiles are loaded, so it changes nothing else.
        prefetchesTiles = enable;
    }

    public boolean getPrefetchesTiles() {
        if (checkState("getPrefetchesTiles")) {
            return false;
        }
        return prefetchesTiles;
    }

    /**
     * Duration and delay are stored and reported back only; no layer property transition runs
     * here.
     */
    public long getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(long duration) {
        transitionDuration = duration;
    }

    public long getTransitionDelay() {
        return transitionDelay;
    }

    public void setTransitionDelay(long delay) {
        transitionDelay = delay;
    }

    public void setApiBaseUrl(String baseUrl) {
        if (checkState("setApiBaseUrl")) {
            return;
        }
        fileSource.setApiBaseUrl(baseUrl);
    }

    /** No light object can exist without the native style. */
    public Light getLight() {
        checkState("getLight");
        return null;
    }

    public float getPixelRatio() {
        return pixelRatio;
    }

    RectF getDensityDependantRectangle(RectF rectangle) {
        return new RectF(rectangle.left / pixelRatio, rectangle.top / pixelRatio, rectangle.right / pixelRatio, rectangle.bottom / pixelRatio);
    }

    int getWidth() {
        if (checkState("getWidth")) {
            return 0;
        }
        return viewCallback.getWidth();
    }

    int getHeight() {
        if (checkState("getHeight")) {
            return 0;
        }
        return viewCallback.getHeight();
    }

    public void setOnFpsChangedListener(MapboxMap.OnFpsChangedListener listener) {
        mapRenderer.setOnFpsChangedListener(listener);
    }

    // ---------------------------------------------------------------------------------------------
    // layers, sources, images

    public List<Layer> getLayers() {
        if (checkState("getLayers")) {
            return new ArrayList<>();
        }
        return new ArrayList<>(layers);
    }

    public Layer getLayer(String layerId) {
        if (checkState("getLayer")) {
            return null;
        }
        int i = layerIndex(layerId);
        return i < 0 ? null : layers.get(i);
    }

    private int layerIndex(String layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(layerId)) {
                return i;
            }
        }
        return -1;
    }

    private void insertLayer(Layer layer, int index) {
        if (layerIndex(layer.getId()) >= 0) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    public void addLayer(Layer layer) {
        if (checkState("addLayer")) {
            return;
        }
        insertLayer(layer, layers.size());
    }

    public void addLayerBelow(Layer layer, String below) {
        if (checkState("addLayerBelow")) {
            return;
        }
        int i = below == null ? layers.size() : layerIndex(below);
        if (i < 0) {
            throw new CannotAddLayerException("Could not add layer: " + layer.getId() + ". Layer " + below + " does not exist.");
        }
        insertLayer(layer, i);
    }

    public void addLayerAbove(Layer layer, String above) {
        if (checkState("addLayerAbove")) {
            return;
        }
        int i = layerIndex(above);
        if (i < 0) {
            throw new CannotAddLayerException("Could not add layer: " + layer.getId() + ". Layer " + above + " does not exist.");
        }
        insertLayer(layer, i + 1);
    }

    public void addLayerAt(Layer layer, int index) {
        if (checkState("addLayerAt")) {
            return;
        }
        if (index < 0 || index > layers.size()) {
            throw new IndexOutOfBoundsException(String.format("Invalid index %s. Max index is %s.", index, layers.size()));
        }
        insertLayer(layer, index);
    }

    public Layer removeLayer(String layerId) {
        if (checkState("removeLayer")) {
            return null;
        }
        int i = layerIndex(layerId);
        return i < 0 ? null : layers.remove(i);
    }

    public Layer removeLayer(Layer layer) {
        if (checkState("removeLayer")) {
            return null;
        }
        return layers.remove(layer) ? layer : null;
    }

    public Layer removeLayerAt(int index) {
        if (checkState("removeLayerAt")) {
            return null;
        }
        if (index < 0 || index >= layers.size()) {
            return null;
        }
        return layers.remove(index);
    }

    public List<Source> getSources() {
        if (checkState("getSources")) {
            return new ArrayList<>();
        }
        return new ArrayList<>(sources.values());
    }

    public Source getSource(String sourceId) {
        if (checkState("getSource")) {
            return null;
        }
        return sources.get(sourceId);
    }

    public void addSource(Source source) {
        if (checkState("addSource")) {
            return;
        }
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    /** A source that a layer still uses stays, and null is returned. */
    public Source removeSource(String sourceId) {
        if (checkState("removeSource")) {
            return null;
        }
        for (Layer layer : layers) {
            if (sourceId.equals(layer.getSourceId())) {
                Log.w(TAG, "Source " + sourceId + " is in use by layer " + layer.getId() + " and can't be removed");
                return null;
            }
        }
        return sources.remove(sourceId);
    }

    public Source removeSource(Source source) {
        if (checkState("removeSource")) {
            return null;
        }
        return sources.get(source.getId()) == source ? removeSource(source.getId()) : null;
    }

    public void addImage(String name, Bitmap image, boolean sdf) {
        if (checkState("addImage")) {
            return;
        }
        // The sdf flag is dropped, so no image is kept as a tintable signed-distance field; images
        // serve getImage only and are never drawn in a snapshot.
        images.put(name, image);
    }

    public void addImages(HashMap<String, Bitmap> bitmapHashMap) {
        addImages(bitmapHashMap, false);
    }

    public void addImages(HashMap<String, Bitmap> bitmapHashMap, boolean sdf) {
        if (checkState("addImages")) {
            return;
        }
        images.putAll(bitmapHashMap);
    }

    public void removeImage(String name) {
        if (checkState("removeImage")) {
            return;
        }
        images.remove(name);
    }

    public Bitmap getImage(String name) {
        if (checkState("getImage")) {
            return null;
        }
        return images.get(name);
    }

    // ---------------------------------------------------------------------------------------------
    // rendered features: the GeoJSON features of visible layers at a screen point or box

    public List<Feature> queryRenderedFeatures(PointF coordinates, String[] layerIds, Expression filter) {
        if (checkState("queryRenderedFeatures")) {
            return new ArrayList<>();
        }
        float x = coordinates.x / pixelRatio;
        float y = coordinates.y / pixelRatio;
        // A point query becomes a box 6 logical pixels each way around the point, whatever width
        // or radius the layer would draw with; the native query tests the rendered geometry.
        return queryRendered(new RectF(x - 6, y - 6, x + 6, y + 6), layerIds, filter);
    }

    public List<Feature> queryRenderedFeatures(RectF coordinates, String[] layerIds, Expression filter) {
        if (checkState("queryRenderedFeatures")) {
            return new ArrayList<>();
        }
        return queryRendered(getDensityDependantRectangle(coordinates), layerIds, filter);
    }

    private List<Feature> queryRendered(RectF box, String[] layerIds, Expression filter) {
        List<Feature> result = new ArrayList<>();
        List<String> wanted = layerIds == null || layerIds.length == 0 ? null : Arrays.asList(layerIds);
        // Symbol collision and placement play no part: any matching feature of a visible layer
        // within its zoom range counts, even where the native map would have hidden it.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if ((wanted != null && !wanted.contains(layer.getId())) || Property.NONE.equals(layer.getVisibility().getValue())
                    || zoom < layer.getMinZoom() || zoom >= layer.getMaxZoom()) {
                continue;
            }
            Source source = layer.getSourceId() == null ? null : sources.get(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(layer.getFilter())) {
                if (FeatureFilter.matches(filter, feature) && geometryMeets(feature.geometry(), box) && !result.contains(feature)) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    private boolean geometryMeets(Geometry g, RectF box) {
        if (g instanceof Point) {
            PointF p = project(((Point) g).latitude(), ((Point) g).longitude());
            return box.contains(p.x, p.y);
        } else if (g instanceof MultiPoint) {
            for (Point point : ((MultiPoint) g).coordinates()) {
                if (geometryMeets(point, box)) {
                    return true;
                }
            }
        } else if (g instanceof LineString) {
            return pathMeets(screen(((LineString) g).coordinates()), false, box);
        } else if (g instanceof MultiLineString) {
            for (List<Point> line : ((MultiLineString) g).coordinates()) {
                if (pathMeets(screen(line), false, box)) {
                    return true;
                }
            }
        } else if (g instanceof Polygon) {
            return polygonMeets(((Polygon) g).coordinates(), box);
        } else if (g instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) g).coordinates()) {
                if (polygonMeets(polygon, box)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean polygonMeets(List<List<Point>> rings, RectF box) {
        if (rings.isEmpty()) {
            return false;
        }
        // Only the outer ring is tested, so a box inside a hole still meets the polygon; the
        // native query respects holes.
        List<PointF> outer = screen(rings.get(0));
        return pathMeets(outer, true, box) || contains(outer, box.centerX(), box.centerY());
    }

    private List<PointF> screen(List<Point> points) {
        List<PointF> list = new ArrayList<>();
        for (Point p : points) {
            list.add(project(p.latitude(), p.longitude()));
        }
        return list;
    }

    private static void collectPoints(Geometry g, List<Point> out) {
        if (g instanceof Point) {
            out.add((Point) g);
        } else if (g instanceof MultiPoint) {
            out.addAll(((MultiPoint) g).coordinates());
        } else if (g instanceof LineString) {
            out.addAll(((LineString) g).coordinates());
        } else if (g instanceof MultiLineString) {
            for (List<Point> l : ((MultiLineString) g).coordinates()) {
                out.addAll(l);
            }
        } else if (g instanceof Polygon) {
            for (List<Point> l : ((Polygon) g).coordinates()) {
                out.addAll(l);
            }
        } else if (g instanceof MultiPolygon) {
            for (List<List<Point>> p : ((MultiPolygon) g).coordinates()) {
                for (List<Point> l : p) {
                    out.addAll(l);
                }
            }
        }
    }

    /** Whether a vertex of the path lies in the box or a segment crosses it. */
    private static boolean pathMeets(List<PointF> path, boolean closed, RectF box) {
        int n = path.size();
        for (int i = 0; i < n; i++) {
            PointF a = path.get(i);
            if (box.contains(a.x, a.y)) {
                return true;
            }
            if (i + 1 < n || (closed && n > 2)) {
                PointF b = path.get((i + 1) % n);
                if (segmentMeets(a, b, box)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean segmentMeets(PointF a, PointF b, RectF box) {
        PointF[] corners = {new PointF(box.left, box.top), new PointF(box.right, box.top),
                new PointF(box.right, box.bottom), new PointF(box.left, box.bottom)};
        for (int i = 0; i < 4; i++) {
            if (segmentsCross(a, b, corners[i], corners[(i + 1) % 4])) {
                return true;
            }
        }
        return false;
    }

    private static boolean segmentsCross(PointF p1, PointF p2, PointF p3, PointF p4) {
        double d1 = cross(p3, p4, p1);
        double d2 = cross(p3, p4, p2);
        double d3 = cross(p1, p2, p3);
        double d4 = cross(p1, p2, p4);
        return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0));
    }

    private static double cross(PointF a, PointF b, PointF c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    private static boolean contains(List<PointF> ring, float x, float y) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            PointF a = ring.get(i);
            PointF b = ring.get(j);
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    // ---------------------------------------------------------------------------------------------
    // events

    protected void onMapChanged(int rawChange) {
        for (MapView.OnMapChangedListener listener : onMapChangedListeners) {
            try {
                listener.onMapChanged(rawChange);
            } catch (RuntimeException err) {
                Log.e(TAG, "Exception in MapView.OnMapChangedListener", err);
            }
        }
    }

    void addOnMapChangedListener(MapView.OnMapChangedListener listener) {
        onMapChangedListeners.add(listener);
    }

    void removeOnMapChangedListener(MapView.OnMapChangedListener listener) {
        onMapChangedListeners.remove(listener);
    }

    void addSnapshotCallback(MapboxMap.SnapshotReadyCallback callback) {
        if (checkState("addSnapshotCallback")) {
            return;
        }
        snapshotReadyCallback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    onSnapshotReady(drawMap());
                }
            }
        });
    }

    protected void onSnapshotReady(Bitmap mapContent) {
        if (checkState("OnSnapshotReady")) {
            return;
        }
        Bitmap viewContent = viewCallback.getViewContent();
        if (snapshotReadyCallback != null && mapContent != null && viewContent != null) {
            snapshotReadyCallback.onSnapshotReady(BitmapUtils.mergeBitmap(mapContent, viewContent));
        }
    }

    /** The map as a picture of the view's size: the GeoJSON features of visible layers, then the annotations. */
    private Bitmap drawMap() {
        int w = Math.max(1, viewCallback.getWidth());
        int h = Math.max(1, viewCallback.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.scale(pixelRatio, pixelRatio);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each feature, whatever the layer type or paint properties, becomes one open dark grey
        // 2-pixel stroke through all its points, rings and parts in turn, so a lone Point leaves
        // no visible mark.
        for (Layer layer : layers) {
            Source source = layer.getSourceId() == null ? null : sources.get(layer.getSourceId());
            if (!(source instanceof GeoJsonSource) || Property.NONE.equals(layer.getVisibility().getValue())) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(layer.getFilter())) {
                List<Point> points = new ArrayList<>();
                collectPoints(feature.geometry(), points);
                paint.setColor(Color.DKGRAY);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                canvas.drawPath(path(screen(points), false), paint);
            }
        }
        for (Annotation annotation : annotations.values()) {
            if (annotation instanceof Polyline) {
                Polyline line = (Polyline) annotation;
                paint.setStyle(Paint.Style.STROKE);
                // Polyline alpha is not applied, and for polygons below neither alpha nor stroke
                // colour is drawn; the native map draws both.
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path(points(line.getPoints()), false), paint);
            } else if (annotation instanceof com.mapbox.mapboxsdk.annotations.Polygon) {
                com.mapbox.mapboxsdk.annotations.Polygon polygon = (com.mapbox.mapboxsdk.annotations.Polygon) annotation;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path(points(polygon.getPoints()), true), paint);
            } else if (annotation instanceof Marker && ((Marker) annotation).getIcon() != null) {
                Marker marker = (Marker) annotation;
                Bitmap icon = marker.getIcon().getBitmap();
                PointF p = project(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
                float s = marker.getIcon().getScale();
                canvas.drawBitmap(icon, null, new RectF(p.x - icon.getWidth() / s / 2, p.y - icon.getHeight() / s / 2,
                        p.x + icon.getWidth() / s / 2, p.y + icon.getHeight() / s / 2), null);
            }
        }
        return bitmap;
    }

    private List<PointF> points(List<LatLng> latLngs) {
        List<PointF> list = new ArrayList<>();
        for (LatLng ll : latLngs) {
            list.add(project(ll.getLatitude(), ll.getLongitude()));
        }
        return list;
    }

    private static Path path(List<PointF> points, boolean closed) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).x, points.get(i).y);
            } else {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
        }
        if (closed) {
            path.close();
        }
        return path;
    }
}
