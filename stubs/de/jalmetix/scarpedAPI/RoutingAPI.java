// Stand-in for the engine's offline RoutingAPI: routes over the active region's shapes of category "routing".
// Lifts and slopes are ridden from their first to their last point, other routing classes (bus, path ...) both
// ways; their ends are joined by walks of up to 250 m, and start and end reach the network by walks of up to 3 km.
// Difficulty: easy allows easy slopes only, medium easy and medium ones, hard and fastest all; fastest takes the
// quickest route, the others count walking three times so they keep to lifts and slopes.
package de.jalmetix.scarpedAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

public class RoutingAPI {
    public enum Difficulty {
        easy, medium, hard, fastest
    }

    public static class RouteProgress {
        private final long currentRoutePartIndex;

        RouteProgress(long currentRoutePartIndex) {
            this.currentRoutePartIndex = currentRoutePartIndex;
        }

        public long getCurrentRoutePartIndex() {
            return currentRoutePartIndex;
        }
    }

    static final String ROUTING_CATEGORY = "routing";
    private static final String DUMMY_CLASS = "connection";
    /** Walks between two routing shapes. */
    private static final double TRANSFER_RADIUS = 250;
    /** Walks this short join two shapes without a connection part. */
    private static final double JOIN_RADIUS = 30;
    /** Walks from the start or to the end. */
    private static final double ACCESS_RADIUS = 3000;
    private static final double WALK_SPEED = 1.2;
    private static final double WALK_CLIMB_SPEED = 0.15;
    private static final double LIFT_SPEED = 3.5;
    private static final double WAITING_MINUTES = 2;

    private final ScarpedApplication app;
    private ShapeStore graphStore;
    private List<ShapeStore.Shape> routingShapes = new ArrayList<>();

    public RoutingAPI(ScarpedApplication app) {
        this.app = app;
    }

    public static String getDummyRoutePartClassName() {
        return DUMMY_CLASS;
    }

    /** Takes up the routing shapes of the active region. */
    public synchronized void initialize() {
        ShapeStore st = app.getShapeDatabaseAPI().store();
        graphStore = st;
        List<ShapeStore.Shape> list = new ArrayList<>();
        for (ShapeStore.Shape s : st.shapes) {
            if (s.category.equals(ROUTING_CATEGORY) && s.points.length > 1) {
                list.add(s);
            }
        }
        list.sort(ShapeDatabaseAPI.BY_NAME);
        routingShapes = list;
    }

    private synchronized List<ShapeStore.Shape> shapes() {
        if (graphStore != app.getShapeDatabaseAPI().store()) {
            initialize();
        }
        return routingShapes;
    }

    /** Names of the routing points (the routing shapes), in name order. */
    public StringArray getRoutingPointNames() {
        StringArray names = new StringArray();
        for (ShapeStore.Shape s : shapes()) {
            names.add(s.name);
        }
        return names;
    }

    private static boolean directed(ShapeStore.Shape s) {
        return s.cls.equals("lift") || s.cls.equals("slope");
    }

    private static int level(ShapeStore.Shape s) {
        int l = s.difficultyLevel();
        return l == 0 ? 2 : l;
    }

    private static boolean allowed(ShapeStore.Shape s, Difficulty d) {
        if (!s.cls.equals("slope")) {
            return true;
        }
        switch (d) {
            case easy: return level(s) <= 1;
            case medium: return level(s) <= 2;
            default: return true;
        }
    }

    /** Minutes to travel the shape: its "duration" attribute, else from its length. */
    static double minutes(ShapeStore.Shape s) {
        double d = s.number("duration");
        if (!Double.isNaN(d)) {
            return d;
        }
        double len = s.length();
        if (s.cls.equals("lift")) {
            return WAITING_MINUTES + len / LIFT_SPEED / 60;
        }
        if (s.cls.equals("slope")) {
            double speed = level(s) == 1 ? 6 : level(s) == 2 ? 8 : 10;
            return len / speed / 60;
        }
        return len / (WALK_SPEED * 3) / 60;
    }

    private static double walkMinutes(double[] a, double[] b) {
        double d = GeoMath.distance(a[0], a[1], b[0], b[1]);
        double climb = !Double.isNaN(a[2]) && !Double.isNaN(b[2]) ? Math.max(0, b[2] - a[2]) : 0;
        return (d / WALK_SPEED + climb / WALK_CLIMB_SPEED) / 60;
    }

