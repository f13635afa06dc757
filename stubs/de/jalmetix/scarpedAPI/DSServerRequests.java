// Stand-in for the engine's DSServerRequests: the DS feeds (news, lifts, slopes, weather, webcams, ski circuits, push
// messages) read from JSON files under ds/ in the server store (see ServerStore), which a run or a test writes; while
// updates run the files are looked at every ServerStore.POLL_SECONDS and each changed feed region is reported.
// Logins are the community accounts of ServerRequestsImpl.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;

public class DSServerRequests extends BaseServerRequests {
    static final String CONFIG = "ds/config.json";
    static final String NEWS = "ds/news.json";
    static final String LIFTS = "ds/lifts.json";
    static final String SLOPES = "ds/slopes.json";
    static final String WEATHER = "ds/weather.json";
    static final String WEBCAMS = "ds/webcams.json";
    static final String SKI_CIRCUITS = "ds/skicircuits.json";
    static final String PUSH = "ds/push.json";
    static final String PUSH_SENT = "ds/push-sent.json";

    private final ServerRequestsImpl impl;
    private final String language;
    private DynamicRegionsAPI regions;
    private final List<DSJsonUpdatesCallback> jsonUpdatesCallbacks = new ArrayList<>();
    private DSPushNotificationCallback pushNotificationCallback;
    private ScheduledFuture<?> updates;
    /** Last seen content per feed file and region id ("" key for news). */
    private final Map<String, Map<Integer, String>> seen = new HashMap<>();

    DSServerRequests(ServerCommunicationAPI serverCommunicationAPI, String language) {
        this(new ServerRequestsImpl(serverCommunicationAPI, serverCommunicationAPI.app().getConfigurationAPI()), language);
        regions = serverCommunicationAPI.app().getDynamicRegionsAPI();
    }

    private DSServerRequests(ServerRequestsImpl impl, String language) {
        super(scarpedAPIJNI.newHandle(impl), true);
        this.impl = impl;
        this.language = language;
    }

    private ServerStore store() {
        return impl.store();
    }

    public static String getNewsFilter() {
        return "news";
    }

    public static String getLiftBaseFilter() {
        return "lifts";
    }

    public static String getSlopeBaseFilter() {
        return "slopes";
    }

    public static String getWeatherFilter() {
        return "weather";
    }

    public static String getWebcamsFilter() {
        return "webcams";
    }

    public static String getSkiCircuitsFilter() {
        return "skicircuits";
    }

    public static String getEndPointProfile() {
        return "profile";
    }

    public static String getEndPointSkipass() {
        return "skipass";
    }

    public static String getEndPointCheckSkiPerformance() {
        return "skiperformance";
    }

    /** The form the DS web pages are posted: the logged-in user's token, the end point and the language. */
    public String getDirectLoginPostFields(String endpoint) {
        try {
            return "token=" + URLEncoder.encode(impl.getUserToken(), "UTF-8") + "&endpoint=" + URLEncoder.encode(endpoint, "UTF-8")
                    + "&lang=" + URLEncoder.encode(language, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A page address of ds/config.json's "urls", else the file ds/web/<page>.html of the store. */
    private String url(String key, String page) {
        JSONObject urls = store().readObject(CONFIG).optJSONObject("urls");
        if (urls != null && urls.has(key)) {
            return urls.optString(key);
        }
        return new File(store().file("ds/web"), page + ".html").toURI().toString();
    }

    public String getDirectLoginUrl() {
        return url("directLogin", "login");
    }

    public String getForgotPasswordUrl() {
        return url("forgotPassword", "forgot-password");
    }

    public String getRegisterUrl() {
        return url("register", "register");
    }

    public String getSkipassPurchaseURL() {
        return url("skipassPurchase", "skipass");
    }

    public synchronized void startUpdates() {
        if (updates == null) {
            updates = store().poll(this::checkFeeds);
        }
    }

    public synchronized void stopUpdates() {
        if (updates != null) {
            updates.cancel(false);
            updates = null;
        }
    }

    public void addJsonUpdatesCallback(DSJsonUpdatesCallback callback) {
        synchronized (jsonUpdatesCallbacks) {
            jsonUpdatesCallbacks.add(callback);
        }
    }

    public void registerPushNotificationCallback(DSPushNotificationCallback callback) {
        pushNotificationCallback = callback;
    }

    // ---- region ids

    private int configInt(String key, String file, boolean max) {
        JSONObject config = store().readObject(CONFIG);
        if (config.has(key)) {
            return config.optInt(key);
        }
        String[] files = file != null ? new String[]{file} : new String[]{LIFTS, SLOPES, WEATHER, WEBCAMS};
        Integer result = null;
        for (String f : files) {
            JSONArray entries = store().readArray(f);
            for (int i = 0; i < entries.length(); i++) {
                int rid = ServerStore.object(entries, i).optInt("regionId");
                result = result == null ? rid : max ? Math.max(result, rid) : Math.min(result, rid);
            }
        }
        if (result == null && file == null && regions != null) {
            // no feed names a region yet: the catalog's DS region ids (sortIndex) give the range
            for (long i = 0; i < regions.getRegionCount(); i++) {
                int rid = regions.getSortIndex(i);
                result = result == null ? rid : max ? Math.max(result, rid) : Math.min(result, rid);
            }
        }
        return result != null ? result : max ? 0 : 1;
    }

    public int getMinRegionID() {
        return configInt("minRegionID", null, false);
    }

    public int getMaxRegionID() {
        return configInt("maxRegionID", null, true);
    }

    public int getMinCircuitRegionID() {
        return configInt("minCircuitRegionID", SKI_CIRCUITS, false);
    }

    public int getMaxCircuitRegionID() {
        return configInt("maxCircuitRegionID", SKI_CIRCUITS, true);
    }

    // ---- feeds

    private List<JSONObject> entries(String file, int regionId) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray all = store().readArray(file);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = ServerStore.object(all, i);
            if (o.optInt("regionId") == regionId) {
                result.add(o);
            }
        }
        return result;
    }

    public DSNewsArray getNews() {
        DSNewsArray news = new DSNewsArray();
        JSONArray all = store().readArray(NEWS);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = ServerStore.object(all, i);
            news.add(new DSNewsItem(ServerStore.text(o, "title", language), ServerStore.text(o, "text", language), o.optString("imageURL")));
        }
        return news;
    }

