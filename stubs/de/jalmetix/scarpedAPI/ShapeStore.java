// Stand-in helper of the engine's shape database (no counterpart in the app's API): the shapes of one region
// as read from <persistents>/regions/<regionName>/shapes.json, with the class, category and attribute
// descriptions of that file. Immutable once read, so every API may use it from any thread.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ShapeStore {
    /** Shape renderable ids are the shape ids moved above this offset, so both never meet. */
    static final BigInteger RENDERABLE_OFFSET = BigInteger.ONE.shiftLeft(40);

    static final class Shape {
        final BigInteger id;
        final String cls;
        final String category;
        final String name;
        final Map<String, String> attributes;
        /** {lat, lon, h}; h is NaN where the file gives none. */
        final double[][] points;

        Shape(BigInteger id, String cls, String category, String name, Map<String, String> attributes, double[][] points) {
            this.id = id;
            this.cls = cls;
            this.category = category;
            this.name = name;
            this.attributes = attributes;
            this.points = points;
        }

        String attr(String key) {
            String v = attributes.get(key);
            return v == null ? "" : v;
        }

        double number(String key) {
            try {
                return Double.parseDouble(attr(key).trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }

        double length() {
            double l = number("length");
            return Double.isNaN(l) ? GeoMath.length(points) : l;
        }

        /** Sum of the height gains along the points. */
        double ascent() {
            double a = number("ascent");
            if (!Double.isNaN(a)) {
                return a;
            }
            double sum = 0;
            for (int i = 1; i < points.length; i++) {
                double d = points[i][2] - points[i - 1][2];
                if (d > 0) {
                    sum += d;
                }
            }
            return sum;
        }

        /** 1 easy, 2 medium, 3 hard, 0 unknown; from the "difficulty" attribute (words, slope colours or numbers). */
        int difficultyLevel() {
            return ShapeStore.difficultyLevel(attr("difficulty"));
        }

        BigInteger renderableId() {
            return id.add(RENDERABLE_OFFSET);
        }

        double[] centre() {
            double lat = 0, lon = 0;
            for (double[] p : points) {
                lat += p[0];
                lon += p[1];
            }
            return new double[]{lat / points.length, lon / points.length};
        }
    }

    static int difficultyLevel(String value) {
        String d = value.trim().toLowerCase(Locale.ROOT);
        switch (d) {
            case "easy": case "blue": case "1": case "leicht":
                return 1;
            case "medium": case "red": case "2": case "mittel":
                return 2;
            case "hard": case "difficult": case "black": case "3": case "schwer":
                return 3;
            default:
                return 0;
        }
    }

    final String regionName;
    final List<Shape> shapes = new ArrayList<>();
    final Map<BigInteger, Shape> byId = new HashMap<>();
    /** search category -> classes, in file order */
    final Map<String, Set<String>> categoryClasses = new LinkedHashMap<>();
    final Map<String, JSONObject> classDefs = new HashMap<>();
    final Map<String, Object> categoryTitles = new HashMap<>();
    final Map<String, Object> attributeTitles = new HashMap<>();

    /** The empty store (no active region). */
    ShapeStore() {
        regionName = "";
    }

    /** regionAttribute: value of the "region" attribute of shapes that give none. */
    ShapeStore(File file, String regionName, String regionAttribute) throws IOException, JSONException {
        this.regionName = regionName;
        if (!file.isFile()) {
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        JSONArray list;
        if (text.startsWith("[")) {
            list = new JSONArray(text);
        } else {
            JSONObject root = new JSONObject(text);
            list = root.optJSONArray("shapes");
            JSONObject cats = root.optJSONObject("categories");
            if (cats != null) {
                for (Iterator<String> it = cats.keys(); it.hasNext(); ) {
                    String cat = it.next();
                    JSONObject def = cats.getJSONObject(cat);
                    categoryTitles.put(cat, def.opt("title"));
                    JSONArray cl = def.optJSONArray("classes");
                    Set<String> set = classesOf(cat);
                    for (int i = 0; cl != null && i < cl.length(); i++) {
                        set.add(cl.getString(i));
                    }
                }
            }
            JSONObject classes = root.optJSONObject("classes");
            if (classes != null) {
                for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
                    String cls = it.next();
                    classDefs.put(cls, classes.getJSONObject(cls));
                }
            }
            JSONObject attrs = root.optJSONObject("attributes");
            if (attrs != null) {
                for (Iterator<String> it = attrs.keys(); it.hasNext(); ) {
                    String a = it.next();
                    attributeTitles.put(a, attrs.get(a));
                }
            }
        }
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Map<String, String> attributes = new LinkedHashMap<>();
            JSONObject a = o.optJSONObject("attributes");
            if (a != null) {
                for (Iterator<String> it = a.keys(); it.hasNext(); ) {
                    String k = it.next();
                    attributes.put(k, a.get(k).toString());
                }
            }
            if (!attributes.containsKey("region")) {
                attributes.put("region", regionAttribute);
            }
            JSONArray pts = o.optJSONArray("points");
            int n = pts == null ? 0 : pts.length();
            double[][] points = new double[n][];
            for (int p = 0; p < n; p++) {
                JSONArray pt = pts.getJSONArray(p);
                points[p] = new double[]{pt.getDouble(0), pt.getDouble(1), pt.length() > 2 ? pt.getDouble(2) : Double.NaN};
            }
            String cls = o.optString("class");
            String category = o.optString("category");
            Shape s = new Shape(new BigInteger(o.get("id").toString()), cls, category, o.optString("name"),
                    Collections.unmodifiableMap(attributes), points);
            shapes.add(s);
            byId.put(s.id, s);
            if (!category.isEmpty()) {
                classesOf(category).add(cls);
            }
        }
    }

    private Set<String> classesOf(String category) {
        Set<String> set = categoryClasses.get(category);
        if (set == null) {
            set = new LinkedHashSet<>();
            categoryClasses.put(category, set);
        }
        return set;
    }

    Shape get(BigInteger id) {
        return id == null ? null : byId.get(id);
    }

    Shape byRenderable(BigInteger renderableId) {
        return renderableId == null ? null : byId.get(renderableId.subtract(RENDERABLE_OFFSET));
    }

    /** Text in the device language from a plain string or a {"en": .., "de": ..} object; fallback when absent. */
    static String localized(Object title, String fallback) {
        if (title instanceof String) {
            return (String) title;
        }
        if (title instanceof JSONObject) {
            JSONObject t = (JSONObject) title;
            String lang = Locale.getDefault().getLanguage();
            if (t.has(lang)) {
                return t.optString(lang);
            }
            if (t.has("en")) {
                return t.optString("en");
            }
            Iterator<String> it = t.keys();
            if (it.hasNext()) {
                return t.optString(it.next());
            }
        }
        return fallback;
    }

    String classProperty(String cls, String key) {
        JSONObject def = classDefs.get(cls);
        return def == null ? "" : def.optString(key);
    }
}
