// Stand-in for the engine's DSJsonUpdatesCallback: told when a DS feed in the server store changed (per region id).
package de.jalmetix.scarpedAPI;

public class DSJsonUpdatesCallback {
    public DSJsonUpdatesCallback() {
    }

    public void onNewsUpdates() {
    }

    public void onLiftUpdates(int regionId) {
    }

    public void onSlopeUpdates(int regionId) {
    }

    public void onWebcamUpdates(int regionId) {
    }

    public void onWeatherUpdates(int regionId) {
    }

    public void onSkiCircuitsUpdates(int regionId) {
    }
}