    private DSLift lift(JSONObject o) {
        return new DSLift(true, o.optLong("pid"), ServerStore.text(o, "name", language), o.optString("number"),
                ServerStore.date(o, "openStart"), ServerStore.date(o, "openEnd"), ServerStore.text(o, "typeName", language),
                o.optInt("typeCode"), ServerStore.text(o, "infoText", language), o.optLong("capacity"), state(o));
    }

    private static DSOpenState state(JSONObject o) {
        return "opened".equals(o.optString("state")) ? DSOpenState.opened : DSOpenState.closed;
    }

    /** The region's lifts, one DSRegionLiftData per ski resort (by skiresortRID). */
    public DSRegionLiftsDataArray getLiftData(int regionId) {
        Map<Integer, DSLiftsArray> byResort = new TreeMap<>();
        for (JSONObject o : entries(LIFTS, regionId)) {
            int rid = o.optInt("skiresortRID");
            if (!byResort.containsKey(rid)) {
                byResort.put(rid, new DSLiftsArray());
            }
            byResort.get(rid).add(lift(o));
        }
        DSRegionLiftsDataArray result = new DSRegionLiftsDataArray();
        for (Map.Entry<Integer, DSLiftsArray> e : byResort.entrySet()) {
            result.add(new DSRegionLiftData(e.getKey(), e.getValue()));
        }
        return result;
    }

    public DSRegionWeatherDataArray getWeatherData(int regionId) {
        DSRegionWeatherDataArray result = new DSRegionWeatherDataArray();
        for (JSONObject o : entries(WEATHER, regionId)) {
            DSForecastDateCodesArray forecast = new DSForecastDateCodesArray();
            JSONArray days = o.optJSONArray("forecast");
            for (int i = 0; days != null && i < days.length(); i++) {
                JSONObject day = ServerStore.object(days, i);
                forecast.add(new DSForecastDateCode(ServerStore.date(day, "date"), day.optInt("code")));
            }
            result.add(new DSRegionWeatherData(ServerStore.text(o, "name", language), o.optInt("mountainWeatherCode"),
                    (float) o.optDouble("mountainTemperature", 0), (float) o.optDouble("mountainWindSpeed", 0),
                    o.optLong("mountainSnowDepth"), (float) o.optDouble("valleyTemperature", 0),
                    (float) o.optDouble("valleyWindSpeed", 0), o.optLong("valleySnowDepth"), forecast));
        }
        return result;
    }

    public DSRegionWebcamDataArray getWebcamData(int regionId) {
        DSRegionWebcamDataArray result = new DSRegionWebcamDataArray();
        for (JSONObject o : entries(WEBCAMS, regionId)) {
            DSWebcamsArray webcams = new DSWebcamsArray();
            JSONArray cams = o.optJSONArray("webcams");
            for (int i = 0; cams != null && i < cams.length(); i++) {
                JSONObject c = ServerStore.object(cams, i);
                webcams.add(new DSWebcam(c.optString("id"), ServerStore.text(c, "name", language), c.optString("url"),
                        DSWebcamType.valueOf(c.optString("type", DSWebcamType.image.name()))));
            }
            result.add(new DSRegionWebcamData(webcams));
        }
        return result;
    }

    public DSSkiCircuitArray getRegionSkiCircuits(int regionId) {
        DSSkiCircuitArray result = new DSSkiCircuitArray();
        for (JSONObject o : entries(SKI_CIRCUITS, regionId)) {
            result.add(new DSSkiCircuit(ServerStore.text(o, "title", language), state(o), o.optString("colorString"), o.optString("colorKey"), ServerStore.date(o, "updated"),
                    ServerStore.text(o, "infoText", language)));
        }
        return result;
    }