    private static final class Edge {
        final int to;
        final double cost;
        final ShapeStore.Shape shape;
        final double[] from, toPoint;

        Edge(int to, double cost, ShapeStore.Shape shape, double[] from, double[] toPoint) {
            this.to = to;
            this.cost = cost;
            this.shape = shape;
            this.from = from;
            this.toPoint = toPoint;
        }
    }

    public CombinedRoutePartArray computeCombinedRouteParts(GeodCoordDouble start, GeodCoordDouble end, Difficulty difficulty,
                                                            RoutingPointArray via) {
        List<double[]> stops = new ArrayList<>();
        stops.add(new double[]{start.getLat(), start.getLon(), Double.NaN});
        for (int i = 0; via != null && i < via.size(); i++) {
            stops.add(new double[]{via.get(i).getLat(), via.get(i).getLon(), Double.NaN});
        }
        stops.add(new double[]{end.getLat(), end.getLon(), Double.NaN});
        CombinedRoutePartArray out = new CombinedRoutePartArray();
        List<ShapeStore.Shape> shapes = shapes();
        for (int i = 0; i + 1 < stops.size(); i++) {
            List<CombinedRoutePart> leg = leg(shapes, stops.get(i), stops.get(i + 1), difficulty);
            if (leg == null) {
                return new CombinedRoutePartArray();
            }
            for (CombinedRoutePart p : leg) {
                out.add(p);
            }
        }
        return out;
    }

    /** Dijkstra from a to b over the shapes; null when b can't be reached. */
    private List<CombinedRoutePart> leg(List<ShapeStore.Shape> shapes, double[] a, double[] b, Difficulty difficulty) {
        if (!(Math.abs(a[0]) <= 90 && Math.abs(b[0]) <= 90)) {
            return null;
        }
        int n = shapes.size();
        int source = 2 * n, target = 2 * n + 1;
        double walkFactor = difficulty == Difficulty.fastest ? 1 : 3;
        List<List<Edge>> edges = new ArrayList<>();
        for (int i = 0; i < 2 * n + 2; i++) {
            edges.add(new ArrayList<>());
        }
        double[][] nodes = new double[2 * n][];
        for (int i = 0; i < n; i++) {
            ShapeStore.Shape s = shapes.get(i);
            nodes[2 * i] = s.points[0];
            nodes[2 * i + 1] = s.points[s.points.length - 1];
            if (allowed(s, difficulty)) {
                double m = minutes(s);
                edges.get(2 * i).add(new Edge(2 * i + 1, m, s, nodes[2 * i], nodes[2 * i + 1]));
                if (!directed(s)) {
                    edges.get(2 * i + 1).add(new Edge(2 * i, m, s, nodes[2 * i + 1], nodes[2 * i]));
                }
            }
        }
        for (int u = 0; u < 2 * n; u++) {
            for (int v = 0; v < 2 * n; v++) {
                if (u / 2 != v / 2 && GeoMath.distance(nodes[u][0], nodes[u][1], nodes[v][0], nodes[v][1]) <= TRANSFER_RADIUS) {
                    edges.get(u).add(new Edge(v, walkFactor * walkMinutes(nodes[u], nodes[v]), null, nodes[u], nodes[v]));
                }
            }
        }
        access(edges, nodes, a, source, -1, walkFactor);
        access(edges, nodes, b, -1, target, walkFactor);

        // states: node v without a shape ridden yet = v, with = v + 2n; the route must ride at least one shape
        int states = 4 * n + 2, sourceState = 4 * n, targetState = 4 * n + 1;
        double[] cost = new double[states];
        Edge[] via = new Edge[states];
        int[] prev = new int[states];
        Arrays.fill(cost, Double.POSITIVE_INFINITY);
        cost[sourceState] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
        queue.add(new double[]{0, sourceState});
        while (!queue.isEmpty()) {
            double[] q = queue.poll();
            int u = (int) q[1];
            if (q[0] > cost[u]) {
                continue;
            }
            if (u == targetState) {
                break;
            }
            boolean ridden = u >= 2 * n && u < 4 * n;
            int node = u == sourceState ? source : u % (2 * n);
            for (Edge e : edges.get(node)) {
                int next;
                if (e.to == target) {
                    if (!ridden) {
                        continue;
                    }
                    next = targetState;
                } else {
                    next = e.to + (ridden || e.shape != null ? 2 * n : 0);
                }
                double c = cost[u] + e.cost;
                if (c < cost[next]) {
                    cost[next] = c;
                    via[next] = e;
                    prev[next] = u;
                    queue.add(new double[]{c, next});
                }
            }
        }
        if (via[targetState] == null) {
            return null;
        }
        LinkedList<Edge> path = new LinkedList<>();
        for (int v = targetState; v != sourceState; v = prev[v]) {
            path.addFirst(via[v]);
        }
        return parts(path);
    }

