// Stand-in for the engine's ShapeDatabaseAPI (POI/lift/slope/area database of the active region): shapes read
// from <persistents>/regions/<regionName>/shapes.json (see ShapeStore), filtered, ordered, grouped and measured
// here; open states and path conditions come from the server store feeds (see ShapeFeeds).
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

public class ShapeDatabaseAPI {

    public enum Difficulty {
        unknown, easy, medium, hard
    }

    public static class path_condition_t {
        private final BigInteger renderableID;
        private final PathConditionStatus status;
        private final String statusText;

        path_condition_t(BigInteger renderableID, PathConditionStatus status, String statusText) {
            this.renderableID = renderableID;
            this.status = status;
            this.statusText = statusText;
        }

        public BigInteger getRenderableID() {
            return renderableID;
        }

        public PathConditionStatus getStatus() {
            return status;
        }

        public String getStatusText() {
            return statusText;
        }
    }

    /** Attributes never offered as search attributes. */
    private static final Set<String> NOT_SEARCHABLE = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        Collections.addAll(NOT_SEARCHABLE, "region", "html_info", "link", "quelle", "icon", "webcam", "fu_db_id",
                "assoc_shps", "group", "order", "color", "highlight_color", "open_status", "length", "duration",
                "ascent", "descent", "layer");
    }

    private final ScarpedApplication app;
    final ShapeFeeds feeds;
    private final AtomicLong cancelGeneration = new AtomicLong();
    private ShapeStore store = new ShapeStore();
    private String storeKey;

    public ShapeDatabaseAPI(ScarpedApplication app) {
        this.app = app;
        this.feeds = new ShapeFeeds(app);
    }

    /** The shapes of the active region; read again when another region becomes active. */
    synchronized ShapeStore store() {
        DynamicRegionsAPI regions = app.getDynamicRegionsAPI();
        long index = regions == null ? DynamicRegionsAPI.getInvalidRegionIndex() : regions.getActiveRegion();
        String name = index == DynamicRegionsAPI.getInvalidRegionIndex() ? "" : regions.getName(index);
        if (!name.equals(storeKey)) {
            storeKey = name;
            store = new ShapeStore();
            if (!name.isEmpty()) {
                try {
                    store = new ShapeStore(new File(app.getPersistentsPath(), "regions/" + name + "/shapes.json"), name,
                            regions.getRegionName(index));
                } catch (Exception e) {
                    store = new ShapeStore();
                }
            }
        }
        return store;
    }

    // ---- single shapes -------------------------------------------------------------------------

    public ShapeObject getShapeObject(BigInteger id) {
        return new ShapeObject(store().get(id), this);
    }

    public boolean shapeExists(BigInteger id) {
        return store().get(id) != null;
    }

    public String getClass(BigInteger id) {
        ShapeStore.Shape s = store().get(id);
        return s == null ? "" : s.cls;
    }

    public boolean belongsToClass(BigInteger id, String cls) {
        return getClass(id).equals(cls);
    }

    String iconOf(ShapeStore.Shape s) {
        String icon = s.attr("icon");
        if (icon.isEmpty()) {
            icon = s.attr("ICON");
        }
        if (icon.isEmpty()) {
            icon = store().classProperty(s.cls, "icon");
        }
        return icon;
    }

    String imagesDir() {
        return new File(app.getPersistentsPath(), "images").getPath() + "/";
    }

    // ---- filters -------------------------------------------------------------------------------

    public FilterExpression filterByClassNameEquals(String cls) {
        return new FilterExpression(s -> s.cls.equals(cls));
    }

    public FilterExpression filterByClassNameIn(StringArray classes) {
        Set<String> set = toSet(classes);
        return new FilterExpression(s -> set.contains(s.cls));
    }

    public FilterExpression filterByAttributeValueEquals(String attr, String value) {
        return new FilterExpression(s -> s.attr(attr).equals(value));
    }

    /** Every word of the text must occur (case-insensitive) in the name or in an attribute value; empty text matches all. */
    public FilterExpression filterByFreeformText(String text) {
        String[] words = text.trim().toLowerCase(Locale.getDefault()).split("\\s+");
        return new FilterExpression(s -> {
            for (String w : words) {
                if (w.isEmpty()) {
                    continue;
                }
                boolean found = s.name.toLowerCase(Locale.getDefault()).contains(w);
                for (Iterator<String> it = s.attributes.values().iterator(); !found && it.hasNext(); ) {
                    found = it.next().toLowerCase(Locale.getDefault()).contains(w);
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        });
    }

    public FilterExpression filterByOpenStatus(short openStatus) {
        return new FilterExpression(s -> openStatusOf(s) == openStatus);
    }

    public FilterExpression filterByShapeCategoryEquals(String category) {
        return new FilterExpression(s -> s.category.equals(category));
    }

    // ---- orders --------------------------------------------------------------------------------

    static final Comparator<ShapeStore.Shape> BY_NAME = (a, b) -> {
        int c = a.name.compareToIgnoreCase(b.name);
        return c != 0 ? c : a.id.compareTo(b.id);
    };

    /** Orders by a number (NaN last in both directions), then by name. */
    private static OrderExpression byNumber(java.util.function.ToDoubleFunction<ShapeStore.Shape> key, boolean ascending) {
        return new OrderExpression((a, b) -> {
            double x = key.applyAsDouble(a), y = key.applyAsDouble(b);
            if (Double.isNaN(x) || Double.isNaN(y)) {
                if (Double.isNaN(x) != Double.isNaN(y)) {
                    return Double.isNaN(x) ? 1 : -1;
                }
            } else if (x != y) {
                return ascending ? Double.compare(x, y) : Double.compare(y, x);
            }
            return BY_NAME.compare(a, b);
        });
    }

    public OrderExpression orderByName(boolean ascending) {
        return new OrderExpression(ascending ? BY_NAME : BY_NAME.reversed());
    }

    public OrderExpression orderByOrderAttribute(boolean ascending) {
        return byNumber(s -> s.number("order"), ascending);
    }

    public OrderExpression orderByDifficulty(boolean ascending) {
        return byNumber(s -> s.difficultyLevel() == 0 ? Double.NaN : s.difficultyLevel(), ascending);
    }

    public OrderExpression orderByLength(boolean ascending) {
        return byNumber(ShapeStore.Shape::length, ascending);
    }

    public OrderExpression orderByDuration(boolean ascending) {
        return byNumber(s -> s.number("duration"), ascending);
    }

    public OrderExpression orderByAscent(boolean ascending) {
        return byNumber(ShapeStore.Shape::ascent, ascending);
    }

    public OrderExpression orderByDistance(GeodCoordDouble ref, double altitude, boolean ascending) {
        return byNumber(s -> GeoMath.distanceToPolyline(ref.getLat(), ref.getLon(), s.points, null), ascending);
    }

    /** Shapes whose name holds the text earlier come first; names without it last. */
    public OrderExpression orderByFirstOccurenceOf(String text, boolean ascending) {
        String t = text.toLowerCase(Locale.getDefault());
        return byNumber(s -> {
            int i = s.name.toLowerCase(Locale.getDefault()).indexOf(t);
            return i < 0 ? Double.NaN : i;
        }, ascending);
    }

    // ---- filtering -----------------------------------------------------------------------------

    public ShapeIDArray filterShapes(FilterExpression filter) {
        return filterShapes(filter, null, 0);
    }

    /** maxResults 0 = all. A cancelFilterShapes() while this runs makes it return an empty array. */
    public ShapeIDArray filterShapes(FilterExpression filter, OrderExpression order, long maxResults) {
        long generation = cancelGeneration.get();
        ShapeIDArray result = new ShapeIDArray();
        List<ShapeStore.Shape> hits = new ArrayList<>();
        for (ShapeStore.Shape s : store().shapes) {
            if (cancelGeneration.get() != generation) {
                return result;
            }
            if (filter == null || filter.matches(s)) {
                hits.add(s);
            }
        }
        if (order != null) {
            hits.sort(order.comparator);
        }
        if (cancelGeneration.get() != generation) {
            return result;
        }
        for (ShapeStore.Shape s : hits) {
            if (maxResults > 0 && result.size() >= maxResults) {
                break;
            }
            result.add(s.id);
        }
        return result;
    }

    public void cancelFilterShapes() {
        cancelGeneration.incrementAndGet();
    }

    // ---- classes, categories, attributes ---------------------------------------------------------

    public StringArray listClassesInCategory(String category) {
        Set<String> classes = store().categoryClasses.get(category);
        return toStringArray(classes == null ? Collections.emptySet() : classes);
    }

    public StringArray listSearchCategoriesContainingShape(BigInteger id) {
        ShapeStore st = store();
        ShapeStore.Shape s = st.get(id);
        List<String> cats = new ArrayList<>();
        if (s != null) {
            for (Map.Entry<String, Set<String>> e : st.categoryClasses.entrySet()) {
                if (e.getValue().contains(s.cls)) {
                    cats.add(e.getKey());
                }
            }
        }
        return toStringArray(cats);
    }

    /**
     * The "searchAttributes" of the class in shapes.json; else the attributes of the class's shapes that take
     * between 1 and 20 distinct, not only numeric values (plain data keys such as region, link or icon left out).
     */
    public StringArray listSearchableClassAttributes(String cls) {
        ShapeStore st = store();
        JSONObject def = st.classDefs.get(cls);
        JSONArray given = def == null ? null : def.optJSONArray("searchAttributes");
        List<String> attrs = new ArrayList<>();
        if (given != null) {
            for (int i = 0; i < given.length(); i++) {
                attrs.add(given.optString(i));
            }
            return toStringArray(attrs);
        }
        Map<String, Set<String>> values = new TreeMap<>();
        for (ShapeStore.Shape s : st.shapes) {
            if (!s.cls.equals(cls)) {
                continue;
            }
            for (Map.Entry<String, String> e : s.attributes.entrySet()) {
                String key = e.getKey();
                if (NOT_SEARCHABLE.contains(key) || key.matches("[a-z]{2}_.*") || e.getValue().isEmpty()) {
                    continue;
                }
                Set<String> v = values.get(key);
                if (v == null) {
                    v = new TreeSet<>();
                    values.put(key, v);
                }
                v.add(e.getValue());
            }
        }
        for (Map.Entry<String, Set<String>> e : values.entrySet()) {
            boolean allNumbers = true;
            for (String v : e.getValue()) {
                allNumbers &= v.trim().matches("-?[0-9]+([.,][0-9]+)?");
            }
            if (e.getValue().size() <= 20 && !allNumbers) {
                attrs.add(e.getKey());
            }
        }
        return toStringArray(attrs);
    }

    public StringArray listSharedSearchableClassAttributes(StringArray classes) {
        Set<String> shared = null;
        for (int i = 0; i < classes.size(); i++) {
            Set<String> attrs = new LinkedHashSet<>(toSet(listSearchableClassAttributes(classes.get(i))));
            if (shared == null) {
                shared = attrs;
            } else {
                shared.retainAll(attrs);
            }
        }
        return toStringArray(shared == null ? Collections.emptySet() : shared);
    }

    public StringArray listAttributeEnumerationValues(String cls, String attr) {
        Set<String> values = new TreeSet<>();
        for (ShapeStore.Shape s : store().shapes) {
            if (s.cls.equals(cls) && !s.attr(attr).isEmpty()) {
                values.add(s.attr(attr));
            }
        }
        return toStringArray(values);
    }

    /** Title from shapes.json, else the translation of the name, else the name. */
    private String title(Object title, String name) {
        String t = ShapeStore.localized(title, null);
        return t != null ? t : app.getInternationalizationAPI().translateString(name, name);
    }

    public String translateClassName(String cls) {
        JSONObject def = store().classDefs.get(cls);
        return title(def == null ? null : def.opt("title"), cls);
    }

    public String translateAttributeName(String attr) {
        return title(store().attributeTitles.get(attr), attr);
    }

    public String translateSearchCategoryName(String category) {
        return title(store().categoryTitles.get(category), category);
    }

    // ---- geometry ------------------------------------------------------------------------------

    public FlyToInformation getFlyToInformation(BigInteger id) {
        return getFlyToInformation(id, null, false);
    }

    public FlyToInformation getFlyToInformation(BigInteger id, Camera camera) {
        return getFlyToInformation(id, camera, false);
    }

    /**
     * Target = centre of the shape at its mean height; distance = what shows the whole shape in the camera's
     * field of view (at least 300 m), or the camera's present distance with doNotChangeZoom. Distance -1 when
     * the shape does not exist or has no points.
     */
    public FlyToInformation getFlyToInformation(BigInteger id, Camera camera, boolean doNotChangeZoom) {
        FlyToInformation fti = new FlyToInformation();
        ShapeStore.Shape s = store().get(id);
        if (s == null || s.points.length == 0) {
            fti.setDistance(-1);
            return fti;
        }
        double[] c = s.centre();
        double extent = 0;
        for (double[] p : s.points) {
            extent = Math.max(extent, GeoMath.distance(c[0], c[1], p[0], p[1]));
        }
        float fov = camera == null ? NavigationAPI.DEFAULT_FOV : camera.fov;
        double distance = Math.max(300, 1.2 * extent / Math.tan(Math.toRadians(fov / 2)));
        if (doNotChangeZoom && camera != null) {
            distance = camera.distance;
        }
        fti.setTargetPosition(new GeodCoordFloat((float) c[0], (float) c[1]));
        fti.setTargetHeight((float) meanHeight(s, c));
        fti.setDistance((float) distance);
        fti.setShapeId(s.id);
        return fti;
    }

    private double meanHeight(ShapeStore.Shape s, double[] centre) {
        double sum = 0;
        int n = 0;
        for (double[] p : s.points) {
            if (!Double.isNaN(p[2])) {
                sum += p[2];
                n++;
            }
        }
        if (n > 0) {
            return sum / n;
        }
        float[] h = new float[1];
        return app.getGeoProcessingAPI().getHeightFieldSample(new GeodCoordFloat((float) centre[0], (float) centre[1]), h) ? h[0] : 0;
    }

    public GeodCoordHArray getShapeGeometryInGeodCoordinates(BigInteger id) {
        GeodCoordHArray out = new GeodCoordHArray();
        ShapeStore.Shape s = store().get(id);
        if (s != null) {
            for (double[] p : s.points) {
                out.add(new GeodCoordHFloat(new GeodCoordFloat((float) p[0], (float) p[1]), Double.isNaN(p[2]) ? 0 : (float) p[2]));
            }
        }
        return out;
    }

    /** x = longitude, y = latitude, z = height, like the longlat SRS. */
    public void getShapeGeometry(BigInteger id, Vector3fArray out) {
        getShapeGeometryInSrs(id, out, "+proj=longlat +datum=wgs84 +ellps=wgs84");
    }

    /** Understands "+proj=longlat" (x lon, y lat) and "+proj=utm +zone=N [+south]" (x easting, y northing); z = height. */
    public void getShapeGeometryInSrs(BigInteger id, Vector3fArray out, String proj4) {
        ShapeStore.Shape s = store().get(id);
        if (s == null) {
            return;
        }
        String srs = " " + proj4.toLowerCase(Locale.ROOT) + " ";
        long zone = -1;
        if (srs.contains("+proj=utm")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\+zone=(\\d+)").matcher(srs);
            zone = m.find() ? Long.parseLong(m.group(1)) : (s.points.length > 0 ? GeographyAPI.utmZone(s.points[0][0], s.points[0][1]) : 0);
        } else if (!srs.contains("+proj=longlat") && !srs.contains("+proj=latlong")) {
            return;
        }
        boolean south = srs.contains("+south");
        for (double[] p : s.points) {
            float z = Double.isNaN(p[2]) ? 0 : (float) p[2];
            if (zone < 0) {
                out.add(new Vector3f((float) p[1], (float) p[0], z));
            } else {
                double[] en = GeoMath.tmForward(GeoMath.WGS84_A, GeoMath.WGS84_F, 0.9996, zone * 6.0 - 183.0, 500000.0,
                        south ? 10000000.0 : 0, p[0], p[1]);
                out.add(new Vector3f((float) en[0], (float) en[1], z));
            }
        }
    }

    /** Horizontal distance in metres from pos to the nearest point of the shape; -1 for an unknown shape. */
    public double calcDistance(BigInteger id, GeodCoordDouble pos, double height) {
        ShapeStore.Shape s = store().get(id);
        if (s == null || s.points.length == 0) {
            return -1;
        }
        return GeoMath.distanceToPolyline(pos.getLat(), pos.getLon(), s.points, null);
    }

    /** "color" attribute or class colour ("#RRGGBB" / "#AARRGGBB"), else the slope colour of its difficulty, else grey. */
    public Vector4f getShapeColor(BigInteger id) {
        ShapeStore.Shape s = store().get(id);
        return color(s == null ? new float[]{0.5f, 0.5f, 0.5f, 1} : colorOf(s));
    }

    /** "highlight_color" attribute or class "highlightColor", else the shape colour blended half way to yellow. */
    public Vector4f getShapeHighlightColor(BigInteger id) {
        ShapeStore.Shape s = store().get(id);
        if (s == null) {
            return color(new float[]{1, 0.85f, 0, 1});
        }
        String hex = s.attr("highlight_color");
        if (hex.isEmpty()) {
            hex = store().classProperty(s.cls, "highlightColor");
        }
        float[] c = parseColor(hex);
        if (c == null) {
            float[] base = colorOf(s);
            c = new float[]{(base[0] + 1) / 2, (base[1] + 0.85f) / 2, base[2] / 2, 1};
        }
        return color(c);
    }

    private float[] colorOf(ShapeStore.Shape s) {
        String hex = s.attr("color");
        if (hex.isEmpty()) {
            hex = store().classProperty(s.cls, "color");
        }
        float[] c = parseColor(hex);
        if (c != null) {
            return c;
        }
        switch (s.difficultyLevel()) {
            case 1: return new float[]{0.1f, 0.35f, 0.9f, 1};
            case 2: return new float[]{0.85f, 0.1f, 0.1f, 1};
            case 3: return new float[]{0.05f, 0.05f, 0.05f, 1};
            default: return new float[]{0.5f, 0.5f, 0.5f, 1};
        }
    }

    private static Vector4f color(float[] c) {
        return new Vector4f(c[0], c[1], c[2], c[3]);
    }

    private static float[] parseColor(String hex) {
        if (!hex.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
            return null;
        }
        long v = Long.parseLong(hex.substring(1), 16);
        float a = hex.length() == 9 ? ((v >> 24) & 0xff) / 255f : 1f;
        return new float[]{((v >> 16) & 0xff) / 255f, ((v >> 8) & 0xff) / 255f, (v & 0xff) / 255f, a};
    }

    public BigInteger getShapeRenderableIDFromShapeID(BigInteger id) {
        ShapeStore.Shape s = store().get(id);
        return s == null ? scarpedAPI.getInvalidShapeRenderableID() : s.renderableId();
    }

    public BigInteger getShapeIDFromShapeRenderableID(BigInteger renderableId) {
        ShapeStore.Shape s = store().byRenderable(renderableId);
        return s == null ? scarpedAPI.getInvalidShapeID() : s.id;
    }

    // ---- open states -----------------------------------------------------------------------------

    /** 0 closed, 1 open, 2 unknown: from open_status.json, else the "open_status" attribute. */
    public short getOpenStatus(BigInteger id) {
        ShapeStore.Shape s = store().get(id);
        return s == null ? 2 : openStatusOf(s);
    }

    short openStatusOf(ShapeStore.Shape s) {
        JSONObject feed = feeds.openStatus();
        JSONObject states = feed == null ? null : feed.optJSONObject("shapes");
        if (states != null && states.has(s.id.toString())) {
            return (short) states.optInt(s.id.toString(), 2);
        }
        double v = s.number("open_status");
        return Double.isNaN(v) ? 2 : (short) v;
    }

    /** Time of the open states (open_status.json "date", milliseconds), null without feed. */
    public Date getOpenStatusDate() {
        JSONObject feed = feeds.openStatus();
        return feed == null || !feed.has("date") ? null : new Date(feed.optLong("date"));
    }

    /** Status overlay icons present in <persistents>/images: "<icon>_status_<n>.png", then "icon_status_<n>.png". */
    public StringArray getBlendIconNameFromShape(BigInteger id, short openStatus) {
        List<String> names = new ArrayList<>();
        ShapeStore.Shape s = store().get(id);
        if (s != null) {
            String icon = iconOf(s);
            int dot = icon.lastIndexOf('.');
            if (dot > 0) {
                names.add(icon.substring(0, dot) + "_status_" + openStatus + ".png");
            }
            names.add("icon_status_" + openStatus + ".png");
        }
        List<String> present = new ArrayList<>();
        for (String n : names) {
            if (new File(imagesDir() + n).isFile()) {
                present.add(n);
            }
        }
        return toStringArray(present);
    }

    // ---- groups ----------------------------------------------------------------------------------

    /**
     * Groups ("group" attribute) of the shapes of the classes, listed in name order as the lists show them:
     * one group header each time the group changes, its start index into outStartIndices. Empty when no
     * shape of the classes has a group.
     */
    public OrderGroupArray getGroupOrder(StringArray classes, SizeTypeArray outStartIndices) {
        Set<String> set = toSet(classes);
        List<ShapeStore.Shape> list = new ArrayList<>();
        boolean grouped = false;
        for (ShapeStore.Shape s : store().shapes) {
            if (set.contains(s.cls)) {
                list.add(s);
                grouped |= !s.attr("group").isEmpty();
            }
        }
        OrderGroupArray groups = new OrderGroupArray();
        if (!grouped) {
            return groups;
        }
        list.sort(BY_NAME);
        String last = null;
        for (int i = 0; i < list.size(); i++) {
            String g = list.get(i).attr("group");
            if (!g.equals(last)) {
                groups.add(new OrderGroup(g));
                outStartIndices.add((long) i);
                last = g;
            }
        }
        return groups;
    }

    public OrderGroupArray getGroupOrder(String cls, SizeTypeArray outStartIndices) {
        StringArray classes = new StringArray();
        classes.add(cls);
        return getGroupOrder(classes, outStartIndices);
    }

    private List<String> groupNames() {
        Set<String> names = new TreeSet<>();
        for (ShapeStore.Shape s : store().shapes) {
            if (!s.attr("group").isEmpty()) {
                names.add(s.attr("group"));
            }
        }
        return new ArrayList<>(names);
    }

    /** 1-based index of the shape's group among all group names; 0 without group. */
    public long getGroupID(BigInteger shapeId) {
        ShapeStore.Shape s = store().get(shapeId);
        return s == null || s.attr("group").isEmpty() ? 0 : groupNames().indexOf(s.attr("group")) + 1;
    }

    /** A camera over the centre of the group's shapes; its position is invalid for an unknown group. */
    public Camera getGroupCamera(long groupId) {
        List<String> names = groupNames();
        Camera cam = new Camera();
        if (groupId < 1 || groupId > names.size()) {
            return cam;
        }
        String name = names.get((int) groupId - 1);
        double lat = 0, lon = 0, h = 0;
        int n = 0;
        for (ShapeStore.Shape s : store().shapes) {
            if (s.attr("group").equals(name)) {
                for (double[] p : s.points) {
                    lat += p[0];
                    lon += p[1];
                    h += Double.isNaN(p[2]) ? 0 : p[2];
                    n++;
                }
            }
        }
        if (n > 0) {
            cam.set(lat / n, lon / n, h / n + 3000, 0, NavigationAPI.DEFAULT_PITCH, NavigationAPI.DEFAULT_FOV, 3000);
        }
        return cam;
    }

    // ---- path conditions -------------------------------------------------------------------------

    public path_condition_t getPathCondition(BigInteger id) {
        PathConditionArray all = getPathConditions();
        BigInteger rid = getShapeRenderableIDFromShapeID(id);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getRenderableID().equals(rid)) {
                return all.get(i);
            }
        }
        return new path_condition_t(scarpedAPI.getInvalidShapeRenderableID(), PathConditionStatus.unknown, "");
    }

    /** The entries of path_conditions.json whose shape is in the active region. */
    public PathConditionArray getPathConditions() {
        PathConditionArray out = new PathConditionArray();
        JSONArray feed = feeds.pathConditions();
        ShapeStore st = store();
        for (int i = 0; feed != null && i < feed.length(); i++) {
            JSONObject o = feed.optJSONObject(i);
            String shape = o == null ? "" : o.optString("shape");
            ShapeStore.Shape s = shape.matches("[0-9]+") ? st.get(new BigInteger(shape)) : null;
            if (s == null) {
                continue;
            }
            PathConditionStatus status = PathConditionStatus.unknown;
            for (PathConditionStatus p : PathConditionStatus.values()) {
                if (p.name().equalsIgnoreCase(o.optString("status"))) {
                    status = p;
                }
            }
            out.add(new path_condition_t(s.renderableId(), status, ShapeStore.localized(o.opt("text"), "")));
        }
        return out;
    }

    // ---- helpers ---------------------------------------------------------------------------------

    static Set<String> toSet(StringArray a) {
        Set<String> set = new LinkedHashSet<>();
        for (int i = 0; i < a.size(); i++) {
            set.add(a.get(i));
        }
        return set;
    }

    static StringArray toStringArray(Collection<String> values) {
        StringArray a = new StringArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }
}
