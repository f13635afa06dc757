// Stand-in for the engine's DynamicRegionsAPI: the catalogue of map regions, read from regions.json in the
// persistents folder (see the content format in the README). A region's index is its position in the file's
// "regions" list. Which regions contain a position is computed from each region's "bounds" polygon; the active
// region is the one last activated.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DynamicRegionsAPI {

    /** Region name of tracks that belong to the topo map rather than to a region. */
    private static final String REGION_TOPO_MAP = "topo_map";
    private static final double EARTH_RADIUS_M = 6371000.0;

    private final ScarpedApplication app;
    private final List<JSONObject> regions = new ArrayList<>();
    /** Per region: its bounds polygon as {lat, lon} pairs. */
    private final List<double[][]> bounds = new ArrayList<>();
    private volatile long activeRegion = getInvalidRegionIndex();

    public DynamicRegionsAPI(ScarpedApplication app) {
        this.app = app;
        JSONArray list = ContentFiles.readObject(new File(app.getPersistentsPath(), "regions.json")).optJSONArray("regions");
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject region = list.optJSONObject(i);
            if (region == null || region.optString("name").isEmpty()) {
                throw new RuntimeException("regions.json: region " + i + " has no name");
            }
            regions.add(region);
            JSONArray points = region.optJSONArray("bounds");
            int n = points == null ? 0 : points.length();
            double[][] polygon = new double[n][];
            for (int j = 0; j < n; j++) {
                JSONArray p = points.optJSONArray(j);
                if (p == null || p.length() < 2) {
                    throw new RuntimeException("regions.json: point " + j + " of the bounds of " + region.optString("name") + " is not [lat, lon]");
                }
                polygon[j] = new double[] {p.optDouble(0), p.optDouble(1)};
            }
            bounds.add(polygon);
        }
    }

    public static long getInvalidRegionIndex() {
        return -1;
    }

    public static String getRegionTopoMap() {
        return REGION_TOPO_MAP;
    }

    private JSONObject region(long index) {
        return (index >= 0 && index < regions.size()) ? regions.get((int) index) : null;
    }

    private String text(long index, String field) {
        JSONObject region = region(index);
        return region == null ? "" : region.optString(field, "");
    }

    public long getRegionCount() {
        return regions.size();
    }

    public long getActiveRegion() {
        return activeRegion;
    }

    /** Makes the region the active one; false (and no change) for an index that names no region. */
    public boolean activateRegion(long regionIndex) {
        if (region(regionIndex) == null) {
            return false;
        }
        activeRegion = regionIndex;
        return true;
    }

    /** The regions whose bounds contain the position, the smallest (most specific) first. */
    public UIntArray getContainingRegions(GeodCoordFloat position) {
        UIntArray result = new UIntArray();
        if (position == null || !position.isValid()) {
            return result;
        }
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < bounds.size(); i++) {
            if (contains(bounds.get(i), position.getLat(), position.getLon())) {
                found.add(i);
            }
        }
        Collections.sort(found, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(area(bounds.get(a)), area(bounds.get(b)));
            }
        });
        for (int i : found) {
            result.add(i);
        }
        return result;
    }

    /** Even-odd test of the point against the polygon (lat/lon taken as plane coordinates). */
    private static boolean contains(double[][] polygon, double lat, double lon) {
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            double latI = polygon[i][0], lonI = polygon[i][1];
            double latJ = polygon[j][0], lonJ = polygon[j][1];
            if ((latI > lat) != (latJ > lat) && lon < (lonJ - lonI) * (lat - latI) / (latJ - latI) + lonI) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Area of the polygon in square degrees (shoelace formula). */
    private static double area(double[][] polygon) {
        double sum = 0;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            sum += polygon[j][1] * polygon[i][0] - polygon[i][1] * polygon[j][0];
        }
        return Math.abs(sum) / 2;
    }

    /** The index of the region with this name (its technical name or its region name); invalid if there is none. */
    public long getRegionIndex(String name) {
        for (int i = 0; i < regions.size(); i++) {
            if (regions.get(i).optString("name").equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < regions.size(); i++) {
            if (regions.get(i).optString("regionName").equals(name)) {
                return i;
            }
        }
        return getInvalidRegionIndex();
    }

    /** The indices of the regions that belong to the region name (e.g. its summer and winter variants). */
    public UIntArray getRegionIndicesForRegion(String regionName) {
        UIntArray result = new UIntArray();
        for (int i = 0; i < regions.size(); i++) {
            if (getRegionName(i).equals(regionName)) {
                result.add(i);
            }
        }
        return result;
    }

    /** Technical name: the region's folder regions/<name>/ in the persistents folder. */
    public String getName(long index) {
        return text(index, "name");
    }

    /** The region name (purchase and shape attribute "region"); the technical name if the file gives none. */
    public String getRegionName(long index) {
        JSONObject region = region(index);
        return region == null ? "" : region.optString("regionName", region.optString("name"));
    }

    public String getRegionTitle(long index) {
        return text(index, "title");
    }

    public String getRegionDisplayName(long index) {
        JSONObject region = region(index);
        return region == null ? "" : region.optString("displayName", region.optString("title"));
    }

    public String getRegionCategory(long index) {
        return text(index, "category");
    }

    public String getRegionStyle(long index) {
        return text(index, "style");
    }

    public String getRegionImageName(long index) {
        return text(index, "image");
    }

    public String getRegionDetailImageName(long index) {
        return text(index, "detailImage");
    }

    public String getRegionSection(long index) {
        return text(index, "section");
    }

    public IniFile getINIFile(long index) {
        JSONObject region = region(index);
        JSONObject ini = region == null ? null : region.optJSONObject("ini");
        return new IniFile(ini == null ? new JSONObject() : ini);
    }

    /** The region's id on the DS servers. */
    public int getSortIndex(long index) {
        JSONObject region = region(index);
        return region == null ? 0 : region.optInt("sortIndex");
    }

    /** The region named as "surrounding" of this one; invalid if it has none. */
    public long getSurroundingRegion(long index) {
        String surrounding = text(index, "surrounding");
        return surrounding.isEmpty() ? getInvalidRegionIndex() : getRegionIndex(surrounding);
    }

    public boolean isDemoRegion(long index) {
        JSONObject region = region(index);
        return region != null && region.optBoolean("demo");
    }

    /** True for a region that has to be bought (or tried) before it can be activated. */
    public boolean isPurchasable(long index) {
        JSONObject region = region(index);
        return region != null && region.optBoolean("purchasable");
    }

    public long getPurchasableRegionCount() {
        long count = 0;
        for (int i = 0; i < regions.size(); i++) {
            if (isPurchasable(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The region's default camera: its "camera" {lat, lon, height} if given, else above the middle of its bounds at a
     * height of the bounds' diagonal.
     */
    public TerrainCoordinates getCameraCoordinates(long index) {
        JSONObject region = region(index);
        JSONObject camera = region == null ? null : region.optJSONObject("camera");
        if (camera != null) {
            return new TerrainCoordinates(new GeodCoordDouble(camera.optDouble("lat"), camera.optDouble("lon")), camera.optDouble("height"));
        }
        double[][] polygon = region == null ? new double[0][] : bounds.get((int) index);
        if (polygon.length == 0) {
            return new TerrainCoordinates(new GeodCoordDouble(), 0);
        }
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (double[] p : polygon) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }
        double midLat = (minLat + maxLat) / 2;
        double dy = Math.toRadians(maxLat - minLat) * EARTH_RADIUS_M;
        double dx = Math.toRadians(maxLon - minLon) * EARTH_RADIUS_M * Math.cos(Math.toRadians(midLat));
        return new TerrainCoordinates(new GeodCoordDouble(midLat, (minLon + maxLon) / 2), Math.sqrt(dx * dx + dy * dy));
    }

    /** Puts the camera on the region's default view: above its camera position, looking at the terrain there. */
    public void setRegionCamera(long index) {
        TerrainCoordinates coordinates = getCameraCoordinates(index);
        GeodCoordDouble position = coordinates.getGeodCoord();
        if (!position.isValid()) {
            return;
        }
        GeodCoordFloat target = new GeodCoordFloat((float) position.getLat(), (float) position.getLon());
        float[] terrainHeight = new float[1];
        if (!app.getGeoProcessingAPI().getHeightFieldSample(target, terrainHeight)) {
            terrainHeight[0] = 0f;
        }
        app.getNavigationAPI().setCameraTarget(target, terrainHeight[0], (float) coordinates.getHeight(), 0f, 0f);
    }
}
