// Stand-in for the engine's StatusCallback: told when an operation (a NavigationAPI.flyTo) ends. The app subclasses it.
package de.jalmetix.scarpedAPI;

public class StatusCallback {
    public StatusCallback() {
    }

    public void onCompleted() {
    }

    public void onCanceled() {
    }
}
