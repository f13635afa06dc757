// Stand-in for the engine's POISearchServerRequests (an online POI and place search): searches pois.json of the server
// store (see ServerStore), an array of {"name", "icon", "lat", "lon"}. A query of words finds the POIs whose name holds
// every word; a query "lat, lon" finds the POIs nearest to that position.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class POISearchServerRequests {
    static final String POIS = "pois.json";
    /** How many POIs a position query answers with. */
    static final int NEAREST_COUNT = 25;
    private static final Pattern POSITION = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*[,;]\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    private final ServerCommunicationAPI serverCommunicationAPI;

    POISearchServerRequests(ServerCommunicationAPI serverCommunicationAPI) {
        this.serverCommunicationAPI = serverCommunicationAPI;
    }

    public ResultQueryPOIs queryPOIs(String query) {
        POIArray result = new POIArray();
        if (query == null || query.trim().isEmpty()) {
            return new ResultQueryPOIs(400, result);
        }
        ServerStore store = serverCommunicationAPI.store();
        if (!store.file(POIS).isFile()) {
            return new ResultQueryPOIs(404, result);
        }
        JSONArray all = store.readArray(POIS);
        List<JSONObject> found = new ArrayList<>();
        Matcher position = POSITION.matcher(query);
        if (position.matches()) {
            final double lat = Double.parseDouble(position.group(1));
            final double lon = Double.parseDouble(position.group(2));
            for (int i = 0; i < all.length(); i++) {
                found.add(ServerStore.object(all, i));
            }
            found.sort((a, b) -> Double.compare(distance(lat, lon, a), distance(lat, lon, b)));
            if (found.size() > NEAREST_COUNT) {
                found = found.subList(0, NEAREST_COUNT);
            }
        } else {
            String[] words = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = ServerStore.object(all, i);
                String name = o.optString("name").toLowerCase(Locale.ROOT);
                boolean allWords = true;
                for (String w : words) {
                    allWords &= name.contains(w);
                }
                if (allWords) {
                    found.add(o);
                }
            }
        }
        for (JSONObject o : found) {
            result.add(new POI(o.optString("name"), o.optString("icon"),
                    new GeodCoordFloat((float) o.optDouble("lat", 0), (float) o.optDouble("lon", 0))));
        }
        return new ResultQueryPOIs(200, result);
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat, double lon, JSONObject o) {
        double p1 = Math.toRadians(lat);
        double p2 = Math.toRadians(o.optDouble("lat", 0));
        double dp = p2 - p1;
        double dl = Math.toRadians(o.optDouble("lon", 0) - lon);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    public static class ResultQueryPOIs {
        private final int code;
        private final POIArray pois;

        ResultQueryPOIs(int code, POIArray pois) {
            this.code = code;
            this.pois = pois;
        }

        public int getCode() {
            return code;
        }

        public POIArray getPois() {
            return pois;
        }
    }

    public static class POI {
        private final String name;
        private final String icon;
        private final GeodCoordFloat coordinate;

        POI(String name, String icon, GeodCoordFloat coordinate) {
            this.name = name;
            this.icon = icon;
            this.coordinate = coordinate;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }

        public GeodCoordFloat getCoordinate() {
            return coordinate;
        }
    }
}
