// Stand-in for the engine's 3D renderer: nothing is drawn (the renderer can't be rebuilt), but its state is kept
// in Java: 2D/3D mode, compass, brightness correction, the icons created, the highlighted renderables, whether a
// redraw is due, and the screen position of a renderable projected through the NavigationAPI camera.
package de.jalmetix.scarpedAPI;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ScarpedRendererAPI {
    /** Icon renderable ids start here, above the shape renderables. */
    private static final BigInteger FIRST_ICON_ID = BigInteger.ONE.shiftLeft(48);

    private static final class Icon {
        final float lon, lat;
        final String image, name;

        Icon(float lon, float lat, String image, String name) {
            this.lon = lon;
            this.lat = lat;
            this.image = image;
            this.name = name;
        }
    }

    private final ScarpedApplication app;
    private boolean twoD;
    private boolean compass;
    private boolean brightnessCorrection;
    private boolean redraw = true;
    private boolean needsStreaming;
    private long renderedCameraVersion = -1;
    private BigInteger nextIconId = FIRST_ICON_ID;
    private final Map<BigInteger, Icon> icons = new HashMap<>();
    private final Set<BigInteger> highlighted = new LinkedHashSet<>();

    public ScarpedRendererAPI(ScarpedApplication app) {
        this.app = app;
    }

    /** One frame; true while more frames are needed (a flight is running). */
    public boolean render() {
        NavigationAPI nav = app.getNavigationAPI();
        long version = nav.getCameraVersion();
        synchronized (this) {
            needsStreaming = version != renderedCameraVersion && app.getDisplayInformationAPI().isStreamingAllowed();
            renderedCameraVersion = version;
            redraw = false;
        }
        return nav.isFlying();
    }

    /** A state change or a camera move since the last frame. */
    public boolean redrawRequested() {
        long version = app.getNavigationAPI().getCameraVersion();
        synchronized (this) {
            return redraw || version != renderedCameraVersion;
        }
    }

    /** The last frame showed a new view, whose map data would stream in. */
    public synchronized boolean getNeedsStreaming() {
        return needsStreaming;
    }

    public synchronized void enable2DMapRendering(boolean enable) {
        twoD = enable;
        redraw = true;
    }

    public synchronized boolean is2DMapRenderingEnabled() {
        return twoD;
    }

    public synchronized void enableCompass(boolean enable) {
        compass = enable;
        redraw = true;
    }

    public synchronized boolean isCompassEnabled() {
        return compass;
    }

    public synchronized void setTerrainBrightnessCorrection(boolean enable) {
        brightnessCorrection = enable;
        redraw = true;
    }

    /** An icon at (lon, lat); the size, visibility range, priority, colour and flags only matter for drawing. */
    public synchronized BigInteger createShapeIcon(float lon, float lat, String image, String name, String description,
                                                   String type, String folder, float size, float minPixelSize,
                                                   float minVisibleDistance, float maxVisibleDistance, int priority,
                                                   Vector4f color, boolean depthTest, boolean clickable) {
        BigInteger id = nextIconId;
        nextIconId = nextIconId.add(BigInteger.ONE);
        icons.put(id, new Icon(lon, lat, image, name));
        redraw = true;
        return id;
    }

    public synchronized void deleteShapeRenderable(BigInteger id) {
        if (icons.remove(id) != null) {
            highlighted.remove(id);
            redraw = true;
        }
    }

    public synchronized void highlightShapeRenderable(BigInteger id) {
        highlighted.add(id);
        redraw = true;
    }

    public synchronized void unhighlightShapeRenderables() {
        highlighted.clear();
        redraw = true;
    }

    /**
     * Screen position (pixels) of an icon or of a shape renderable (the shape's first point, at its height),
     * projected through the camera; false for an unknown id, a hidden shape layer, or a point behind the camera or
     * off the screen.
     */
    public boolean suggestShapeRenderableMarkerPosition(BigInteger rid, float[] x, float[] y) {
        double lat, lon, h;
        Icon icon;
        synchronized (this) {
            icon = icons.get(rid);
        }
        if (icon != null) {
            lat = icon.lat;
            lon = icon.lon;
            float[] ground = new float[1];
            h = app.getGeoProcessingAPI().getHeightFieldSample(new GeodCoordFloat(icon.lat, icon.lon), ground) ? ground[0] : 0;
        } else {
            ShapeDatabaseAPI db = app.getShapeDatabaseAPI();
            ShapeStore.Shape s = db.store().byRenderable(rid);
            if (s == null || s.points.length == 0 || !app.getShapeLayerAPI().isShapeRendered(s.id)) {
                return false;
            }
            lat = s.points[0][0];
            lon = s.points[0][1];
            h = Double.isNaN(s.points[0][2]) ? 0 : s.points[0][2];
        }
        double[] cam = app.getNavigationAPI().cameraState();
        DisplayInformationAPI display = app.getDisplayInformationAPI();
        int width = display.getWidth(), height = display.getHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        double heading = Math.toRadians(cam[4]), pitch = Math.toRadians(cam[5]);
        // eye relative to the target, then the point relative to the eye (east, north, up)
        double back = cam[3] * Math.sin(pitch);
        double[] eye = {-back * Math.sin(heading), -back * Math.cos(heading), cam[2] + cam[3] * Math.cos(pitch)};
        double[] local = GeoMath.toLocal(cam[0], cam[1], lat, lon);
        double[] d = {local[0] - eye[0], local[1] - eye[1], h - eye[2]};
        double[] forward = {Math.sin(heading) * Math.sin(pitch), Math.cos(heading) * Math.sin(pitch), -Math.cos(pitch)};
        double[] right = {Math.cos(heading), -Math.sin(heading), 0};
        double[] up = {right[1] * forward[2] - right[2] * forward[1], right[2] * forward[0] - right[0] * forward[2],
                right[0] * forward[1] - right[1] * forward[0]};
        double z = dot(d, forward);
        if (z <= 0) {
            return false;
        }
        double focal = (height / 2.0) / Math.tan(Math.toRadians(cam[6] / 2));
        double sx = width / 2.0 + dot(d, right) * focal / z;
        double sy = height / 2.0 - dot(d, up) * focal / z;
        if (sx < 0 || sx > width || sy < 0 || sy > height) {
            return false;
        }
        x[0] = (float) sx;
        y[0] = (float) sy;
        return true;
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
