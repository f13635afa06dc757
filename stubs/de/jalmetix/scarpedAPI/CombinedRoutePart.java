// Stand-in for the engine's CombinedRoutePart: one stretch of a computed route, either consecutive shapes of one
// lift/slope/... (same class and name) or a walking connection (the dummy class, no shapes).
package de.jalmetix.scarpedAPI;

import java.math.BigInteger;
import java.util.List;

public class CombinedRoutePart {
    private final String shapeClass;
    private final ShapeIDArray shapes = new ShapeIDArray();
    private final int databaseID;
    private double duration;
    private double length;
    /** {lat, lon} along the part, for the progress along the route. */
    final List<double[]> geometry;

    CombinedRoutePart(String shapeClass, int databaseID, List<double[]> geometry) {
        this.shapeClass = shapeClass;
        this.databaseID = databaseID;
        this.geometry = geometry;
    }

    void append(BigInteger shape, double duration, double length, List<double[]> points) {
        if (shape != null) {
            shapes.add(shape);
        }
        this.duration += duration;
        this.length += length;
        geometry.addAll(points);
    }

    public String getShapeClass() {
        return shapeClass;
    }

    public ShapeIDArray getShapes() {
        return shapes;
    }

    /** The DS lift/slope id of the part's shapes ("FU_DB_ID" attribute), 0 without. */
    public int getDatabaseID() {
        return databaseID;
    }

    /** Minutes. */
    public double getDuration() {
        return duration;
    }

    /** Metres. */
    public double getLength() {
        return length;
    }
}
