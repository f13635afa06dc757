// Stand-in for the engine's NavigationAPI: the camera (point looked at, distance, heading, pitch with 0 = straight
// down, field of view), the user position the app feeds in, the navigation mode, fly-to flights advanced one step
// per updateCamera() (one per frame) and the touch gestures, all kept as camera changes in Java.
package de.jalmetix.scarpedAPI;

public class NavigationAPI {
    public enum NavigationMode {
        FreeNavigation, FollowUserNavigation
    }

    static final float DEFAULT_FOV = 45f;
    static final float DEFAULT_PITCH = 45f;
    /** Frames a flyTo takes. */
    static final int FLIGHT_FRAMES = 60;
    private static final double MIN_DISTANCE = 50;
    private static final double MAX_DISTANCE = 20000000;
    private static final double MAX_PITCH = 80;

    private final ScarpedApplication app;
    private boolean cameraSet;
    private double targetLat, targetLon, targetHeight, distance, heading, pitch = DEFAULT_PITCH;
    private double fov = DEFAULT_FOV;
    /** Counts camera changes, so the renderer can tell whether the view moved. */
    private long cameraVersion;

    private GeodCoordDouble userPosition = new GeodCoordDouble();
    private double userPositionHeight;
    private NavigationMode mode = NavigationMode.FreeNavigation;

    private double[] flightFrom;
    private double[] flightTo;
    private int flightFrame;
    private StatusCallback callback;

    public NavigationAPI(ScarpedApplication app) {
        this.app = app;
    }

    /** Before any camera order: the active region's default camera. */
    private void ensureCamera() {
        if (cameraSet) {
            return;
        }
        cameraSet = true;
        DynamicRegionsAPI regions = app.getDynamicRegionsAPI();
        long index = regions.getActiveRegion();
        if (index != DynamicRegionsAPI.getInvalidRegionIndex()) {
            TerrainCoordinates tc = regions.getCameraCoordinates(index);
            if (tc.getGeodCoord().isValid()) {
                targetLat = tc.getGeodCoord().getLat();
                targetLon = tc.getGeodCoord().getLon();
                targetHeight = terrainHeight(targetLat, targetLon);
                distance = Math.max(MIN_DISTANCE, tc.getHeight());
                return;
            }
        }
        distance = MAX_DISTANCE / 2;
    }

    private double terrainHeight(double lat, double lon) {
        float[] h = new float[1];
        return app.getGeoProcessingAPI().getHeightFieldSample(new GeodCoordFloat((float) lat, (float) lon), h) ? h[0] : 0;
    }

    private void changed() {
        cameraVersion++;
    }

    synchronized long getCameraVersion() {
        return cameraVersion;
    }

    // ---- user position -------------------------------------------------------------------------

    /** A GPS fix fed in by the app. */
    public synchronized void setUserPosition(double lat, double lon, double height) {
        userPosition = new GeodCoordDouble(lat, lon);
        userPositionHeight = height;
    }

    public synchronized GeodCoordDouble getUserPosition() {
        return new GeodCoordDouble(userPosition.getLat(), userPosition.getLon());
    }

    public synchronized double getUserPositionHeight() {
        return userPositionHeight;
    }

    /** Inside one of the regions of the catalogue. */
    public boolean isValidUserPosition(GeodCoordDouble position) {
        return position.isValid() && isValidUserPosition(position.getLat(), position.getLon());
    }

    public boolean isValidUserPosition(double lat, double lon) {
        GeodCoordFloat p = new GeodCoordFloat((float) lat, (float) lon);
        return p.isValid() && !app.getDynamicRegionsAPI().getContainingRegions(p).isEmpty();
    }

    // ---- camera ------------------------------------------------------------------------------------

    /** {lat, lon, height} of the eye. */
    private double[] eye() {
        double p = Math.toRadians(pitch), h = Math.toRadians(heading);
        double back = distance * Math.sin(p);
        double[] ll = GeoMath.fromLocal(targetLat, targetLon, -back * Math.sin(h), -back * Math.cos(h));
        return new double[]{ll[0], ll[1], targetHeight + distance * Math.cos(p)};
    }

