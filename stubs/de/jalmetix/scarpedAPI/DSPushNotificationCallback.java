// Stand-in for the engine's DSPushNotificationCallback: receives the push notifications found in the server store.
package de.jalmetix.scarpedAPI;

public class DSPushNotificationCallback {
    public DSPushNotificationCallback() {
    }

    public void onPushNotificationReceived(DSPushNotification notification) {
    }
}
