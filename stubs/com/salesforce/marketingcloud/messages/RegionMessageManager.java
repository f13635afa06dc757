// Stand-in for the Salesforce Marketing Cloud SDK's RegionMessageManager, which no registry serves.
// Keeps the geofence switch (allowed only when the config enabled geofencing) and the response listeners.
package com.salesforce.marketingcloud.messages;

import com.salesforce.marketingcloud.messages.geofence.GeofenceMessageResponse;

import java.util.ArrayList;
import java.util.List;

public class RegionMessageManager {
    private final boolean geofencingAllowed;
    private boolean geofenceMessagingEnabled;
    private final List<GeofenceMessageResponseListener> listeners = new ArrayList<>();

    public interface GeofenceMessageResponseListener {
        void onGeofenceMessageResponse(GeofenceMessageResponse response);
    }

    public RegionMessageManager(boolean geofencingAllowed) {
        this.geofencingAllowed = geofencingAllowed;
    }

    public boolean enableGeofenceMessaging() {
        geofenceMessagingEnabled = geofencingAllowed;
        return geofenceMessagingEnabled;
    }

    public boolean isGeofenceMessagingEnabled() {
        return geofenceMessagingEnabled;
    }

    public void registerGeofenceMessageResponseListener(GeofenceMessageResponseListener listener) {
        listeners.add(listener);
    }
}
