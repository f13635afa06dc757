// Stand-in for the engine's SkiAmadeServerRequests: SkiAmade logins are the community accounts of ServerRequestsImpl;
// the current weather per region comes from skiamade/weather.json in the server store (see ServerStore), an object
// keyed by the region's technical name (DynamicRegionsAPI.getName). While a callback is registered the file is looked at
// every ServerStore.POLL_SECONDS and each region whose weather changed is reported.
package de.jalmetix.scarpedAPI;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

public class SkiAmadeServerRequests extends BaseServerRequests {
    static final String WEATHER = "skiamade/weather.json";

    private final ServerRequestsImpl impl;
    private final DynamicRegionsAPI dynamicRegionsAPI;
    private SkiAmadeServerRequestsCallback callback;
    private ScheduledFuture<?> updates;
    private final Map<String, String> seen = new HashMap<>();

    SkiAmadeServerRequests(ServerCommunicationAPI serverCommunicationAPI, DynamicRegionsAPI dynamicRegionsAPI) {
        this(new ServerRequestsImpl(serverCommunicationAPI, serverCommunicationAPI.app().getConfigurationAPI()), dynamicRegionsAPI);
    }

    private SkiAmadeServerRequests(ServerRequestsImpl impl, DynamicRegionsAPI dynamicRegionsAPI) {
        super(scarpedAPIJNI.newHandle(impl), true);
        this.impl = impl;
        this.dynamicRegionsAPI = dynamicRegionsAPI;
    }

    public synchronized void registerSkiAmadeServerRequestsCallback(SkiAmadeServerRequestsCallback callback) {
        this.callback = callback;
        if (updates == null) {
            updates = impl.store().poll(this::checkWeather);
        }
    }

    /** The region's current weather, or null when the store has none for it. */
    public SkiAmadeCurrentWeatherData getCurrentWeatherData(long regionIndex) {
        JSONObject o = impl.store().readObject(WEATHER).optJSONObject(dynamicRegionsAPI.getName(regionIndex));
        return o == null ? null : new SkiAmadeCurrentWeatherData(ServerStore.date(o, "date"), o.optInt("weatherCode"),
                (float) o.optDouble("temperature", 0), (float) o.optDouble("snowHeight", 0));
    }

    private void checkWeather() {
        JSONObject all = impl.store().readObject(WEATHER);
        SkiAmadeServerRequestsCallback cb = callback;
        for (Iterator<String> names = all.keys(); names.hasNext(); ) {
            String name = names.next();
            String text = String.valueOf(all.opt(name));
            if (!text.equals(seen.get(name))) {
                seen.put(name, text);
                long regionIndex = dynamicRegionsAPI.getRegionIndex(name);
                if (cb != null && regionIndex != DynamicRegionsAPI.getInvalidRegionIndex()) {
                    cb.onWeatherUpdatedForRegion(regionIndex);
                }
            }
        }
    }

    /** The current weather of a region: the time it was taken, weather code, temperature (°C) and snow height (cm). */
    public static class SkiAmadeCurrentWeatherData {
        private final Date date;
        private final int weatherCode;
        private final float temperature;
        private final float snowHeight;

        SkiAmadeCurrentWeatherData(Date date, int weatherCode, float temperature, float snowHeight) {
            this.date = date;
            this.weatherCode = weatherCode;
            this.temperature = temperature;
            this.snowHeight = snowHeight;
        }

        public Date getDate() {
            return date;
        }

        public int getWeatherCode() {
            return weatherCode;
        }

        public float getTemperature() {
            return temperature;
        }

        public float getSnowHeight() {
            return snowHeight;
        }
    }
}