    public synchronized GeodCoordDouble getVirtualUserPosition() {
        ensureCamera();
        double[] e = eye();
        return new GeodCoordDouble(e[0], e[1]);
    }

    public synchronized double getVirtualUserPositionHeight() {
        ensureCamera();
        return eye()[2];
    }

    public synchronized float getHeading() {
        ensureCamera();
        return (float) heading;
    }

    public synchronized float getPitch() {
        ensureCamera();
        return (float) pitch;
    }

    public synchronized Camera getCamera() {
        ensureCamera();
        double[] e = eye();
        Camera c = new Camera();
        c.set(e[0], e[1], e[2], heading, pitch, fov, distance);
        return c;
    }

    /** The camera as the renderer projects with: {targetLat, targetLon, targetHeight, distance, heading, pitch, fov}. */
    synchronized double[] cameraState() {
        ensureCamera();
        return new double[]{targetLat, targetLon, targetHeight, distance, heading, pitch, fov};
    }

    public synchronized void setFOV(int degrees) {
        fov = Math.max(10, Math.min(120, degrees));
        changed();
    }

    /** Jump: look at target (terrain height there) from distance, heading and pitch. Ends a running flight as canceled. */
    public void setCameraTarget(GeodCoordFloat target, float height, float distance, float heading, float pitch) {
        StatusCallback canceled;
        synchronized (this) {
            cameraSet = true;
            canceled = stopFlight();
            apply(new double[]{target.getLat(), target.getLon(), height, distance, heading, pitch});
        }
        if (canceled != null) {
            canceled.onCanceled();
        }
    }

    /**
     * Camera straight above pos at the given elevation (pitch 0 looks down); with aboveTerrain the elevation is counted
     * from the terrain there, else it is absolute. The region catalogue is the one the position is looked up in.
     */
    public void setCamera(DynamicRegionsAPI regions, GeodCoordFloat pos, float elevation, float heading, float pitch, boolean aboveTerrain) {
        double ground = terrainHeight(pos.getLat(), pos.getLon());
        double dist = aboveTerrain ? elevation : elevation - ground;
        setCameraTarget(pos, (float) ground, (float) Math.max(MIN_DISTANCE, dist), heading, pitch);
    }