    /** Walks from point p to the nodes near it (from != -1) or from them to p (to != -1); the nearest node if none is near. */
    private static void access(List<List<Edge>> edges, double[][] nodes, double[] p, int from, int to, double walkFactor) {
        int nearest = -1;
        double best = Double.POSITIVE_INFINITY;
        boolean any = false;
        for (int v = 0; v < nodes.length; v++) {
            double d = GeoMath.distance(p[0], p[1], nodes[v][0], nodes[v][1]);
            if (d < best) {
                best = d;
                nearest = v;
            }
            if (d <= ACCESS_RADIUS) {
                any = true;
                addAccess(edges, nodes, p, from, to, v, walkFactor);
            }
        }
        if (!any && nearest >= 0) {
            addAccess(edges, nodes, p, from, to, nearest, walkFactor);
        }
    }

    private static void addAccess(List<List<Edge>> edges, double[][] nodes, double[] p, int from, int to, int v, double walkFactor) {
        double[] flat = {nodes[v][0], nodes[v][1], Double.NaN};
        if (from >= 0) {
            edges.get(from).add(new Edge(v, walkFactor * walkMinutes(p, flat), null, p, nodes[v]));
        } else {
            edges.get(v).add(new Edge(to, walkFactor * walkMinutes(flat, p), null, nodes[v], p));
        }
    }

    /** The edges as parts: first and last are the walks from the start and to the end. */
    private static List<CombinedRoutePart> parts(List<Edge> path) {
        List<CombinedRoutePart> parts = new ArrayList<>();
        CombinedRoutePart current = null;
        String currentName = null;
        for (int i = 0; i < path.size(); i++) {
            Edge e = path.get(i);
            boolean leg = i == 0 || i == path.size() - 1;
            List<double[]> points = new ArrayList<>();
            if (e.shape == null) {
                double length = GeoMath.distance(e.from[0], e.from[1], e.toPoint[0], e.toPoint[1]);
                if (!leg && length <= JOIN_RADIUS) {
                    continue;
                }
                points.add(e.from);
                points.add(e.toPoint);
                CombinedRoutePart walk = new CombinedRoutePart(DUMMY_CLASS, 0, new ArrayList<>());
                walk.append(null, walkMinutes(e.from, e.toPoint), length, points);
                parts.add(walk);
                current = null;
                continue;
            }
            ShapeStore.Shape s = e.shape;
            boolean forward = e.from == s.points[0];
            for (int k = 0; k < s.points.length; k++) {
                points.add(s.points[forward ? k : s.points.length - 1 - k]);
            }
            if (current == null || !current.getShapeClass().equals(s.cls) || !s.name.equals(currentName)) {
                current = new CombinedRoutePart(s.cls, databaseId(s), new ArrayList<>());
                currentName = s.name;
                parts.add(current);
            }
            current.append(s.id, minutes(s), s.length(), points);
        }
        return parts;
    }

    private static int databaseId(ShapeStore.Shape s) {
        double id = s.number("FU_DB_ID");
        if (Double.isNaN(id)) {
            id = s.number("fu_db_id");
        }
        return Double.isNaN(id) ? 0 : (int) id;
    }

    /** The part whose way lies nearest to the user. */
    public RouteProgress computeRouteProgress(CombinedRoutePartArray parts, GeodCoordHDouble userPos) {
        GeodCoordDouble p = userPos.getGeodCoord();
        long best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < parts.size(); i++) {
            List<double[]> g = parts.get(i).geometry;
            double d = GeoMath.distanceToPolyline(p.getLat(), p.getLon(), g.toArray(new double[0][]), null);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return new RouteProgress(best);
    }
}
