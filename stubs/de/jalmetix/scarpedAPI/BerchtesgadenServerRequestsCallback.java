// Stand-in for the engine's BerchtesgadenServerRequestsCallback: told when the events or the path conditions in the server store changed.
package de.jalmetix.scarpedAPI;

public class BerchtesgadenServerRequestsCallback {
    public BerchtesgadenServerRequestsCallback() {
    }

    protected static long getCPtr(BerchtesgadenServerRequestsCallback obj) {
        return scarpedAPIJNI.newHandle(obj);
    }

    public void onPathConditionsUpdated() {
    }

    public void onEventsUpdated() {
    }
}