    private JSONObject byId(String file, int id) {
        JSONArray all = store().readArray(file);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = ServerStore.object(all, i);
            if (o.has("id") && o.optInt("id") == id) {
                return o;
            }
        }
        return null;
    }

    public DSLift getLift(int id) {
        JSONObject o = byId(LIFTS, id);
        return o == null ? new DSLift() : lift(o);
    }

    public DSSlope getSlope(int id) {
        JSONObject o = byId(SLOPES, id);
        if (o == null) {
            return new DSSlope();
        }
        ShapeDatabaseAPI.Difficulty difficulty = null;
        for (ShapeDatabaseAPI.Difficulty d : ShapeDatabaseAPI.Difficulty.values()) {
            if (d.name().equalsIgnoreCase(o.optString("difficulty"))) {
                difficulty = d;
            }
        }
        return new DSSlope(true, o.optLong("pid"), o.optLong("number"), ServerStore.text(o, "name", language), difficulty);
    }

    /** The name of a ski resort: ds/config.json "skiresorts": {"<rid>": name}. */
    public String getSkiresortName(int rid) {
        JSONObject resorts = store().readObject(CONFIG).optJSONObject("skiresorts");
        return resorts == null ? "" : ServerStore.text(resorts, String.valueOf(rid), language);
    }

    /** The logged-in user's id, 0 for none. */
    public long getLoggedInUserID() {
        long uid = impl.getLoggedInUID();
        return uid == scarpedAPI.getInvalidUID() ? 0 : uid;
    }

    // ---- updates

    /** Compares each feed with what was seen last and reports the changed regions; delivers unsent push messages. */
    private void checkFeeds() {
        List<DSJsonUpdatesCallback> callbacks;
        synchronized (jsonUpdatesCallbacks) {
            callbacks = new ArrayList<>(jsonUpdatesCallbacks);
        }
        if (!changedRegions(NEWS, false).isEmpty()) {
            for (DSJsonUpdatesCallback cb : callbacks) {
                cb.onNewsUpdates();
            }
        }
        for (int rid : changedRegions(LIFTS, true)) {
            for (DSJsonUpdatesCallback cb : callbacks) {
                cb.onLiftUpdates(rid);
            }
        }
        for (int rid : changedRegions(SLOPES, true)) {
            for (DSJsonUpdatesCallback cb : callbacks) {
                cb.onSlopeUpdates(rid);
            }
        }
        for (int rid : changedRegions(WEBCAMS, true)) {
            for (DSJsonUpdatesCallback cb : callbacks) {
                cb.onWebcamUpdates(rid);
            }
        }
        for (int rid : changedRegions(WEATHER, true)) {
            for (DSJsonUpdatesCallback cb : callbacks) {
                cb.onWeatherUpdates(rid);
            }
        }
        for (int rid : changedRegions(SKI_CIRCUITS, true)) {
            for (DSJsonUpdatesCallback cb : callbacks) {
                cb.onSkiCircuitsUpdates(rid);
            }
        }
        deliverPushNotifications();
    }

    private List<Integer> changedRegions(String file, boolean perRegion) {
        Map<Integer, StringBuilder> now = new TreeMap<>();
        JSONArray all = store().readArray(file);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = ServerStore.object(all, i);
            int rid = perRegion ? o.optInt("regionId") : 0;
            if (!now.containsKey(rid)) {
                now.put(rid, new StringBuilder());
            }
            now.get(rid).append(o.toString()).append('\n');
        }
        Map<Integer, String> last = seen.get(file);
        if (last == null) {
            last = new HashMap<>();
            seen.put(file, last);
        }
        List<Integer> changed = new ArrayList<>();
        for (Map.Entry<Integer, StringBuilder> e : now.entrySet()) {
            if (!e.getValue().toString().equals(last.get(e.getKey()))) {
                changed.add(e.getKey());
                last.put(e.getKey(), e.getValue().toString());
            }
        }
        for (Integer rid : new ArrayList<>(last.keySet())) {
            if (!now.containsKey(rid)) {
                changed.add(rid);
                last.remove(rid);
            }
        }
        return changed;
    }

    private void deliverPushNotifications() {
        DSPushNotificationCallback callback = pushNotificationCallback;
        if (callback == null) {
            return;
        }
        List<DSPushNotification> unsent = new ArrayList<>();
        synchronized (store()) {
            JSONArray all = store().readArray(PUSH);
            JSONArray sent = store().readArray(PUSH_SENT);
            List<String> sentIds = new ArrayList<>();
            for (int i = 0; i < sent.length(); i++) {
                sentIds.add(sent.optString(i));
            }
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = ServerStore.object(all, i);
                if (!sentIds.contains(o.optString("id"))) {
                    unsent.add(new DSPushNotification(o));
                    sent.put(o.optString("id"));
                }
            }
            if (!unsent.isEmpty()) {
                store().write(PUSH_SENT, sent);
            }
        }
        for (DSPushNotification n : unsent) {
            callback.onPushNotificationReceived(n);
        }
    }
}
