// Stand-in for the engine's KomootServerRequests (the Komoot tour service): the service can't be had, so its side is kept
// in the server store (see ServerStore): komoot/accounts.json ([{"user", "token"}]), komoot/tours.json
// ([{"id", "user", "name"}]) and komoot/tours/<id>.json (a tour's track as TrackManagerAPI writes tracks).
// Calls are synchronous; KomootUtils runs them off the main thread.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class KomootServerRequests {
    static final String ACCOUNTS = "komoot/accounts.json";
    static final String TOURS = "komoot/tours.json";

    private final ServerCommunicationAPI serverCommunicationAPI;
    private String user = "";
    private String accessToken = "";
    /** Local track id -> tour id of the tours downloaded in this run. */
    private final Map<Integer, Integer> tourOfTrack = new HashMap<>();

    KomootServerRequests(ServerCommunicationAPI serverCommunicationAPI) {
        this.serverCommunicationAPI = serverCommunicationAPI;
    }

    /** Sets the account the next calls act for; ("", "") logs out. */
    public synchronized void setUserAccessToken(String user, String accessToken) {
        this.user = user == null ? "" : user;
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    public synchronized String getUser() {
        return user;
    }

    private ResultBase authorize() {
        JSONArray accounts = serverCommunicationAPI.store().readArray(ACCOUNTS);
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = ServerStore.object(accounts, i);
            if (!user.isEmpty() && a.optString("user").equals(user) && a.optString("token").equals(accessToken)) {
                return new ResultBase(200, "", "");
            }
        }
        return new ResultBase(401, "unauthorized", "The Komoot access token is not valid for " + user);
    }

    /**
     * Adds each tour of the user that has no local track yet as a temporary local track (origin Komoot, planned tour),
     * which the app persists once it has downloaded it; the ids of the tours whose data can't be read go to erroneousTours.
     */
    public synchronized ResultBase updateToursList(TrackManagerAPI trackManagerAPI, IntArray erroneousTours) {
        ResultBase result = authorize();
        if (result.getCode() >= 400) {
            return result;
        }
        JSONArray tours = serverCommunicationAPI.store().readArray(TOURS);
        for (int i = 0; i < tours.length(); i++) {
            JSONObject t = ServerStore.object(tours, i);
            int tourId = t.optInt("id");
            if (!t.optString("user").equals(user) || tourOfTrack.containsValue(tourId)) {
                continue;
            }
            String json = serverCommunicationAPI.store().readText("komoot/tours/" + tourId + ".json");
            int trackId = json == null ? TrackManagerAPI.getInvalidTrackId() : trackManagerAPI.addTrackFromJson(json, true);
            if (trackId == TrackManagerAPI.getInvalidTrackId()) {
                erroneousTours.add(tourId);
                continue;
            }
            trackManagerAPI.setOrigin(trackId, TrackManagerAPI.getOriginKomootTourPlanned());
            if (!t.optString("name").isEmpty()) {
                trackManagerAPI.setName(trackId, t.optString("name"));
            }
            trackManagerAPI.store(trackId);
            tourOfTrack.put(trackId, tourId);
        }
        return result;
    }

    /** Brings the points of a tour's local track to the tour's present state on the service; the track keeps its id. */
    public synchronized ResultBase completeTourDownload(TrackManagerAPI trackManagerAPI, int trackId) {
        ResultBase result = authorize();
        if (result.getCode() >= 400) {
            return result;
        }
        Integer tourId = tourOfTrack.get(trackId);
        String json = tourId == null ? null : serverCommunicationAPI.store().readText("komoot/tours/" + tourId + ".json");
        if (json == null) {
            return new ResultBase(404, "not_found", "The tour is not on Komoot");
        }
        trackManagerAPI.setSamplesFromJson(trackId, json);
        result.setTrackId(trackId);
        return result;
    }

    /** Uploads a local track as a new tour of the user; the result's track id is the local id. */
    public synchronized ResultBase uploadTour(TrackManagerAPI trackManagerAPI, int trackId) {
        ResultBase result = authorize();
        if (result.getCode() >= 400) {
            return result;
        }
        ServerStore store = serverCommunicationAPI.store();
        synchronized (store) {
            JSONArray tours = store.readArray(TOURS);
            int tourId = 1;
            for (int i = 0; i < tours.length(); i++) {
                tourId = Math.max(tourId, ServerStore.object(tours, i).optInt("id") + 1);
            }
            JSONObject t = new JSONObject();
            ServerStore.put(t, "id", tourId);
            ServerStore.put(t, "user", user);
            ServerStore.put(t, "name", trackManagerAPI.getName(trackId));
            tours.put(t);
            store.write("komoot/tours/" + tourId + ".json", trackManagerAPI.getTrackJson(trackId));
            store.write(TOURS, tours);
            tourOfTrack.put(trackId, tourId);
        }
        result.setTrackId(trackId);
        return result;
    }

    public static class ResultBase {
        private int code;
        private String errorString;
        private String errorMessage;
        private int trackId = TrackManagerAPI.getInvalidTrackId();

        public ResultBase() {
            this(0, "", "");
        }

        ResultBase(int code, String errorString, String errorMessage) {
            this.code = code;
            this.errorString = errorString;
            this.errorMessage = errorMessage;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /** Short error name ("" when none). */
        public String getErrorString() {
            return errorString;
        }

        /** Error text for the user ("" when none). */
        public String getErrorMessage() {
            return errorMessage;
        }

        /** The local track the call produced or acted on. */
        public int getTrackId() {
            return trackId;
        }

        void setTrackId(int trackId) {
            this.trackId = trackId;
        }
    }
}
