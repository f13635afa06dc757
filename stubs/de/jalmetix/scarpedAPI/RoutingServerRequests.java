// Stand-in for the engine's online route planner. Its server can't be had, so a route runs through the given points
// in order on straight segments, sampled every 25 m or less; its length, elevation profile and gradients come from
// the terrain heights (GeoProcessingAPI) and its way type from the line shape within 25 m (1 slope, 2 lift,
// 3 other way, 0 none). Routes are kept by id while the object lives; results reach the callback from a worker thread.
package de.jalmetix.scarpedAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RoutingServerRequests {
    public enum Type {
        MTB, Hike
    }

    public enum Weighting {
        Fastest, Shortest, LowestEnergy
    }

    public enum RenderMode {
        SingleColor, Slope, WayType
    }

    public static class ResultRoute {
        private final int code;
        private final String errorMessage;
        private final long routeID;

        ResultRoute(int code, String errorMessage, long routeID) {
            this.code = code;
            this.errorMessage = errorMessage;
            this.routeID = routeID;
        }

        /** 200 when the route was planned. */
        public int getCode() {
            return code;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public long getRouteID() {
            return routeID;
        }
    }

    public static class RouteData {
        final Type type;
        final Weighting weighting;
        /** {lat, lon} of the samples */
        final List<double[]> points = new ArrayList<>();
        final List<Float> distances = new ArrayList<>();
        final List<Float> elevations = new ArrayList<>();
        final List<Float> slopes = new ArrayList<>();
        final List<Short> wayTypes = new ArrayList<>();
        boolean renderingEnabled = true;

        RouteData(Type type, Weighting weighting) {
            this.type = type;
            this.weighting = weighting;
        }

        /** The route's samples with their heights (for drawing it). */
        public GeodCoordHArray getPoints() {
            GeodCoordHArray out = new GeodCoordHArray();
            for (int i = 0; i < points.size(); i++) {
                out.add(new GeodCoordHFloat(new GeodCoordFloat((float) points.get(i)[0], (float) points.get(i)[1]), elevations.get(i)));
            }
            return out;
        }
    }

    private static final double SAMPLE_SPACING = 25;
    private static final double WAY_RADIUS = 25;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "routing-requests");
        t.setDaemon(true);
        return t;
    });

    private final Map<Long, RouteData> routes = new LinkedHashMap<>();
    private long nextRouteId = scarpedAPI.getInvalidRouteID() + 1;
    private RenderMode renderMode = RenderMode.Slope;
    private TrackManagerAPI trackManagerAPI;

    public RoutingServerRequests() {
    }

    /** The track store of the engine (kept; the planned routes are not stored as tracks). */
    public void setTrackManagerAPI(TrackManagerAPI trackManagerAPI) {
        this.trackManagerAPI = trackManagerAPI;
    }

    public void routeAsync(GeodCoordFloat start, GeodCoordFloat end, Type type, Weighting weighting, GeodCoordArray via,
                           RoutingServerRequestsCallback callback) {
        List<GeodCoordFloat> stops = new ArrayList<>();
        stops.add(start);
        for (int i = 0; via != null && i < via.size(); i++) {
            stops.add(via.get(i));
        }
        stops.add(end);
        worker.execute(() -> {
            ResultRoute result = plan(stops, type, weighting);
            if (callback != null) {
                callback.onRouteResult(result);
            }
        });
    }

    private ResultRoute plan(List<GeodCoordFloat> stops, Type type, Weighting weighting) {
        for (GeodCoordFloat p : stops) {
            if (p == null || !p.isValid()) {
                return new ResultRoute(400, "Invalid route point", scarpedAPI.getInvalidRouteID());
            }
        }
        GeoProcessingAPI terrain = GeoProcessingAPI.instance;
        RouteData route = new RouteData(type, weighting);
        double total = 0;
        for (int i = 0; i + 1 < stops.size(); i++) {
            GeodCoordFloat a = stops.get(i), b = stops.get(i + 1);
            double len = GeoMath.distance(a.getLat(), a.getLon(), b.getLat(), b.getLon());
            int steps = Math.max(1, (int) Math.ceil(len / SAMPLE_SPACING));
            for (int k = i == 0 ? 0 : 1; k <= steps; k++) {
                double t = k / (double) steps;
                route.points.add(new double[]{a.getLat() + (b.getLat() - a.getLat()) * t, a.getLon() + (b.getLon() - a.getLon()) * t});
                route.distances.add((float) (total + len * t));
            }
            total += len;
        }
        // heights; gaps are filled linearly from the nearest samples
        double[] h = new double[route.points.size()];
        boolean any = false;
        for (int i = 0; i < h.length; i++) {
            h[i] = terrain == null ? Double.NaN : terrain.height(route.points.get(i)[0], route.points.get(i)[1]);
            any |= !Double.isNaN(h[i]);
        }
        if (!any) {
            return new ResultRoute(404, "No elevation data along the route", scarpedAPI.getInvalidRouteID());
        }
        fillGaps(h, route.distances);
        List<ShapeStore.Shape> lines = new ArrayList<>();
        for (ShapeStore.Shape s : terrain.app.getShapeDatabaseAPI().store().shapes) {
            if (s.points.length > 1) {
                lines.add(s);
            }
        }
        for (int i = 0; i < h.length; i++) {
            route.elevations.add((float) h[i]);
            int j = i == 0 ? Math.min(1, h.length - 1) : i;
            int k = i == 0 ? 0 : i - 1;
            double dd = route.distances.get(j) - route.distances.get(k);
            route.slopes.add(dd > 0 ? (float) (100 * (h[j] - h[k]) / dd) : 0f);
            route.wayTypes.add(wayType(lines, route.points.get(i)));
        }
        synchronized (this) {
            long id = nextRouteId++;
            routes.put(id, route);
            return new ResultRoute(200, "", id);
        }
    }

    private static void fillGaps(double[] h, List<Float> dist) {
        for (int i = 0; i < h.length; i++) {
            if (!Double.isNaN(h[i])) {
                continue;
            }
            int before = i - 1, after = i + 1;
            while (after < h.length && Double.isNaN(h[after])) {
                after++;
            }
            if (before < 0) {
                h[i] = h[after];
            } else if (after >= h.length) {
                h[i] = h[before];
            } else {
                double t = (dist.get(i) - dist.get(before)) / (dist.get(after) - dist.get(before));
                h[i] = h[before] + (h[after] - h[before]) * t;
            }
        }
    }

    private static short wayType(List<ShapeStore.Shape> lines, double[] p) {
        ShapeStore.Shape best = null;
        double bestDistance = WAY_RADIUS;
        for (ShapeStore.Shape s : lines) {
            double d = GeoMath.distanceToPolyline(p[0], p[1], s.points, null);
            if (d <= bestDistance) {
                bestDistance = d;
                best = s;
            }
        }
        if (best == null) {
            return 0;
        }
        return (short) (best.cls.equals("slope") ? 1 : best.cls.equals("lift") ? 2 : 3);
    }

    public synchronized UIntArray getRouteIDs() {
        UIntArray ids = new UIntArray();
        for (long id : routes.keySet()) {
            ids.add(id);
        }
        return ids;
    }

    public synchronized void deleteRoute(long routeId) {
        routes.remove(routeId);
    }

    public synchronized boolean isRenderingEnabled(long routeId) {
        RouteData r = routes.get(routeId);
        return r != null && r.renderingEnabled;
    }

    public synchronized RouteData getRoute(long routeId) {
        return routes.get(routeId);
    }

    /** Distance (m), elevation (m), gradient (%) and way type of every sample of the route. */
    public synchronized void getSeries(long routeId, FloatArray distances, FloatArray elevations, FloatArray slopes, UCharArray wayTypes) {
        RouteData r = routes.get(routeId);
        if (r == null) {
            return;
        }
        for (int i = 0; i < r.points.size(); i++) {
            distances.add(r.distances.get(i));
            elevations.add(r.elevations.get(i));
            slopes.add(r.slopes.get(i));
            wayTypes.add(r.wayTypes.get(i));
        }
    }

    /** Green for flat, through yellow to red at 25 % or steeper (either way). */
    public Vector4f getSlopeColor(float slope) {
        float t = Math.min(1f, Math.abs(slope) / 25f);
        return t < 0.5f ? new Vector4f(2 * t, 0.75f, 0.1f, 1f) : new Vector4f(1f, 0.75f * (2 - 2 * t), 0.1f, 1f);
    }

    /** 0 none: grey, 1 slope: blue, 2 lift: black, 3 other way: brown. */
    public Vector4f getWayTypeColor(short wayType) {
        switch (wayType) {
            case 1: return new Vector4f(0.1f, 0.35f, 0.9f, 1f);
            case 2: return new Vector4f(0.05f, 0.05f, 0.05f, 1f);
            case 3: return new Vector4f(0.55f, 0.35f, 0.15f, 1f);
            default: return new Vector4f(0.6f, 0.6f, 0.6f, 1f);
        }
    }

    public Vector4f getSingleColor() {
        return new Vector4f(0.9f, 0.3f, 0.1f, 1f);
    }

    public synchronized RenderMode getRenderMode() {
        return renderMode;
    }

    public synchronized void setRenderMode(RenderMode mode) {
        renderMode = mode;
    }
}
