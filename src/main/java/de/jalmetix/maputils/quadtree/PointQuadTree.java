/*
 * Spatial index for map items that answers rectangle queries without scanning every item. Items
 * live only in leaf nodes; a leaf that holds more than MAX_ELEMENTS items and lies above MAX_DEPTH
 * splits into four equal quadrants and pushes its items down. Add and remove descend by the same
 * midpoint test, so an item is looked for in the leaf it was put into. Points outside the root
 * bounds are ignored by both add and remove.
 */
package de.jalmetix.maputils.quadtree;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Point quadtree over geographic positions (x = longitude, y = latitude). A node keeps up to
 * MAX_ELEMENTS items; one more splits it into four quadrants, down to MAX_DEPTH levels.
 */
public class PointQuadTree<T extends PointQuadTree.Item> {

    public interface Item {
        LatLng getPoint();
    }

    /**
     * Axis-aligned rectangle, borders included.
     */
    public static class Bounds {
        public final double minX;
        public final double maxX;
        public final double minY;
        public final double maxY;

        public Bounds(double minX, double maxX, double minY, double maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }

        public boolean contains(double x, double y) {
            // Inclusive on every side, so a point on a quadrant border lies inside two child
            // bounds; childFor decides which child actually receives it.
            return minX <= x && x <= maxX && minY <= y && y <= maxY;
        }

        public boolean intersects(Bounds b) {
            // Rectangles that only touch along an edge count as intersecting.
            return b.minX <= maxX && minX <= b.maxX && b.minY <= maxY && minY <= b.maxY;
        }

        public boolean contains(Bounds b) {
            return minX <= b.minX && b.maxX <= maxX && minY <= b.minY && b.maxY <= maxY;
        }
    }

    /**
     * A leaf with 50 items stays whole; adding the 51st triggers the split.
     */
    private static final int MAX_ELEMENTS = 50;
    /**
     * At depth 40 a leaf stops splitting and grows without limit, which stops endless splitting
     * when more than 50 items share one exact point and would all land in the same child every
     * time.
     */
    private static final int MAX_DEPTH = 40;

    private final Bounds mBounds;
    private final int mDepth;
    /**
     * Items of a leaf, created on its first insert; a LinkedHashSet keeps an item added twice only
     * once and preserves insertion order.
     */
    private Set<T> mItems;
    /**
     * Null for a leaf; otherwise four children in the order lower-left, lower-right, upper-left,
     * upper-right, with y growing northwards.
     */
    private List<PointQuadTree<T>> mChildren = null;

    /**
     * The whole earth.
     */
    public PointQuadTree() {
        this(-180, 180, -90, 90);
    }

    public PointQuadTree(double minX, double maxX, double minY, double maxY) {
        this(new Bounds(minX, maxX, minY, maxY), 0);
    }

    private PointQuadTree(Bounds bounds, int depth) {
        mBounds = bounds;
        mDepth = depth;
    }

    /**
     * Adds the item if its point lies inside the tree's bounds.
     */
    public void add(T item) {
        LatLng point = item.getPoint();
        // Longitude serves as x and latitude as y throughout the tree.
        if (mBounds.contains(point.getLongitude(), point.getLatitude())) {
            insert(point.getLongitude(), point.getLatitude(), item);
        }
    }

    private void insert(double x, double y, T item) {
        if (mChildren != null) {
            // An inner node keeps no items itself; every insert is routed down to a leaf.
            childFor(x, y).insert(x, y, item);
            return;
        }
        if (mItems == null) {
            mItems = new LinkedHashSet<T>();
        }
        mItems.add(item);
        if (mItems.size() > MAX_ELEMENTS && mDepth < MAX_DEPTH) {
            split();
        }
    }

    private PointQuadTree<T> childFor(double x, double y) {
        double midX = (mBounds.minX + mBounds.maxX) / 2;
        double midY = (mBounds.minY + mBounds.maxY) / 2;
        // The comparisons are strict, so a point exactly on a midline goes to the upper or right
        // child: at the root, latitude 0 and longitude 0 both fail the less-than tests and select
        // index 3.
        if (y < midY) {
            return x < midX ? mChildren.get(0) : mChildren.get(1);
        }
        return x < midX ? mChildren.get(2) : mChildren.get(3);
    }

    private void split() {
        double midX = (mBounds.minX + mBounds.maxX) / 2;
        double midY = (mBounds.minY + mBounds.maxY) / 2;
        mChildren = new ArrayList<PointQuadTree<T>>(4);
        mChildren.add(new PointQuadTree<T>(new Bounds(mBounds.minX, midX, mBounds.minY, midY), mDepth + 1));
        mChildren.add(new PointQuadTree<T>(new Bounds(midX, mBounds.maxX, mBounds.minY, midY), mDepth + 1));
        mChildren.add(new PointQuadTree<T>(new Bounds(mBounds.minX, midX, midY, mBounds.maxY), mDepth + 1));
        mChildren.add(new PointQuadTree<T>(new Bounds(midX, mBounds.maxX, midY, mBounds.maxY), mDepth + 1));
        Set<T> items = mItems;
        // The set is detached before re-inserting, so that each insert call sees mChildren and
        // routes the item into a child instead of back into this node.
        mItems = null;
        for (T item : items) {
            LatLng point = item.getPoint();
            insert(point.getLongitude(), point.getLatitude(), item);
        }
    }

    /**
     * Removes the item; returns whether it was in the tree.
     */
    public boolean remove(T item) {
        LatLng point = item.getPoint();
        if (mBounds.contains(point.getLongitude(), point.getLatitude())) {
            return remove(point.getLongitude(), point.getLatitude(), item);
        }
        return false;
    }

    private boolean remove(double x, double y, T item) {
        if (mChildren != null) {
            return childFor(x, y).remove(x, y, item);
        }
        // A leaf that never received an item has no set.
        return mItems != null && mItems.remove(item);
    }

    public void clear() {
        // Drops all children together with their items; the node becomes an empty leaf again and
        // keeps its bounds and depth.
        mChildren = null;
        if (mItems != null) {
            mItems.clear();
        }
    }

    /**
     * All items whose points lie inside the given bounds.
     */
    public Collection<T> search(Bounds searchBounds) {
        final List<T> results = new ArrayList<T>();
        search(searchBounds, results);
        return results;
    }

    private void search(Bounds searchBounds, Collection<T> results) {
        // Prunes every subtree whose bounds miss the query rectangle.
        if (!mBounds.intersects(searchBounds)) {
            return;
        }
        if (mChildren != null) {
            for (PointQuadTree<T> child : mChildren) {
                child.search(searchBounds, results);
            }
        } else if (mItems != null) {
            // A leaf that lies entirely inside the query is added as a whole, without testing its
            // points one by one.
            if (searchBounds.contains(mBounds)) {
                results.addAll(mItems);
            } else {
                for (T item : mItems) {
                    LatLng point = item.getPoint();
                    if (searchBounds.contains(point.getLongitude(), point.getLatitude())) {
                        results.add(item);
                    }
                }
            }
        }
    }
}
