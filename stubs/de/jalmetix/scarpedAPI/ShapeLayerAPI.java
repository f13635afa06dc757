// Stand-in for the engine's ShapeLayerAPI: the layer tree of the active region's shapes. Root 0 holds one layer
// per shape category; each holds one layer per class, or the layer a shape names in its "layer" attribute.
// Layers are named by their translated title; which ones render is kept here by name.
package de.jalmetix.scarpedAPI;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShapeLayerAPI {
    private static final class Layer {
        final long id;
        final long parent;
        final String key;
        final String name;
        final List<Long> children = new ArrayList<>();
        final List<ShapeStore.Shape> shapes = new ArrayList<>();

        Layer(long id, long parent, String key, String name) {
            this.id = id;
            this.parent = parent;
            this.key = key;
            this.name = name;
        }
    }

    private final ScarpedApplication app;
    private final Map<String, Boolean> enabled = new HashMap<>();
    private ShapeStore treeStore;
    private Map<Long, Layer> layers = new LinkedHashMap<>();

    public ShapeLayerAPI(ScarpedApplication app) {
        this.app = app;
    }

    public static long InvalidShapeLayerID() {
        return 0xFFFFFFFFL;
    }

    /** The tree of the active region, built again when its shapes change. */
    private synchronized Map<Long, Layer> tree() {
        ShapeDatabaseAPI db = app.getShapeDatabaseAPI();
        ShapeStore st = db.store();
        if (st == treeStore) {
            return layers;
        }
        treeStore = st;
        layers = new LinkedHashMap<>();
        Layer root = new Layer(0, InvalidShapeLayerID(), "", st.regionName);
        layers.put(0L, root);
        Map<String, Layer> byKey = new HashMap<>();
        for (ShapeStore.Shape s : st.shapes) {
            Layer cat = child(root, byKey, "category:" + s.category, s.category, db.translateSearchCategoryName(s.category));
            String own = s.attr("layer");
            Layer leaf = own.isEmpty()
                    ? child(cat, byKey, "class:" + s.category + "/" + s.cls, s.cls, db.translateClassName(s.cls))
                    : child(cat, byKey, "layer:" + s.category + "/" + own, own, own);
            leaf.shapes.add(s);
        }
        return layers;
    }

    private Layer child(Layer parent, Map<String, Layer> byKey, String uniqueKey, String key, String name) {
        Layer l = byKey.get(uniqueKey);
        if (l == null) {
            l = new Layer(layers.size(), parent.id, key, name);
            layers.put(l.id, l);
            parent.children.add(l.id);
            byKey.put(uniqueKey, l);
        }
        return l;
    }

    private void collect(Map<Long, Layer> tree, Layer l, List<ShapeStore.Shape> out) {
        out.addAll(l.shapes);
        for (long c : l.children) {
            collect(tree, tree.get(c), out);
        }
    }

    private List<ShapeStore.Shape> shapesIn(long id) {
        Map<Long, Layer> tree = tree();
        List<ShapeStore.Shape> out = new ArrayList<>();
        Layer l = tree.get(id);
        if (l != null) {
            collect(tree, l, out);
        }
        return out;
    }

    private Layer byName(String name) {
        for (Layer l : tree().values()) {
            if (l.id != 0 && l.name.equals(name)) {
                return l;
            }
        }
        return null;
    }

    public StringArray listShapeLayers() {
        StringArray out = new StringArray();
        for (Layer l : tree().values()) {
            if (l.id != 0) {
                out.add(l.name);
            }
        }
        return out;
    }

    public SizeTypeArray listShapeLayerIDs() {
        SizeTypeArray out = new SizeTypeArray();
        for (Layer l : tree().values()) {
            if (l.id != 0) {
                out.add(l.id);
            }
        }
        return out;
    }

    public SizeTypeArray getLayerChildren(long id) {
        SizeTypeArray out = new SizeTypeArray();
        Layer l = tree().get(id);
        if (l != null) {
            for (long c : l.children) {
                out.add(c);
            }
        }
        return out;
    }

    public long getLayerParent(long id) {
        Layer l = tree().get(id);
        return l == null ? InvalidShapeLayerID() : l.parent;
    }

    public long getShapeCount(long id) {
        return shapesIn(id).size();
    }

    public long getShapeCount(String name) {
        Layer l = byName(name);
        return l == null ? 0 : shapesIn(l.id).size();
    }

    public String getShapeLayerName(long id) {
        Layer l = tree().get(id);
        return l == null ? "" : l.name;
    }

    /** The icon of the layer's class, else of its first shape that has one; "" without. */
    public String getShapeLayerIcon(String name) {
        Layer l = byName(name);
        if (l == null) {
            return "";
        }
        ShapeDatabaseAPI db = app.getShapeDatabaseAPI();
        for (ShapeStore.Shape s : shapesIn(l.id)) {
            String icon = db.iconOf(s);
            if (!icon.isEmpty()) {
                return icon;
            }
        }
        return "";
    }

    public synchronized boolean isRenderingEnabled(long id) {
        Layer l = tree().get(id);
        return l != null && isRenderingEnabled(l.name);
    }

    public synchronized boolean isRenderingEnabled(String name) {
        Boolean on = enabled.get(name);
        return on == null || on;
    }

    public synchronized void enableShapeRendering(long id) {
        Layer l = tree().get(id);
        if (l != null) {
            enabled.put(l.name, true);
        }
    }

    public synchronized void enableShapeRendering(String name) {
        enabled.put(name, true);
    }

    public synchronized void disableShapeRendering(long id) {
        Layer l = tree().get(id);
        if (l != null) {
            enabled.put(l.name, false);
        }
    }

    public synchronized void disableShapeRendering(String name) {
        enabled.put(name, false);
    }

    /** Renderable ids of the shapes in the layer and its sub-layers. */
    public ShapeIDArray listShapeRenderablesInLayer(long id) {
        ShapeIDArray out = new ShapeIDArray();
        for (ShapeStore.Shape s : shapesIn(id)) {
            out.add(s.renderableId());
        }
        return out;
    }

    /** Name of the layer whose key (category, class or "layer" attribute value) is key; "" if there is none. */
    public String mapKeyToShapeLayer(String key) {
        for (Layer l : tree().values()) {
            if (l.id != 0 && l.key.equals(key)) {
                return l.name;
            }
        }
        return "";
    }

    /** Whether a shape renders: every layer above it is enabled (the renderer's view of this tree). */
    boolean isShapeRendered(BigInteger shapeId) {
        for (Layer l : tree().values()) {
            for (ShapeStore.Shape s : l.shapes) {
                if (s.id.equals(shapeId)) {
                    for (Layer p = l; p != null && p.id != 0; p = tree().get(p.parent)) {
                        if (!isRenderingEnabled(p.name)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