    private void apply(double[] s) {
        targetLat = s[0];
        targetLon = s[1];
        targetHeight = s[2];
        distance = Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, s[3]));
        heading = ((s[4] % 360) + 360) % 360;
        pitch = Math.max(0, Math.min(MAX_PITCH, s[5]));
        changed();
    }

    private StatusCallback stopFlight() {
        StatusCallback cb = flightTo != null ? callback : null;
        flightFrom = null;
        flightTo = null;
        callback = null;
        return cb;
    }

    /** Animated flight to target, keeping heading and pitch; cb hears onCompleted at its end, onCanceled if interrupted. */
    public void flyTo(GeodCoordFloat target, float height, float distance, StatusCallback cb) {
        StatusCallback canceled;
        synchronized (this) {
            ensureCamera();
            canceled = stopFlight();
            flightFrom = new double[]{targetLat, targetLon, targetHeight, this.distance, heading, pitch};
            flightTo = new double[]{target.getLat(), target.getLon(), height, distance, heading, pitch};
            flightFrame = 0;
            callback = cb;
        }
        if (canceled != null) {
            canceled.onCanceled();
        }
    }

    public synchronized void resetStatusCallback() {
        callback = null;
    }

    synchronized boolean isFlying() {
        return flightTo != null;
    }

    /** One frame: the next step of a flight, or the camera onto the user position while following the user. */
    public void updateCamera() {
        StatusCallback completed = null;
        synchronized (this) {
            ensureCamera();
            if (flightTo != null) {
                flightFrame++;
                double t = Math.min(1, flightFrame / (double) FLIGHT_FRAMES);
                double s = t * t * (3 - 2 * t);
                double span = GeoMath.distance(flightFrom[0], flightFrom[1], flightTo[0], flightTo[1]);
                double[] step = new double[6];
                for (int i = 0; i < 6; i++) {
                    step[i] = flightFrom[i] + (flightTo[i] - flightFrom[i]) * s;
                }
                // the camera rises half the flight's span at mid-flight
                step[3] += Math.sin(Math.PI * t) * span / 2;
                apply(step);
                if (t >= 1) {
                    completed = callback;
                    flightTo = null;
                    flightFrom = null;
                    callback = null;
                }
            } else if (mode == NavigationMode.FollowUserNavigation && userPosition.isValid()
                    && (userPosition.getLat() != targetLat || userPosition.getLon() != targetLon)) {
                apply(new double[]{userPosition.getLat(), userPosition.getLon(), userPositionHeight, distance, heading, pitch});
            }
        }
        if (completed != null) {
            completed.onCompleted();
        }
    }

    public synchronized NavigationMode getCurrentNavigationMode() {
        return mode;
    }

    public synchronized void switchNavigationMode(NavigationMode mode) {
        this.mode = mode;
    }

    // ---- gestures (screen pixels) ---------------------------------------------------------------------

    private double metersPerPixel() {
        int h = Math.max(1, app.getDisplayInformationAPI().getHeight());
        return 2 * distance * Math.tan(Math.toRadians(fov / 2)) / h;
    }

    /** Moves the point looked at by the ground offset of a screen offset (right, down in pixels). */
    private void pan(double rightPx, double downPx) {
        double mpp = metersPerPixel();
        double h = Math.toRadians(heading);
        double east = rightPx * mpp * Math.cos(h) + (-downPx) * mpp * Math.sin(h);
        double north = -rightPx * mpp * Math.sin(h) + (-downPx) * mpp * Math.cos(h);
        double[] ll = GeoMath.fromLocal(targetLat, targetLon, east, north);
        apply(new double[]{ll[0], ll[1], targetHeight, distance, heading, pitch});
    }

    private void gesture(Runnable change) {
        StatusCallback canceled;
        synchronized (this) {
            ensureCamera();
            canceled = stopFlight();
            change.run();
        }
        if (canceled != null) {
            canceled.onCanceled();
        }
    }

    /** A tap stops a running flight. */
    public void submitSingleTapGesture(int x, int y) {
        gesture(() -> {
        });
    }

    /** Centres the tapped point and halves the distance. */
    public void submitDoubleTapGesture(int x, int y) {
        gesture(() -> {
            DisplayInformationAPI d = app.getDisplayInformationAPI();
            pan(x - d.getWidth() / 2.0, y - d.getHeight() / 2.0);
            apply(new double[]{targetLat, targetLon, targetHeight, distance / 2, heading, pitch});
        });
    }

    /** The terrain follows the finger. */
    public void submitDragGesture(int x0, int y0, int x1, int y1) {
        gesture(() -> pan(x0 - x1, y0 - y1));
    }

    /** Moving two fingers up tilts towards the horizon, down towards looking straight down. */
    public void submitTwoFingerDragGesture(int x0, int y0, int x1, int y1) {
        gesture(() -> apply(new double[]{targetLat, targetLon, targetHeight, distance, heading, pitch + (y0 - y1) * 0.25}));
    }

    public void submitTwoFingerRotateGesture(int cx, int cy, float radius, float angleRad) {
        gesture(() -> apply(new double[]{targetLat, targetLon, targetHeight, distance, heading + Math.toDegrees(angleRad), pitch}));
    }

    /** zoom > 1 brings the camera closer. */
    public void submitPinchZoomGesture(int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, float zoom) {
        gesture(() -> {
            if (zoom > 0) {
                apply(new double[]{targetLat, targetLon, targetHeight, distance / zoom, heading, pitch});
            }
        });
    }
}
