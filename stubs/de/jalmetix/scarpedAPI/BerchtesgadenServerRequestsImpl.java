// Stand-in for the engine's native BerchtesgadenServerRequests object behind the present proxy (scarpedAPIJNI dispatches
// to it): events from berchtesgaden/events.json ([{"title", "description", "dates": [{"start", "end"}]}]) and the time of
// the path conditions from berchtesgaden/pathconditions.json ({"lastUpdate": date}) in the server store (see ServerStore).
// While a callback is registered both files are looked at every ServerStore.POLL_SECONDS and changes are reported.
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

public class BerchtesgadenServerRequestsImpl {
    static final String EVENTS = "berchtesgaden/events.json";
    static final String PATH_CONDITIONS = "berchtesgaden/pathconditions.json";

    private final ServerCommunicationAPI serverCommunicationAPI;
    private final Object pathConditionsSignal;
    private BerchtesgadenServerRequestsCallback callback;
    private ScheduledFuture<?> updates;
    private Date pathConditionsLastUpdate;
    private String seenEvents;

    public BerchtesgadenServerRequestsImpl(ConfigurationAPI configurationAPI, Object pathConditionsSignal) {
        this.serverCommunicationAPI = ServerCommunicationAPI.forConfiguration(configurationAPI);
        this.pathConditionsSignal = pathConditionsSignal;
    }

    private ServerStore store() {
        return serverCommunicationAPI.store();
    }

    public BSREventArray getEvents() {
        BSREventArray result = new BSREventArray();
        JSONArray events = store().readArray(EVENTS);
        for (int i = 0; i < events.length(); i++) {
            JSONObject o = ServerStore.object(events, i);
            BerchtesgadenServerRequests.Event event = new BerchtesgadenServerRequests.Event();
            event.setTitle(o.optString("title"));
            event.setDescription(o.optString("description"));
            BSREventDateArray dates = new BSREventDateArray();
            JSONArray d = o.optJSONArray("dates");
            for (int j = 0; d != null && j < d.length(); j++) {
                JSONObject range = ServerStore.object(d, j);
                BerchtesgadenServerRequests.Event.Date date = new BerchtesgadenServerRequests.Event.Date();
                date.setStartDateTimeLocal(ServerStore.date(range, "start"));
                date.setEndDateTimeLocal(range.has("end") ? ServerStore.date(range, "end") : ServerStore.date(range, "start"));
                dates.add(date);
            }
            event.setDates(dates);
            result.add(event);
        }
        return result;
    }

    public synchronized void registerBerchtesgadenServerRequestsCallback(BerchtesgadenServerRequestsCallback callback) {
        this.callback = callback;
        if (updates == null) {
            updates = store().poll(this::check);
        }
    }

    /** When the path conditions were last updated on the server (as read by the last update; the epoch if never). */
    public synchronized Date getPathConditionsLastUpdate() {
        if (pathConditionsLastUpdate == null) {
            pathConditionsLastUpdate = ServerStore.date(store().readObject(PATH_CONDITIONS), "lastUpdate");
        }
        return pathConditionsLastUpdate;
    }

    /** Reads the path conditions' time now; a newer one is reported to the callback. */
    public void triggerPathConditionsUpdate() {
        Date now = ServerStore.date(store().readObject(PATH_CONDITIONS), "lastUpdate");
        boolean changed;
        synchronized (this) {
            changed = pathConditionsLastUpdate == null || !now.equals(pathConditionsLastUpdate);
            pathConditionsLastUpdate = now;
        }
        BerchtesgadenServerRequestsCallback cb = callback;
        if (changed && cb != null) {
            cb.onPathConditionsUpdated();
        }
    }

    private void check() {
        String events = store().readArray(EVENTS).toString();
        boolean eventsChanged;
        synchronized (this) {
            eventsChanged = !events.equals(seenEvents);
            seenEvents = events;
        }
        BerchtesgadenServerRequestsCallback cb = callback;
        if (eventsChanged && cb != null) {
            cb.onEventsUpdated();
        }
        triggerPathConditionsUpdate();
    }
}
