// Stand-in for the engine's GeoProcessingAPI (terrain): heights from the active region's content. A height grid
// <persistents>/regions/<regionName>/heights.json {"lat0", "lon0" (south-west corner), "dlat", "dlon" (steps in
// degrees), "rows", "cols", "heights": [rows*cols, row by row from the south, west to east]} is interpolated
// bilinearly; elsewhere the heights of the shape points within 750 m are weighted by inverse squared distance.
// No sample there: false.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GeoProcessingAPI {
    private static final double POINT_RADIUS = 750;

    /** The instance of the running application, for engine objects the app creates without one (RoutingServerRequests). */
    static volatile GeoProcessingAPI instance;

    final ScarpedApplication app;
    private ShapeStore gridStore;
    private double[] grid;
    private double lat0, lon0, dlat, dlon;
    private int rows, cols;

    public GeoProcessingAPI(ScarpedApplication app) {
        this.app = app;
        instance = this;
    }

    private synchronized void loadGrid(ShapeStore st) {
        if (st == gridStore) {
            return;
        }
        gridStore = st;
        grid = null;
        File f = new File(app.getPersistentsPath(), "regions/" + st.regionName + "/heights.json");
        if (st.regionName.isEmpty() || !f.isFile()) {
            return;
        }
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            lat0 = o.getDouble("lat0");
            lon0 = o.getDouble("lon0");
            dlat = o.getDouble("dlat");
            dlon = o.getDouble("dlon");
            rows = o.getInt("rows");
            cols = o.getInt("cols");
            JSONArray h = o.getJSONArray("heights");
            double[] g = new double[rows * cols];
            for (int i = 0; i < g.length; i++) {
                g[i] = h.getDouble(i);
            }
            grid = g;
        } catch (Exception e) {
            grid = null;
        }
    }

    private synchronized double gridHeight(double lat, double lon) {
        if (grid == null || rows < 2 || cols < 2) {
            return Double.NaN;
        }
        double r = (lat - lat0) / dlat, c = (lon - lon0) / dlon;
        if (r < 0 || c < 0 || r > rows - 1 || c > cols - 1) {
            return Double.NaN;
        }
        int r0 = Math.min((int) r, rows - 2), c0 = Math.min((int) c, cols - 2);
        double fr = r - r0, fc = c - c0;
        double h00 = grid[r0 * cols + c0], h01 = grid[r0 * cols + c0 + 1];
        double h10 = grid[(r0 + 1) * cols + c0], h11 = grid[(r0 + 1) * cols + c0 + 1];
        return (h00 * (1 - fc) + h01 * fc) * (1 - fr) + (h10 * (1 - fc) + h11 * fc) * fr;
    }

    double height(double lat, double lon) {
        ShapeStore st = app.getShapeDatabaseAPI().store();
        loadGrid(st);
        double h = gridHeight(lat, lon);
        if (!Double.isNaN(h)) {
            return h;
        }
        double sum = 0, weights = 0;
        for (ShapeStore.Shape s : st.shapes) {
            for (double[] p : s.points) {
                if (Double.isNaN(p[2]) || Math.abs(p[0] - lat) > 0.01 || Math.abs(p[1] - lon) > 0.02) {
                    continue;
                }
                double d = GeoMath.distance(lat, lon, p[0], p[1]);
                if (d < 0.5) {
                    return p[2];
                }
                if (d <= POINT_RADIUS) {
                    sum += p[2] / (d * d);
                    weights += 1 / (d * d);
                }
            }
        }
        return weights > 0 ? sum / weights : Double.NaN;
    }

    public boolean getHeightFieldSample(GeodCoordFloat position, float[] heightOut) {
        if (!position.isValid()) {
            return false;
        }
        double h = height(position.getLat(), position.getLon());
        if (Double.isNaN(h)) {
            return false;
        }
        heightOut[0] = (float) h;
        return true;
    }
}
