// Stand-in for the engine's SkiAmadeServerRequestsCallback: told when the weather of a region changed in the server store.
package de.jalmetix.scarpedAPI;

public class SkiAmadeServerRequestsCallback {
    public SkiAmadeServerRequestsCallback() {
    }

    public void onWeatherUpdatedForRegion(long regionIndex) {
    }
}
